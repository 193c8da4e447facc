/*
 * Stand-in for libadb-android's socket factory (io.github.muntashirakon.adb is not served here).
 * Own code written from the callers: a Session bound to a thread owns the sockets opened on that
 * thread, so closing the session from another thread aborts a blocking pair/connect. The network
 * the sockets go through is a Transport; the default is plain TCP, and a test may route the
 * stand-in LAN (see stub.tv.StandInTv) through its own Transport.
 */
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class PairingSocketFactory {
    /** Opens a connected TCP socket to host:port within timeoutMillis. */
    public interface Transport {
        Socket connect(String host, int port, int timeoutMillis) throws IOException;
    }

    private static final Transport TCP = (host, port, timeoutMillis) -> {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    };
    private static volatile Transport transport = TCP;
    private static final ThreadLocal<Session> BOUND = new ThreadLocal<>();

    private PairingSocketFactory() {}

    /** Replaces the network the ADB sockets go through; null restores plain TCP. */
    public static void setTransport(Transport value) {
        transport = value == null ? TCP : value;
    }

    /** Opens a socket for the session bound to this thread (15 s timeout when none is bound). */
    static Socket open(String host, int port) throws IOException {
        Session session = BOUND.get();
        if (session == null) return transport.connect(host, port, 15000);
        session.checkOpen();
        Socket socket = transport.connect(host, port, session.timeoutMillis);
        session.register(socket);
        return socket;
    }

    public static final class Session implements Closeable {
        private final int timeoutMillis;
        private final List<Socket> sockets = new ArrayList<>();
        private boolean closed;

        public Session(int timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
        }

        public void bind() throws IOException {
            checkOpen();
            BOUND.set(this);
        }

        public void unbind() {
            if (BOUND.get() == this) BOUND.remove();
        }

        public synchronized void checkOpen() throws IOException {
            if (closed) throw new IOException("电视连接已取消");
        }

        /** The sockets now belong to the live connection: closing the session leaves them open. */
        public synchronized void releaseToConnection() {
            sockets.clear();
        }

        private synchronized void register(Socket socket) throws IOException {
            if (closed) {
                socket.close();
                throw new IOException("电视连接已取消");
            }
            sockets.add(socket);
        }

        @Override public synchronized void close() {
            closed = true;
            for (Socket socket : sockets) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            sockets.clear();
        }
    }
}
