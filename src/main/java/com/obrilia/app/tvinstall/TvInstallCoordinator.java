/*
 * Drives a wireless-ADB install onto a TV as a string-named state machine: discovery, device
 * selection, then one background run. That run pairs, connects, reads device info, waits for the
 * user to approve the TV, then fetches, downloads, verifies, pushes and rechecks the release.
 * Public entry points are synchronized on the coordinator and consult the current state and
 * whether a run is active. Each run holds a run-gate token that every stage checks for
 * cancellation. Status and progress reach the listener through the main looper, and cancel and
 * close hand blocking ADB teardown to a second executor.
 */
package com.obrilia.app.tvinstall;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.pelbelia.common.CommonAppConfig;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public final class TvInstallCoordinator implements Closeable {
    /**
     * Callbacks are delivered only through the main-thread handler; the detail passed to onStatus
     * is never null because notifyStatus replaces null with an empty string.
     */
    public interface Listener {
        void onStatus(String state, String label, String detail);
        void onProgress(int percent);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so install runs execute one after another; the thread running a run is
     * stored in InstallRun.worker.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Kept apart from the install executor so stopRun, which can block while ADB streams unwind,
     * is neither queued behind the running install nor run on the caller's thread.
     */
    private final ExecutorService cancellationExecutor = Executors.newSingleThreadExecutor();
    private final TvInstallState state = new TvInstallState();
    private final TvInstallRunGate runGate = new TvInstallRunGate();
    private final TvPairingAuthorization pairingAuthorization = new TvPairingAuthorization();
    private final Listener listener;
    /**
     * Created lazily by releaseClient() and reused across runs; volatile because cancel() reads it
     * outside the lock.
     */
    private volatile TvReleaseClient releases;
    /**
     * Set by install() before submitting and cleared in finishRun; while non-null, discovery,
     * selection, new installs and clearAuthorization are refused.
     */
    private volatile InstallRun activeRun;
    private boolean closed;

    public TvInstallCoordinator(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * A finished state (FAILED, CANCELLED, SUCCEEDED) is first reset to IDLE, so after a failed
     * install this moves FAILED to IDLE to DISCOVERING; any other state returns false.
     */
    public synchronized boolean beginDiscovery() {
        if (closed || activeRun != null) return false;
        resetIfTerminal();
        String current = state.current();
        if (!"IDLE".equals(current) && !"DEVICE_SELECTED".equals(current)) {
            return false;
        }
        state.move("DISCOVERING");
        notifyStatus("DISCOVERING", "只搜索当前 Wi-Fi 中的电视无线调试服务");
        return true;
    }

    public synchronized void finishDiscovery() {
        // Acts only while DISCOVERING, so a scan result arriving after a device was selected or an
        // install started leaves that state alone.
        if ("DISCOVERING".equals(state.current())) {
            state.move("IDLE");
            notifyStatus("IDLE", "扫描已完成，可重新扫描或手动输入地址");
        }
    }

    public synchronized void failDiscovery(String message) {
        if ("DISCOVERING".equals(state.current())) {
            state.move("FAILED");
            notifyStatus("FAILED", message);
        }
    }

    public synchronized boolean selectDevice(final TvDevice device) {
        if (closed || activeRun != null || device == null) return false;
        resetIfTerminal();
        String current = state.current();
        // Selecting again while already DEVICE_SELECTED keeps the state but reports the newly
        // chosen device's masked address.
        if ("IDLE".equals(current) || "DISCOVERING".equals(current)) {
            state.move("DEVICE_SELECTED");
        } else if (!"DEVICE_SELECTED".equals(current)) {
            return false;
        }
        notifyStatus("DEVICE_SELECTED", device.maskedAddress());
        return true;
    }

    /**
     * Returns true once the run is queued; the outcome arrives later through the listener.
     */
    public synchronized boolean install(final TvDevice device, final String pairingCode) {
        if (closed || device == null) return false;
        if (activeRun != null) {
            // A cancelled run keeps activeRun set until finishRun, so the state is re-reported
            // unchanged with a retry hint.
            notifyStatus(state.current(), "正在停止上一次任务，请稍候再重试");
            return false;
        }
        resetIfTerminal();
        String currentState = state.current();
        if ("IDLE".equals(currentState) || "DISCOVERING".equals(currentState)) {
            state.move("DEVICE_SELECTED");
            notifyStatus("DEVICE_SELECTED", device.maskedAddress());
        } else if (!"DEVICE_SELECTED".equals(currentState)) {
            return false;
        }
        final TvInstallRunGate.Token token = runGate.tryStart();
        // A refused token leaves the state at DEVICE_SELECTED with nothing to roll back.
        if (token == null) return false;
        final InstallRun run = new InstallRun(token);
        final TvDevice target = device.snapshot();
        // Set before submitting, so a cancel() issued right after install returns finds this run.
        activeRun = run;
        try {
            executor.submit(new Runnable() {
                @Override public void run() {
                    // Recorded so stopRun can interrupt a blocking wait in this thread.
                    run.worker = Thread.currentThread();
                    runInstall(run, target, pairingCode);
                }
            });
            return true;
        } catch (RejectedExecutionException rejected) {
            activeRun = null;
            runGate.finish(token);
            fail("电视安装任务无法启动，请重新进入页面");
            return false;
        }
    }

    /**
     * Steps run in a fixed order with checkCancelled between blocking calls. Any exception falls
     * into the catch blocks, which decide between cancelled and failed, and the finally block
     * always cleans up and calls finishRun. startupStage only labels the failure log.
     */
    private void runInstall(final InstallRun run, final TvDevice device, String pairingCode) {
        Exception failure = null;
        boolean interrupted = false;
        final long startedAt = SystemClock.elapsedRealtime();
        String startupStage = "preflight";
        try {
            checkCancelled(run);
            if (device.connectPort <= 0) {
                throw new IOException("尚未发现电视的连接端口，请重新扫描");
            }
            pairingCode = validatePairingCode(device, pairingCode);
            move(run, "AUTHORIZING", "请查看电视并确认无线调试授权");
            startupStage = "identity";
            Log.i("QptTvConnect", "identity_start");
            run.adb = new TvAdbClient(context);
            Log.i("QptTvConnect",
                    "identity_ready elapsed_ms=" + (SystemClock.elapsedRealtime() - startedAt));
            checkCancelled(run);
            if (device.pairingPort > 0) {
                // Pairing happens only when the TV advertises a pairing port and the validated
                // code is non-empty; otherwise the run goes straight to connect.
                if (!pairingCode.isEmpty() && !run.adb.pair(device.host, device.pairingPort, pairingCode)) {
                    throw new IOException("无法连接电视");
                }
            }
            checkCancelled(run);
            startupStage = "adb_connect";
            Log.i("QptTvConnect", "adb_connect_start port=" + device.connectPort);
            if (!run.adb.connect(device.host, device.connectPort)) {
                throw new IOException("无法连接电视");
            }
            Log.i("QptTvConnect",
                    "adb_connect_ready elapsed_ms=" + (SystemClock.elapsedRealtime() - startedAt));
            connected(run, device);
            startupStage = "post_connect";
            move(run, "CHECKING_DEVICE", "正在读取电视系统信息");
            final TvAdbClient.DeviceInfo info = run.adb.readDeviceInfo();
            checkCancelled(run);
            // The identity captured here is compared again just before the APK is sent, so the
            // approval covers the same TV.
            run.approvedDevice = TvDeviceApprovalSnapshot.create(device.endpoint(),
                    info.manufacturer, info.model, info.build,
                    info.characteristics, info.features);
            move(run, "AWAITING_DEVICE_APPROVAL",
                    info.manufacturer + " " + info.model + " · " + device.addressHint()
                            + " · 识别码 " + run.approvedDevice.shortCode()
                            + "\n请确认这是你要安装的电视");
            // approveDevice and cancel both count down this latch. Approval sets deviceApproved
            // first, cancellation is caught by the next checkCancelled, and a two-minute timeout
            // fails the run.
            if (!run.deviceApprovalSignal.await(2, TimeUnit.MINUTES)) {
                throw new IOException("等待确认电视超时，请重新连接");
            }
            checkCancelled(run);
            // Guards a wake-up that came without approval.
            if (!run.deviceApproved) {
                throw new IOException("尚未确认连接的电视");
            }
            String compatibilityIssue = TvFeatureGate.configurationIssue("", "");
            if (compatibilityIssue != null) throw new IOException(compatibilityIssue);
            final TvAdbClient.InstalledPackage installedBefore = run.adb.installedPackage("");
            final TvReleaseClient releaseClient = releaseClient();
            move(run, "FETCHING_RELEASE", info.manufacturer + " " + info.model);
            final TvRelease release = releaseClient.latestStable(info.api, info.abis);
            checkCancelled(run);
            if (!"".equals(release.packageName) || !"".equalsIgnoreCase(release.certificateSha256)) {
                throw new SecurityException("服务端发布信息与本地信任锚不一致");
            }
            // Versions are compared only when the package is already on the TV.
            if (installedBefore.installed) {
                TvApkPolicy.rejectDowngrade(installedBefore.versionCode, release.versionCode);
            }
            move(run, "DOWNLOADING", release.versionName);
            // Download progress goes through progress(), the same path the push uses, so the
            // listener sees one percentage stream per stage.
            run.downloaded = releaseClient.download(context.getCacheDir(), release.artifact,
                    new TvReleaseClient.Progress() {
                        @Override public void onProgress(long done, long total) { progress(run, done, total); }
                    });
            checkCancelled(run);
            move(run, "VERIFYING_APK", "正在核验包名、版本、签名和设备兼容性");
            try {
                TvApkInspector.verify(context, run.downloaded, release, info.api, info.abis, "", "");
            } catch (LinkageError incompatible) {
                throw new IOException("电视 APK 校验组件与当前系统不兼容", incompatible);
            }
            checkCancelled(run);
            // Device info is re-read after the long download, so the connection must still reach
            // the approved TV before anything is sent.
            final TvAdbClient.DeviceInfo currentInfo = run.adb.readDeviceInfo();
            if (run.approvedDevice == null || !run.approvedDevice.matches(device.endpoint(),
                    currentInfo.manufacturer, currentInfo.model, currentInfo.build,
                    currentInfo.characteristics, currentInfo.features)) {
                throw new SecurityException("电视设备信息发生变化，请重新连接并确认");
            }
            move(run, "SENDING", device.maskedAddress());
            final TvAdbClient.InstallResult result = run.adb.install(run.downloaded, new TvAdbClient.Progress() {
                @Override public void onProgress(long done, long total) { progress(run, done, total); }
            });
            checkCancelled(run);
            if (!result.success) {
                throw new IOException(result.message);
            }
            move(run, "INSTALLING", "电视正在处理安装包");
            verifyInstalled(run, run.adb, release);
        } catch (InterruptedException cancelledDuringInstall) {
            interrupted = true;
            // Restores the interrupt flag; interrupted = true makes finishRun report cancellation,
            // not failure.
            Thread.currentThread().interrupt();
        } catch (Exception installFailure) {
            Log.e("QptTvConnect", "failed stage=" + startupStage
                    + " elapsed_ms="
                    + (SystemClock.elapsedRealtime() - startedAt)
                    + " type=" + installFailure.getClass().getName()
                    + " cause="
                    + (installFailure.getCause() == null ? "none" : installFailure.getCause().getClass().getName()));
            // An error after cancellation, such as a socket closed by stopRun, is treated as
            // cancellation and not shown as a failure.
            interrupted = run.token.isCancelled();
            failure = interrupted ? null : installFailure;
        } catch (LinkageError incompatible) {
            interrupted = run.token.isCancelled();
            failure = interrupted ? null : new IOException("电视安装组件与当前系统不兼容", incompatible);
        } finally {
            IOException cleanupFailure = cleanup(run);
            // A cleanup failure is reported only when the run would otherwise have succeeded.
            if (!interrupted && failure == null && cleanupFailure != null) failure = cleanupFailure;
            // Clearing worker under the run's lock pairs with stopRun, so once cleared this thread
            // is never interrupted by a late cancel.
            synchronized (run) {
                run.worker = null;
                finishRun(run, interrupted, failure);
            }
        }
    }

    /**
     * Success is set only after the TV is queried again and both version code and name match the
     * release.
     */
    private void verifyInstalled(InstallRun run, TvAdbClient adb, TvRelease release) throws Exception {
        move(run, "VERIFYING_INSTALL", "正在重新查询电视端应用版本");
        final TvAdbClient.InstalledPackage installed = adb.installedPackage(release.packageName);
        if (!TvInstalledVersionPolicy.matches(installed.installed,
                installed.versionCode, installed.versionName,
                release.versionCode, release.versionName)) {
            throw new IOException("电视返回的安装版本与发布版本不一致");
        }
        move(run, "SUCCEEDED", "电视端应用 " + release.versionName + " 已安装");
    }

    /**
     * Under the lock, a succeeded state is left alone, and an idle coordinator only moves to
     * CANCELLED. For an active run, the gate is marked cancelled, the approval wait is woken and
     * the ADB client is asked to cancel. Teardown and release-client cancellation then happen
     * outside the lock.
     */
    public void cancel() {
        final InstallRun run;
        synchronized (this) {
            if ("SUCCEEDED".equals(state.current())) return;
            run = activeRun;
            if (run == null) {
                cancelState();
                return;
            }
            // A false result from the gate ends the call without touching the run.
            if (!runGate.cancelActive()) return;
            run.deviceApprovalSignal.countDown();
            TvAdbClient client = run.adb;
            if (client != null) client.requestCancel();
        }
        // Stop the run without blocking the caller while ADB streams or sockets unwind.
        try {
            cancellationExecutor.execute(new Runnable() {
                @Override public void run() { stopRun(run); }
            });
        } catch (RejectedExecutionException stopped) {
            // After close() shut the executor down, teardown runs on the caller's thread instead.
            stopRun(run);
        }
        TvReleaseClient releaseClient = releases;
        // Stops any release fetch or download, since the client is shared by all runs.
        if (releaseClient != null) releaseClient.cancel();
    }

    /**
     * Accepted only while waiting for approval and before cancellation; deviceApproved is written
     * before the countdown, so the worker reads true once await returns.
     */
    public synchronized boolean approveDevice() {
        InstallRun run = activeRun;
        if (closed || run == null
                || !"AWAITING_DEVICE_APPROVAL".equals(state.current())
                || run.token.isCancelled()) {
            return false;
        }
        run.deviceApproved = true;
        run.deviceApprovalSignal.countDown();
        return true;
    }

    /**
     * ADB cleanup comes first, then the worker is interrupted to break any remaining blocking
     * wait.
     */
    private void stopRun(InstallRun run) {
        TvAdbClient client = run.adb;
        if (client != null) {
            try {
                client.cancelWithBestEffortCleanup();
            } catch (Exception ignored) {
                // Cancellation has already been requested; best-effort cleanup failures are ignored.
            }
        }
        synchronized (run) {
            if (run.worker != null) run.worker.interrupt();
        }
    }

    /**
     * Refused while a run is active. Otherwise it clears the in-memory pairing record, moves a
     * non-idle state to CANCELLED, deletes the stored ADB identity and then resets to IDLE; a
     * failure while clearing the identity store propagates to the caller.
     */
    public synchronized void clearAuthorization() throws Exception {
        if (activeRun != null) {
            throw new IllegalStateException("请等待当前任务停止后再清除电视授权");
        }
        pairingAuthorization.clear();
        cancelState();
        new TvAdbIdentityStore(context).clear();
        resetIfTerminal();
        notifyStatus("IDLE", "电视授权已清除，下次连接需要重新在电视上确认");
    }

    /**
     * Synchronized with connected() and clearAuthorization so the pairing record is not read while
     * it changes.
     */
    public synchronized String validatePairingCode(TvDevice device, String pairingCode) {
        return pairingAuthorization.validatePairingCode(device, pairingCode);
    }

    /**
     * closed is checked under the lock, so a close() that lands between connect and this call
     * stops the run before the device is recorded.
     */
    private synchronized void connected(InstallRun run, TvDevice device) throws InterruptedException {
        checkCancelled(run);
        if (closed) throw new InterruptedException("cancelled");
        pairingAuthorization.recordConnected(device);
        move(run, "CONNECTED", device.maskedAddress());
    }

    /**
     * The cancellation check and the transition happen under one lock, so a run cancelled by
     * cancel() or finishRun cannot write a new state after the cancellation.
     */
    private synchronized void move(InstallRun run, final String next, final String detail)
            throws InterruptedException {
        checkCancelled(run);
        state.move(next);
        notifyStatus(next, detail);
    }

    /**
     * Posted to a single main-looper handler, so listeners see states in the order they were set.
     */
    private void notifyStatus(final String current, final String detail) {
        main.post(new Runnable() {
            @Override public void run() {
                listener.onStatus(current, TvStatusText.forState(current),
                        detail == null ? "" : detail);
            }
        });
    }

    /**
     * An error arriving after a run already failed, was cancelled or succeeded does not overwrite
     * that outcome.
     */
    private synchronized void fail(String message) {
        String current = state.current();
        if ("FAILED".equals(current) || "CANCELLED".equals(current)
                || "SUCCEEDED".equals(current)) {
            return;
        }
        state.move("FAILED");
        notifyStatus("FAILED", message);
    }

    private synchronized void cancelState() {
        final String current = state.current();
        if ("CANCELLED".equals(current) || "SUCCEEDED".equals(current)
                || "IDLE".equals(current)) {
            return;
        }
        // A move the state machine refuses leaves the state unchanged and sends no notification.
        try {
            state.move("CANCELLED");
        } catch (IllegalStateException ignored) {
            return;
        }
        notifyStatus("CANCELLED", "已停止扫描、下载、发送和连接");
    }

    /**
     * Clears a finished outcome so a new discovery, selection or install can begin.
     */
    private synchronized void resetIfTerminal() {
        String current = state.current();
        if ("FAILED".equals(current) || "CANCELLED".equals(current)
                || "SUCCEEDED".equals(current)) {
            state.move("IDLE");
        }
    }

    private void progress(final InstallRun run, long done, long total) {
        // An unknown size (total ≤ 0) produces no update; cancelled or superseded runs are
        // silenced.
        if (total <= 0 || run.token.isCancelled() || !runGate.isCurrent(run.token)) return;
        // For example, 3,000,000 of 12,000,000 bytes gives 25; min caps the value at 100 if done
        // exceeds total.
        final int value = (int) Math.min(100L, done * 100L / total);
        main.post(new Runnable() {
            @Override public void run() {
                // Checked again on the main thread because a cancel can land between the post and
                // its delivery.
                if (!run.token.isCancelled() && runGate.isCurrent(run.token)) {
                    listener.onProgress(value);
                }
            }
        });
    }

    private void checkCancelled(InstallRun run) throws InterruptedException {
        // Any of three conditions stops the run: its token was cancelled, a different run is now
        // current, or the thread was interrupted.
        if (run.token.isCancelled() || !runGate.isCurrent(run.token)
                || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("cancelled");
        }
    }

    private synchronized TvReleaseClient releaseClient() {
        if (releases == null) {
            releases = new TvReleaseClient(CommonAppConfig.HOST, "");
        }
        return releases;
    }

    /**
     * Fields are nulled before closing so stopRun and later reads see nothing to release. Close
     * and delete exceptions are ignored, but a LinkageError becomes the reported failure, and the
     * first one wins.
     */
    private IOException cleanup(InstallRun run) {
        IOException cleanupFailure = null;
        TvAdbClient client = run.adb;
        run.adb = null;
        if (client != null) {
            try {
                client.close();
            } catch (Exception ignored) {
                // Close failures are ignored.
            } catch (LinkageError incompatible) {
                cleanupFailure = new IOException("电视连接组件与当前系统不兼容", incompatible);
            }
        }
        File downloaded = run.downloaded;
        run.downloaded = null;
        if (downloaded != null) {
            try {
                // When immediate deletion fails, the file is left for deletion when the process
                // exits.
                if (downloaded.exists() && !downloaded.delete()) downloaded.deleteOnExit();
            } catch (Exception ignored) {
                // Deletion failures are ignored.
            } catch (LinkageError incompatible) {
                if (cleanupFailure == null) {
                    cleanupFailure = new IOException("电视安装缓存清理组件与当前系统不兼容", incompatible);
                }
            }
        }
        return cleanupFailure;
    }

    /**
     * Only the run whose token is still current may change the state: cancelled runs become
     * CANCELLED and failures become FAILED with a filtered message plus guidance. Success keeps
     * the SUCCEEDED set by verifyInstalled. The token is always released.
     */
    private void finishRun(InstallRun run, boolean interrupted, Exception failure) {
        synchronized (this) {
            if (runGate.isCurrent(run.token)) {
                if (interrupted || run.token.isCancelled()) {
                    cancelState();
                } else if (failure != null) {
                    fail(TvUserMessagePolicy.safeError(failure)
                            + "\n" + TvUserMessagePolicy.DEFAULT_GUIDE);
                }
            }
            if (activeRun == run) activeRun = null;
            runGate.finish(run.token);
        }
    }

    /**
     * closed is set under the lock first so new calls are refused, then any run is cancelled.
     * shutdown() lets queued tasks finish without interrupting them.
     */
    @Override public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            pairingAuthorization.clear();
        }
        cancel();
        executor.shutdown();
        cancellationExecutor.shutdown();
    }

    /**
     * Per-run state shared by the worker, cancel, stopRun and approveDevice; fields are volatile
     * because they are written on one thread and read on others.
     */
    private static final class InstallRun {
        final TvInstallRunGate.Token token;
        final CountDownLatch deviceApprovalSignal = new CountDownLatch(1);
        volatile Thread worker;
        volatile TvAdbClient adb;
        volatile File downloaded;
        volatile TvDeviceApprovalSnapshot approvedDevice;
        volatile boolean deviceApproved;
        InstallRun(TvInstallRunGate.Token token) { this.token = token; }
    }
}
