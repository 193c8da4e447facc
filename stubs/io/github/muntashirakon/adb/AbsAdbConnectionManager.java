/*
 * Stand-in for libadb-android's AbsAdbConnectionManager (the library is not served here); own
 * code written from the callers. It speaks plain ADB over TCP: CNXN, AUTH (sign the device's token
 * with the identity key, else offer the public key and wait while the member allows it on the TV),
 * then multiplexed streams (OPEN/OKAY/WRTE/CLSE) demultiplexed by a reader thread. TLS (STLS) and
 * pairing are not supported: the app never pairs.
 */
package io.github.muntashirakon.adb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbsAdbConnectionManager implements Closeable {
    private final Map<Integer, AdbStream> streams = new ConcurrentHashMap<>();
    private final AtomicInteger nextLocalId = new AtomicInteger(1);
    private Socket socket;
    private OutputStream output;
    private volatile int maxPayload = 4096;
    private boolean connected, closed;

    protected abstract PrivateKey getPrivateKey();
    protected abstract Certificate getCertificate();
    protected abstract String getDeviceName();

    public boolean pair(String host, int port, String pairingCode) throws Exception {
        throw new IOException("当前版本暂不支持配对码配对");
    }

    public boolean connect(String host, int port) throws IOException, InterruptedException {
        synchronized (this) {
            if (closed) throw new IOException("电视连接已关闭");
            if (connected) return true;
        }
        Socket opened = PairingSocketFactory.open(host, port);
        InputStream in;
        OutputStream out;
        try {
            opened.setTcpNoDelay(true);
            in = new BufferedInputStream(opened.getInputStream());
            out = new BufferedOutputStream(opened.getOutputStream());
            AdbProtocol.write(out, AdbProtocol.CNXN, AdbProtocol.VERSION, AdbProtocol.MAX_PAYLOAD,
                    AdbProtocol.cString("host::"));
            boolean signed = false;
            while (true) {
                AdbProtocol.Message message = AdbProtocol.read(in);
                if (message.command == AdbProtocol.CNXN) {
                    maxPayload = Math.max(1024, Math.min(message.arg1, AdbProtocol.MAX_PAYLOAD));
                    break;
                }
                // Here an STLS request ends the connection attempt, whereas libadb-android would
                // upgrade the connection to TLS once the device has been paired.
                if (message.command == AdbProtocol.STLS) {
                    throw new IOException("电视要求加密连接，请先在电视上完成配对");
                }
                if (message.command != AdbProtocol.AUTH || message.arg0 != AdbProtocol.AUTH_TOKEN) {
                    throw new IOException("电视返回的数据格式不正确");
                }
                if (!signed) {
                    signed = true;
                    AdbProtocol.write(out, AdbProtocol.AUTH, AdbProtocol.AUTH_SIGNATURE, 0,
                            sign(message.payload));
                } else {
                    // The key is unknown to the TV: offer it and wait for the member to allow it.
                    AdbProtocol.write(out, AdbProtocol.AUTH, AdbProtocol.AUTH_RSAPUBLICKEY, 0,
                            AdbProtocol.encodePublicKey(
                                    (RSAPublicKey) getCertificate().getPublicKey(), getDeviceName()));
                }
            }
        } catch (IOException | RuntimeException e) {
            opened.close();
            throw e;
        }
        synchronized (this) {
            if (closed) {
                opened.close();
                throw new IOException("电视连接已关闭");
            }
            socket = opened;
            output = out;
            connected = true;
        }
        Thread reader = new Thread(() -> readLoop(in), "adb-reader");
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    public AdbStream openStream(String destination) throws IOException, InterruptedException {
        int id = nextLocalId.getAndIncrement();
        AdbStream stream = new AdbStream(this, id);
        streams.put(id, stream);
        try {
            send(AdbProtocol.OPEN, id, 0, AdbProtocol.cString(destination), -1);
            stream.awaitOpen();
            return stream;
        } catch (IOException | InterruptedException e) {
            stream.close();
            throw e;
        }
    }

    @Override public void close() throws IOException {
        Socket current;
        synchronized (this) {
            if (closed) return;
            closed = true;
            connected = false;
            current = socket;
            socket = null;
        }
        for (AdbStream stream : new ArrayList<>(streams.values())) stream.onClose();
        streams.clear();
        if (current != null) current.close();
    }

    int maxPayload() {
        return maxPayload;
    }

    void forget(int localId) {
        streams.remove(localId);
    }

    /** A length of -1 sends the whole payload. */
    void send(int command, int arg0, int arg1, byte[] payload, int length) throws IOException {
        OutputStream out;
        synchronized (this) {
            if (!connected) throw new IOException("电视连接已断开");
            out = output;
        }
        AdbProtocol.write(out, command, arg0, arg1, payload,
                length < 0 ? payload.length : length);
    }

    private byte[] sign(byte[] token) throws IOException {
        try {
            Signature signature = Signature.getInstance("NONEwithRSA");
            signature.initSign(getPrivateKey());
            signature.update(AdbProtocol.SHA1_DIGEST_INFO);
            signature.update(token);
            return signature.sign();
        } catch (Exception e) {
            throw new IOException("无法生成电视授权签名", e);
        }
    }

    private void readLoop(InputStream in) {
        try {
            while (true) {
                AdbProtocol.Message message = AdbProtocol.read(in);
                AdbStream stream = streams.get(message.arg1);
                if (message.command == AdbProtocol.OKAY) {
                    if (stream != null) stream.onOkay(message.arg0);
                } else if (message.command == AdbProtocol.WRTE) {
                    if (stream != null) {
                        stream.onData(message.payload);
                        send(AdbProtocol.OKAY, message.arg1, message.arg0, null, 0);
                    } else {
                        send(AdbProtocol.CLSE, 0, message.arg0, null, 0);
                    }
                } else if (message.command == AdbProtocol.CLSE) {
                    if (stream != null) stream.onClose();
                }
            }
        } catch (IOException ended) {
            // The socket closed or the device went away: every open stream ends.
        } finally {
            try {
                close();
            } catch (IOException ignored) {
            }
        }
    }
}
