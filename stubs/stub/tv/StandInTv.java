/*
 * Stand-in for an Android TV with "ADB debugging" on (its adbd over TCP), for tests and tries of
 * the settings page's TV tab. It listens on 127.0.0.1 only, runs the ADB handshake (a key it has
 * not seen counts as allowed, as if the prompt on the TV were accepted) and answers the shell
 * commands an install run reaches before the download from a small in-memory TV: getprop,
 * df -k, pm list features, rm -f. Other services are refused.
 * Run alone: java -cp target/classes stub.tv.StandInTv [port]
 */
package stub.tv;

import io.github.muntashirakon.adb.AdbProtocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts phones on a daemon thread and serves each one on its own thread. On each connection a
 * CNXN must come first, then AUTH messages until online. After that, each shell OPEN gets OKAY,
 * its whole output in one WRTE, then CLSE at once. Props, features and the command log are shared
 * across all connections.
 */
public final class StandInTv implements Closeable {
    private final ServerSocket server;
    private final Map<String, String> props = new ConcurrentHashMap<>();
    private final List<RSAPublicKey> authorizedKeys = new CopyOnWriteArrayList<>();
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile String features = "feature:android.hardware.type.television\n"
            + "feature:android.software.leanback\nfeature:android.hardware.wifi\n";

    private StandInTv(int port) throws IOException {
        server = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        props.put("ro.product.manufacturer", "StandIn");
        props.put("ro.product.model", "Living Room TV");
        props.put("ro.build.fingerprint", "standin/livingroom/tv:11/RTT1.1/42:user/release-keys");
        props.put("ro.build.version.sdk", "30");
        props.put("ro.product.cpu.abilist", "armeabi-v7a,armeabi");
        props.put("ro.build.characteristics", "tv");
        Thread acceptor = new Thread(this::acceptLoop, "stand-in-tv");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** A TV on 127.0.0.1 at the given port (0: any free port). */
    public static StandInTv start(int port) throws IOException {
        return new StandInTv(port);
    }

    public static void main(String[] args) throws Exception {
        StandInTv tv = start(args.length > 0 ? Integer.parseInt(args[0]) : 5555);
        System.out.println("stand-in TV listening on 127.0.0.1:" + tv.port());
        Thread.currentThread().join();
    }

    public int port() { return server.getLocalPort(); }

    public void setProp(String key, String value) { props.put(key, value); }

    public void setFeatures(String lines) { features = lines; }

    public int authorizedKeyCount() { return authorizedKeys.size(); }

    /** ADB connections from phones that are still open. */
    public int openConnections() { return clients.size(); }

    /** The shell commands run so far, in order. */
    public List<String> commands() { return new ArrayList<>(commands); }

    @Override public void close() throws IOException {
        server.close();
        for (Socket client : clients) client.close();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket client = server.accept();
                clients.add(client);
                Thread handler = new Thread(() -> serve(client), "stand-in-tv-adbd");
                handler.setDaemon(true);
                handler.start();
            }
        } catch (IOException closed) {
            // The TV was switched off.
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            if (AdbProtocol.read(in).command != AdbProtocol.CNXN) return;
            byte[] token = sendToken(out);
            boolean online = false;
            int nextId = 1;
            while (true) {
                AdbProtocol.Message m = AdbProtocol.read(in);
                if (!online && m.command == AdbProtocol.AUTH) {
                    if (m.arg0 == AdbProtocol.AUTH_SIGNATURE && knownSigner(token, m.payload)) {
                        online = sendOnline(out);
                    } else if (m.arg0 == AdbProtocol.AUTH_SIGNATURE) {
                        token = sendToken(out);
                    } else if (m.arg0 == AdbProtocol.AUTH_RSAPUBLICKEY) {
                        authorizedKeys.add(AdbProtocol.decodePublicKey(m.payload));
                        online = sendOnline(out);
                    }
                } else if (online && m.command == AdbProtocol.OPEN) {
                    String destination = new String(m.payload, StandardCharsets.UTF_8).replace("\0", "");
                    if (!destination.startsWith("shell:")) {
                        AdbProtocol.write(out, AdbProtocol.CLSE, 0, m.arg0, null);
                        continue;
                    }
                    int id = nextId++;
                    AdbProtocol.write(out, AdbProtocol.OKAY, id, m.arg0, null);
                    byte[] output = shell(destination.substring(6)).getBytes(StandardCharsets.UTF_8);
                    if (output.length > 0) AdbProtocol.write(out, AdbProtocol.WRTE, id, m.arg0, output);
                    AdbProtocol.write(out, AdbProtocol.CLSE, id, m.arg0, null);
                } else if (online && m.command == AdbProtocol.WRTE) {
                    AdbProtocol.write(out, AdbProtocol.OKAY, m.arg1, m.arg0, null);
                }
            }
        } catch (IOException gone) {
            // The phone hung up.
        } finally {
            clients.remove(client);
        }
    }

    private static byte[] sendToken(OutputStream out) throws IOException {
        byte[] token = new byte[20];
        new SecureRandom().nextBytes(token);
        AdbProtocol.write(out, AdbProtocol.AUTH, AdbProtocol.AUTH_TOKEN, 0, token);
        return token;
    }

    private boolean sendOnline(OutputStream out) throws IOException {
        // ro.product.name repeats the model prop, and no ro.product.device or features are listed.
        // A real adbd reports its own product name, its device and its protocol features here.
        String banner = "device::ro.product.name=" + props.get("ro.product.model")
                + ";ro.product.model=" + props.get("ro.product.model") + ";features=";
        AdbProtocol.write(out, AdbProtocol.CNXN, AdbProtocol.VERSION, AdbProtocol.MAX_PAYLOAD,
                AdbProtocol.cString(banner));
        return true;
    }

    private boolean knownSigner(byte[] token, byte[] signed) {
        for (RSAPublicKey key : authorizedKeys) {
            try {
                Signature signature = Signature.getInstance("NONEwithRSA");
                signature.initVerify(key);
                signature.update(AdbProtocol.SHA1_DIGEST_INFO);
                signature.update(token);
                if (signature.verify(signed)) return true;
            } catch (Exception ignored) {
                // Not this key.
            }
        }
        return false;
    }

    private String shell(String command) {
        commands.add(command);
        String[] words = command.trim().split("\\s+");
        if (words.length == 2 && words[0].equals("getprop")) {
            return props.getOrDefault(words[1], "") + "\n";
        }
        // Any path gets the same fixed /data figures, whereas a real df reports the filesystem
        // that holds the named path.
        if (words.length == 3 && words[0].equals("df") && words[1].equals("-k")) {
            return "Filesystem     1K-blocks    Used Available Use% Mounted on\n"
                    + "/dev/block/dm-4 12061104 3718868   8325852  31% /data\n";
        }
        if (command.trim().equals("pm list features")) return features;
        // No file is removed, because this TV keeps no files, so the reply never shows whether the
        // path existed.
        if (words.length == 3 && words[0].equals("rm") && words[1].equals("-f")) return "";
        return "/system/bin/sh: " + words[0] + ": inaccessible or not found\n";
    }
}
