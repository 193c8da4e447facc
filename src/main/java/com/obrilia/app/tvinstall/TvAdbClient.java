/*
 * Drives an ADB link to a TV through TvAdbManager: pairing, connecting, reading device properties,
 * checking an installed package's version, and pushing then installing an APK. Every blocking
 * stream operation is run on the single io thread through timed(), which bounds it with a timeout
 * and closes the manager when the time runs out. pair and connect keep their
 * PairingSocketFactory.Session in a volatile field while it is in use, so requestCancel or close
 * on another thread can close it. Cancellation sets flags that ensureUsable checks between steps,
 * and close waits up to 4 seconds for a pending cancellation cleanup before tearing everything
 * down.
 */
package com.obrilia.app.tvinstall;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import io.github.muntashirakon.adb.AdbStream;
import io.github.muntashirakon.adb.PairingSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TvAdbClient implements Closeable {
    /**
     * Called on the io thread after each chunk, with the cumulative bytes sent and apk.length() as
     * the total.
     */
    public interface Progress { void onProgress(long sentBytes, long totalBytes); }
    /**
     * Filled by readDeviceInfo from shell output; api is 0 when the reported value is not
     * positive.
     */
    public static final class DeviceInfo {
        public String manufacturer, model, build, abis, storage;
        public String characteristics, features;
        public int api;
    }

    public static final class InstallResult {
        public final boolean success;
        public final String message;

        InstallResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    /**
     * A package that is not installed is reported with versionCode 0 and an empty versionName.
     */
    public static final class InstalledPackage {
        public final boolean installed;
        public final int versionCode;
        public final String versionName;

        InstalledPackage(boolean installed, int versionCode, String versionName) {
            this.installed = installed;
            this.versionCode = versionCode;
            this.versionName = versionName;
        }
    }

    /**
     * Caps both the total shell output kept by rawRunDestination and any length accepted by
     * readExact, at 65536 bytes.
     */
    private static final int MAX_OUTPUT = 64 * 1024;
    private final TvAdbManager manager;
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Set by requestCancel so that close waits on cancellationCleanupFinished. Only
     * cancelWithBestEffortCleanup counts that latch down, so after a bare requestCancel, close
     * waits its full 4 seconds.
     */
    private final AtomicBoolean cancellationCleanupPending = new AtomicBoolean(false);
    private final CountDownLatch cancellationCleanupFinished =
            new CountDownLatch(1);
    /**
     * With one thread, all timed operations run one after another. A task queued behind another
     * uses up its own timeout while it waits, because future.get starts counting when it is
     * called.
     */
    private final ExecutorService io =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "qpt-tv-adb-io");
                    thread.setDaemon(true);
                    return thread;
                }
            });
    /**
     * Volatile so that requestCancel and close, running on another thread, see the session that is
     * currently in use.
     */
    private volatile PairingSocketFactory.Session pairingSession;
    private volatile PairingSocketFactory.Session connectionSession;

    public TvAdbClient(Context context) throws Exception {
        manager = new TvAdbManager(context);
    }

    /**
     * The code must be exactly six ASCII digits: "123456" passes, while "12345" or "12a456" throws
     * before any session is created. The session is published before the try block so a concurrent
     * cancel can close it, and the finally block always unbinds, closes and clears it.
     */
    public boolean pair(String host, int port, String pairingCode) throws Exception {
        ensureUsable();
        if (pairingCode == null || !pairingCode.matches("[0-9]{6}")) {
            throw new IllegalArgumentException("请输入电视显示的 6 位配对码");
        }
        PairingSocketFactory.Session session =
                new PairingSocketFactory.Session(15000);
        pairingSession = session;
        try {
            // Checked again after publishing the session, to catch a cancel that landed between
            // the first check and the publish.
            ensureUsable();
            session.bind();
            boolean paired = manager.pair(host, port, pairingCode);
            // Checked after the manager call, then followed by ensureUsable, so that a pairing
            // interrupted by cancel or close is not returned as an ordinary result.
            session.checkOpen();
            ensureUsable();
            return paired;
        } finally {
            session.unbind();
            session.close();
            pairingSession = null;
        }
    }

    public boolean connect(String host, int port) throws Exception {
        ensureUsable();
        final long startedMs = SystemClock.elapsedRealtime();
        // Names the last step started, so the failure log shows where connect stopped; the
        // original exception is rethrown unchanged.
        String stage = "session_bind";
        PairingSocketFactory.Session session = new PairingSocketFactory.Session(15000);
        connectionSession = session;
        try {
            ensureUsable();
            session.bind();
            stage = "manager_connect";
            boolean connected = manager.connect(host, port);
            Log.i("QptTvConnect", "manager_connect_result="
                    + connected + " elapsed_ms=" + (SystemClock.elapsedRealtime() - startedMs));
            stage = "session_check";
            session.checkOpen();
            ensureUsable();
            stage = "socket_release";
            // Called only on success, before the finally block unbinds and closes the session.
            if (connected) session.releaseToConnection();
            return connected;
        } catch (Exception failure) {
            Log.e("QptTvConnect", "client_failed stage=" + stage
                    + " elapsed_ms=" + (SystemClock.elapsedRealtime() - startedMs)
                    + " type=" + failure.getClass().getName()
                    + " cause=" + (failure.getCause() == null
                    ? "none" : failure.getCause().getClass().getName()));
            throw failure;
        } finally {
            session.unbind();
            session.close();
            connectionSession = null;
        }
    }

    public DeviceInfo readDeviceInfo() throws Exception {
        ensureUsable();
        // The array is read by index, so its order must match: 0 manufacturer, 1 model, 2 build, 3
        // api, 4 abis, 5 storage, 6 characteristics, 7 features. Each command opens its own timed
        // stream.
        String[] commands = TvShellCommandPolicy.deviceInfoCommands();
        DeviceInfo info = new DeviceInfo();
        info.manufacturer = runShell(commands[0]).trim();
        info.model = runShell(commands[1]).trim();
        info.build = runShell(commands[2]).trim();
        info.api = parsePositiveInt(runShell(commands[3]));
        info.abis = runShell(commands[4]).trim();
        info.storage = runShell(commands[5]).trim();
        info.characteristics = runShell(commands[6]).trim();
        info.features = runShell(commands[7]).trim();
        // An api of "0" or a negative value becomes 0 in parsePositiveInt and is rejected here,
        // while non-numeric output already threw there.
        if (info.manufacturer.isEmpty() || info.model.isEmpty()
                || info.build.isEmpty() || info.api < 1) {
            throw new IOException("无法读取电视设备信息");
        }
        if (!TvDeviceKindPolicy.isTelevision(info.characteristics, info.features)) {
            throw new IOException("连接的设备不是可识别的安卓电视");
        }
        return info;
    }

    public InstalledPackage installedPackage(String packageId) throws Exception {
        ensureUsable();
        String output = runShell(TvShellCommandPolicy.packageVersion(packageId));
        // When the output has no "Package [id]" header, the package counts as not installed rather
        // than failing.
        if (!output.contains("Package [" + packageId + "]")) {
            return new InstalledPackage(false, 0, "");
        }
        // The first versionCode match wins. versionName must start a line after optional tabs or
        // spaces and takes the rest of that line, trimmed. For example, "    versionCode=42
        // minSdk=21" and "    versionName=1.2.0" give 42 and "1.2.0".
        Matcher code = Pattern.compile("versionCode=([0-9]+)").matcher(output);
        Matcher name = Pattern.compile("(?m)^[\\t ]*versionName=([^\\r\\n]*)")
                .matcher(output);
        int versionCode = code.find() ? Integer.parseInt(code.group(1)) : 0;
        String versionName = name.find() ? name.group(1).trim() : "";
        // A package that is present but shows no positive versionCode counts as a read failure,
        // not as "not installed".
        if (versionCode <= 0) throw new IOException("无法读取电视端应用版本");
        return new InstalledPackage(true, versionCode, versionName);
    }

    public InstallResult install(final File apk, Progress progress) throws Exception {
        ensureUsable();
        // The file must exist and be non-empty before anything is sent.
        if (apk == null || !apk.isFile() || apk.length() <= 0L) {
            throw new IOException("待发送 APK 不存在");
        }
        try {
            // The remote path is cleared both before the push and in the finally block, so a
            // leftover or partial APK is removed whether the install succeeds or throws.
            runDestination(TvShellCommandPolicy.cleanup());
            ensureUsable();
            syncPush(apk, progress);
            ensureUsable();
            String output = runDestination(TvShellCommandPolicy.fixedPathInstall());
            // Success is decided only by TvInstallOutputPolicy reading the install command's
            // output. A failed install still returns a result rather than throwing.
            boolean success = TvInstallOutputPolicy.isSuccessful(output);
            return new InstallResult(success, success
                    ? "安装成功" : "电视未完成安装，请按设备指引检查无线调试和安装限制");
        } finally {
            try {
                runDestination(TvShellCommandPolicy.cleanup());
            } catch (Exception ignored) {
                // 原始成功或失败已经确定；清理失败不覆盖该结果。
            }
        }
    }

    private void syncPush(final File apk, final Progress progress) throws Exception {
        // Bounds the whole transfer, including the final status read, by a single 10-minute
        // timeout.
        timed(new Callable<Void>() {
            @Override public Void call() throws Exception {
                rawSyncPush(apk, progress);
                return null;
            }
        }, 10L, TimeUnit.MINUTES, "发送到电视超时");
    }

    private void rawSyncPush(File apk, Progress progress) throws Exception {
        ensureUsable();
        try (AdbStream stream = manager.openStream("sync:");
             InputStream input = stream.openInputStream();
             OutputStream output = stream.openOutputStream();
             FileInputStream in = new FileInputStream(apk)) {
            // The SEND payload is the remote path, a comma, and the mode number, sent as UTF-8.
            byte[] send = (TvShellCommandPolicy.REMOTE_APK_PATH + ",33188")
                    .getBytes(StandardCharsets.UTF_8);
            writePacket(output, "SEND", send, send.length);
            byte[] buffer = new byte[65536];
            long sent = 0L;
            int read;
            // Each DATA packet carries at most 65536 bytes. For a 150000-byte APK whose reads fill
            // the buffer, progress goes (65536,150000), (131072,150000), (150000,150000). Calling
            // ensureUsable per chunk lets a cancel stop the transfer midway.
            while ((read = in.read(buffer)) != -1) {
                ensureUsable();
                writePacket(output, "DATA", buffer, read);
                sent += read;
                if (progress != null) progress.onProgress(sent, apk.length());
            }
            // DONE carries the modification time in seconds as a little-endian int instead of a
            // length. The reply is then 8 bytes: a 4-character id plus a little-endian length.
            output.write(new byte[] {'D','O','N','E'});
            writeLeInt(output, (int) (System.currentTimeMillis() / 1000L));
            output.flush();
            byte[] status = readExact(input, 8);
            String code = new String(status, 0, 4, StandardCharsets.US_ASCII);
            int length = leInt(status, 4);
            if ("FAIL".equals(code)) {
                // The FAIL message length is capped at MAX_OUTPUT, and a negative length makes
                // readExact throw.
                String message = new String(readExact(input, Math.min(length, MAX_OUTPUT)),
                        StandardCharsets.UTF_8);
                throw new IOException("发送到电视失败：" + message);
            }
            if (!"OKAY".equals(code)) throw new IOException("电视未确认接收 APK");
        }
    }

    private String runShell(String command) throws Exception {
        return runDestination("shell:" + command);
    }

    private String runDestination(final String destination) throws Exception {
        // Each shell or service call gets its own 2-minute bound.
        return timed(new Callable<String>() {
            @Override public String call() throws Exception {
                return rawRunDestination(destination);
            }
        }, 2L, TimeUnit.MINUTES, "等待电视响应超时");
    }

    private String rawRunDestination(String destination) throws Exception {
        try (AdbStream stream = manager.openStream(destination);
             InputStream input = stream.openInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] block = new byte[4096];
            int read;
            while ((read = input.read(block)) != -1) {
                // The check runs before the write, so exactly 65536 bytes are accepted and one
                // more byte fails. The text is decoded only once at the end, so multi-byte UTF-8
                // characters split across 4096-byte blocks stay intact.
                if (buffer.size() + read > MAX_OUTPUT) {
                    throw new IOException("电视返回内容超过安全上限");
                }
                buffer.write(block, 0, read);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private <T> T timed(Callable<T> operation, long timeout,
                        TimeUnit unit, String label) throws Exception {
        // On timeout the task is interrupted and the manager closed, so later calls on this client
        // use a closed manager. The TimeoutException is kept as the cause.
        Future<T> future = io.submit(operation);
        try {
            return future.get(timeout, unit);
        } catch (TimeoutException e) {
            future.cancel(true);
            try {
                manager.close();
            } catch (Exception ignored) {
            }
            throw new IOException(label, e);
        } catch (CancellationException e) {
            throw new IOException("电视连接已取消", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Checked exceptions thrown by the operation reach the caller unchanged; only
            // non-Exception throwables are wrapped.
            if (cause instanceof Exception) throw (Exception) cause;
            throw new IOException("电视操作失败", cause);
        }
    }

    /**
     * "34\n" gives 34, "-1" gives 0, and "" or "abc" throws IOException.
     */
    private static int parsePositiveInt(String output) throws IOException {
        try {
            int value = Integer.parseInt(output.trim());
            return value > 0 ? value : 0;
        } catch (Exception e) {
            throw new IOException("无法读取电视系统版本", e);
        }
    }

    /**
     * Frame layout: a 4-byte ASCII id, a little-endian length, then only the first length bytes of
     * the payload. This lets the reused 65536-byte buffer send short final chunks.
     */
    private static void writePacket(OutputStream output, String id,
                                    byte[] payload, int length) throws IOException {
        output.write(id.getBytes(StandardCharsets.US_ASCII));
        writeLeInt(output, length);
        output.write(payload, 0, length);
    }

    /**
     * Least significant byte first: 0x12345678 is written as 78 56 34 12.
     */
    private static void writeLeInt(OutputStream output, int value) throws IOException {
        output.write(value & 0xff); output.write((value >>> 8) & 0xff);
        output.write((value >>> 16) & 0xff); output.write((value >>> 24) & 0xff);
    }

    /**
     * Inverse of writeLeInt: bytes 10 00 00 00 give 16. A set top bit in the last byte yields a
     * negative int.
     */
    private static int leInt(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 3] & 0xff) << 24);
    }

    /**
     * The bounds are checked before allocating, so a hostile length cannot force a large array.
     * The loop is needed because read may return fewer bytes than asked.
     */
    private static byte[] readExact(InputStream input, int length) throws IOException {
        if (length < 0 || length > MAX_OUTPUT) throw new IOException("电视返回长度不可信");
        byte[] data = new byte[length];
        int offset = 0;
        while (offset < length) {
            int read = input.read(data, offset, length - offset);
            if (read < 0) throw new IOException("电视提前断开连接");
            offset += read;
        }
        return data;
    }

    private void ensureUsable() throws IOException {
        if (closed.get() || cancelRequested.get()) {
            throw new IOException("电视连接已取消");
        }
    }

    public void requestCancel() {
        // The pending flag is set before cancelRequested, so a close triggered by the resulting
        // failure already sees a pending cleanup and waits for it. The io thread and manager are
        // left running; only the sessions are closed here.
        cancellationCleanupPending.set(true);
        cancelRequested.set(true);
        PairingSocketFactory.Session session = pairingSession;
        if (session != null) session.close();
        session = connectionSession;
        if (session != null) session.close();
    }

    /**
     * 请求取消后尝试一次清理（最多等待 3 秒），然后关闭连接。
     */
    public void cancelWithBestEffortCleanup() throws IOException {
        requestCancel();
        // If already closed, the latch is released so no later close waits, and no cleanup is
        // tried.
        if (closed.get()) {
            cancellationCleanupFinished.countDown();
            return;
        }
        ExecutorService cleanupExecutor =
                Executors.newSingleThreadExecutor(new ThreadFactory() {
                    @Override public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "qpt-tv-adb-cancel-cleanup");
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        Future<String> cleanup = cleanupExecutor.submit(
                new Callable<String>() {
                    @Override public String call() throws Exception {
                        // Calls rawRunDestination directly on its own thread, skipping both
                        // ensureUsable (which now rejects every call) and the io thread (which may
                        // still be busy with the cancelled operation).
                        return rawRunDestination(TvShellCommandPolicy.cleanup());
                    }
                });
        try {
            cleanup.get(3L, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            cleanup.cancel(true);
        } finally {
            cleanupExecutor.shutdownNow();
            // The latch is counted down before close, so the close below does not wait on its own
            // cleanup.
            cancellationCleanupFinished.countDown();
            close();
        }
    }

    @Override public void close() throws IOException {
        if (cancellationCleanupPending.get()
                && cancellationCleanupFinished.getCount() > 0L) {
            try {
                cancellationCleanupFinished.await(4L, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        // Only the first call continues, so the teardown runs at most once however many threads
        // call close.
        if (!closed.compareAndSet(false, true)) return;
        cancelRequested.set(true);
        PairingSocketFactory.Session session = pairingSession;
        if (session != null) session.close();
        session = connectionSession;
        if (session != null) session.close();
        // Interrupts any running io task and drops queued ones; the manager is closed only after
        // that.
        io.shutdownNow();
        manager.close();
    }
}
