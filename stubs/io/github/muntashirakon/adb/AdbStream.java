/*
 * Stand-in for libadb-android's AdbStream (the library is not served here); own code written
 * from the callers. One ADB stream: the peer's WRTE payloads are read from openInputStream()
 * (-1 once the peer sends CLSE), writes are buffered into WRTE packets of at most the device's
 * payload size, each sent only after the device's OKAY for the previous one.
 */
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;

public class AdbStream implements Closeable {
    private final AbsAdbConnectionManager manager;
    private final int localId;
    private final ArrayDeque<byte[]> incoming = new ArrayDeque<>();
    private int remoteId;
    private int headOffset;
    private boolean opened, canWrite, peerClosed, closed;

    AdbStream(AbsAdbConnectionManager manager, int localId) {
        this.manager = manager;
        this.localId = localId;
    }

    synchronized void onOkay(int remote) {
        if (!opened) {
            opened = true;
            remoteId = remote;
        }
        canWrite = true;
        notifyAll();
    }

    synchronized void onData(byte[] data) {
        if (data.length > 0) incoming.addLast(data);
        notifyAll();
    }

    synchronized void onClose() {
        peerClosed = true;
        notifyAll();
    }

    synchronized void awaitOpen() throws IOException, InterruptedException {
        while (!opened && !peerClosed && !closed) wait();
        if (!opened) throw new IOException("电视拒绝了该请求");
    }

    public InputStream openInputStream() {
        return new InputStream() {
            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override public int read(byte[] target, int offset, int length) throws IOException {
                return AdbStream.this.read(target, offset, length);
            }
        };
    }

    public OutputStream openOutputStream() {
        return new OutputStream() {
            private final byte[] buffer = new byte[manager.maxPayload()];
            private int count;

            @Override public void write(int value) throws IOException {
                if (count == buffer.length) flush();
                buffer[count++] = (byte) value;
            }

            @Override public void write(byte[] data, int offset, int length) throws IOException {
                while (length > 0) {
                    if (count == buffer.length) flush();
                    int part = Math.min(length, buffer.length - count);
                    System.arraycopy(data, offset, buffer, count, part);
                    count += part;
                    offset += part;
                    length -= part;
                }
            }

            @Override public void flush() throws IOException {
                if (count == 0) return;
                send(buffer, count);
                count = 0;
            }
        };
    }

    private synchronized int read(byte[] target, int offset, int length) throws IOException {
        if (length == 0) return 0;
        try {
            while (incoming.isEmpty() && !peerClosed && !closed) wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("电视连接已取消");
        }
        byte[] head = incoming.peekFirst();
        if (head == null) return -1;
        int count = Math.min(length, head.length - headOffset);
        System.arraycopy(head, headOffset, target, offset, count);
        headOffset += count;
        if (headOffset == head.length) {
            incoming.removeFirst();
            headOffset = 0;
        }
        return count;
    }

    private synchronized void send(byte[] data, int length) throws IOException {
        try {
            while (!canWrite && !peerClosed && !closed) wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("电视连接已取消");
        }
        if (peerClosed || closed) throw new IOException("电视连接已关闭");
        canWrite = false;
        manager.send(AdbProtocol.WRTE, localId, remoteId, data, length);
    }

    @Override public void close() throws IOException {
        boolean sendClose;
        synchronized (this) {
            if (closed) return;
            closed = true;
            sendClose = opened && !peerClosed;
            notifyAll();
        }
        manager.forget(localId);
        if (sendClose) {
            try {
                manager.send(AdbProtocol.CLSE, localId, remoteId, null, 0);
            } catch (IOException ignored) {
                // The connection is already gone; nothing is left to close on the device.
            }
        }
    }
}
