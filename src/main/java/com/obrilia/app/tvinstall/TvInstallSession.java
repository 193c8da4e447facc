/*
 * One session per process sits between the install coordinator and the UI. The coordinator reports
 * phase and progress through onStatus and onProgress. The session records them in a single mutable
 * snapshot, derives the three step labels, redraws the overlay on the resumed activity and
 * forwards each event to an attached page. Lifecycle callbacks track the resumed activity, and the
 * overlay is rebuilt for each one. User actions such as expand, cancel, approve and dismiss change
 * the snapshot or the flags, then call render or the coordinator.
 */
package com.obrilia.app.tvinstall;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.pelbelia.common.activity.AbsActivity;

/** Application-wide TV install state, shown as an overlay on the resumed activity. */
public final class TvInstallSession
        implements TvInstallCoordinator.Listener, Application.ActivityLifecycleCallbacks {
    public static final class Snapshot {
        public String phase = "IDLE";
        public String title = "点击重新扫描，查找电视";
        public String detail = "";
        public String connectionStep = "连接电视：等待";
        public String downloadStep = "下载并校验：等待";
        public String installStep = "发送并安装：等待";
        public String deviceName = "";
        public String deviceAddress = "";
        public boolean installationStarted;
        public int progress;

        /**
         * Every phase outside the six listed idle and terminal states counts as active, so any
         * other phase name is treated as a running install.
         */
        public boolean isActive() {
            return !"IDLE".equals(phase)
                    && !"DISCOVERING".equals(phase)
                    && !"DEVICE_SELECTED".equals(phase)
                    && !"FAILED".equals(phase)
                    && !"CANCELLED".equals(phase)
                    && !"SUCCEEDED".equals(phase);
        }

        public boolean showsOverlay() {
            // Initial and finished discovery states stay inline. Only a
            // real install workflow earns the global overlay and progress chip.
            return installationStarted && (isActive()
                    || "FAILED".equals(phase));
        }
    }

    private static TvInstallSession instance;

    private final Application application;
    private final Snapshot snapshot = new Snapshot();
    private TvInstallCoordinator coordinator;
    private Activity activity;
    private TvInstallProgressOverlay overlay;
    private TvInstallCoordinator.Listener pageListener;
    private boolean expanded;
    /**
     * Set between a user cancel and the next inactive phase. It blocks repeated cancels and hides
     * the cancel button.
     */
    private boolean stopping;
    private boolean initialScanRequested;

    /**
     * Creates the instance once from the application context. Its constructor registers the
     * lifecycle callbacks, so later calls reuse that registration.
     */
    public static synchronized TvInstallSession get(Context context) {
        if (instance == null) {
            instance = new TvInstallSession(
                    (Application) context.getApplicationContext());
        }
        return instance;
    }

    private TvInstallSession(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    public TvInstallCoordinator coordinator() {
        if (coordinator == null) {
            coordinator = new TvInstallCoordinator(application, this);
        }
        return coordinator;
    }

    public Snapshot snapshot() { return snapshot; }

    /**
     * Returns true only on the first call for this session, so only the first caller gets to start
     * the initial scan.
     */
    public boolean claimInitialScan() {
        if (initialScanRequested) return false;
        initialScanRequested = true;
        return true;
    }

    /**
     * Replays the current phase, title, detail and progress to a newly attached page. Only one
     * page listener is kept, and a later attach replaces it.
     */
    public void attachPage(TvInstallCoordinator.Listener listener) {
        pageListener = listener;
        listener.onStatus(snapshot.phase, snapshot.title, snapshot.detail);
        listener.onProgress(snapshot.progress);
    }

    /**
     * Ignores a stale listener, so a page that detaches late does not drop a newer page.
     */
    public void detachPage(TvInstallCoordinator.Listener listener) {
        if (pageListener == listener) pageListener = null;
    }

    /**
     * Marks the start of an install workflow, which showsOverlay requires. It also resets progress
     * and step labels left over from an earlier run.
     */
    public void setTarget(TvDevice target) {
        snapshot.installationStarted = true;
        snapshot.deviceName = target.displayName;
        snapshot.deviceAddress = target.endpoint();
        snapshot.progress = 0;
        snapshot.connectionStep = "连接电视：等待";
        snapshot.downloadStep = "下载并校验：等待";
        snapshot.installStep = "发送并安装：等待";
        stopping = false;
    }

    public void collapse() {
        expanded = false;
        render();
    }

    public void expand() {
        if (!snapshot.showsOverlay()) return;
        expanded = true;
        render();
    }

    public void cancel() {
        // After stopping is set, further taps do nothing until the coordinator reports an inactive
        // phase. The stopping title and detail are shown before the coordinator is asked to
        // cancel.
        if (!snapshot.isActive() || stopping) return;
        stopping = true;
        snapshot.title = "正在停止电视安装";
        snapshot.detail = "正在停止并清理电视临时文件，请稍候";
        render();
        coordinator().cancel();
    }

    public void approveDevice() { coordinator().approveDevice(); }

    public void dismissFailure() {
        if (!"FAILED".equals(snapshot.phase)) return;
        snapshot.phase = "IDLE";
        snapshot.title = "点击重新扫描，查找电视";
        snapshot.detail = "";
        snapshot.installationStarted = false;
        render();
        if (pageListener != null) {
            pageListener.onStatus(snapshot.phase, snapshot.title, snapshot.detail);
        }
    }

    @Override public void onStatus(String phase, String title, String detail) {
        boolean wasActive = snapshot.isActive();
        // A new discovery ends any previous workflow, so the overlay stays hidden until setTarget
        // is called again.
        if ("DISCOVERING".equals(phase)) {
            snapshot.installationStarted = false;
        }
        // The page listener receives this rewritten detail as well.
        if ("IDLE".equals(phase)
                && detail != null && detail.contains("手动输入地址")) {
            detail = "扫描已完成，可重新扫描";
        }
        snapshot.phase = phase;
        snapshot.title = title;
        snapshot.detail = detail == null ? "" : detail;
        // The panel expands only on the step into an active phase, so later active phases do not
        // reopen a panel the user collapsed.
        if (snapshot.isActive() && !wasActive) expanded = true;
        if ("FAILED".equals(phase)) expanded = false;
        if ("SUCCEEDED".equals(phase)) {
            expanded = false;
            toast("电视应用安装完成");
        } else if ("CANCELLED".equals(phase) && stopping) {
            expanded = false;
            toast("已取消安装，请在电视上核对最终结果");
        }
        if (!snapshot.isActive()) stopping = false;
        updateSteps(phase);
        render();
        if (pageListener != null) pageListener.onStatus(phase, title, detail);
    }

    @Override public void onProgress(int progress) {
        snapshot.progress = progress;
        render();
        if (pageListener != null) pageListener.onProgress(progress);
    }

    private void updateSteps(String phase) {
        if ("AUTHORIZING".equals(phase)) {
            snapshot.connectionStep = "连接电视：等待授权";
        }
        if ("CONNECTED".equals(phase)) {
            snapshot.connectionStep = "连接电视：已连接，正在检查";
        }
        if ("AWAITING_DEVICE_APPROVAL".equals(phase)) {
            snapshot.connectionStep = "连接电视：等待确认设备";
        }
        if ("FETCHING_RELEASE".equals(phase)) {
            snapshot.connectionStep = "连接电视：成功 ✓";
        }
        if ("DOWNLOADING".equals(phase)) {
            snapshot.downloadStep = "下载并校验：进行中";
        }
        if ("VERIFYING_APK".equals(phase)
                || "SENDING".equals(phase)
                || "INSTALLING".equals(phase)
                || "AWAITING_TV_CONFIRMATION".equals(phase)
                || "VERIFYING_INSTALL".equals(phase)
                || "SUCCEEDED".equals(phase)) {
            snapshot.downloadStep = "下载并校验：成功 ✓";
        }
        if ("SENDING".equals(phase)
                || "INSTALLING".equals(phase)) {
            snapshot.installStep = "发送并安装：进行中";
        }
        if ("AWAITING_TV_CONFIRMATION".equals(phase)) {
            snapshot.installStep = "发送并安装：等待电视确认";
        }
        if ("SUCCEEDED".equals(phase)) {
            snapshot.installStep = "发送并安装：成功 ✓";
        }
        // Marks the first step whose text lacks the success marker. For example, a failure during
        // download, after the connection step succeeded, changes only the download step to the
        // failure text.
        if ("FAILED".equals(phase)
                || "CANCELLED".equals(phase)) {
            String outcome = "FAILED".equals(phase)
                    ? "失败" : "已取消";
            if (!snapshot.connectionStep.contains("成功")) {
                snapshot.connectionStep = "连接电视：" + outcome;
            } else if (!snapshot.downloadStep.contains("成功")) {
                snapshot.downloadStep = "下载并校验：" + outcome;
            } else {
                snapshot.installStep = "发送并安装：" + outcome;
            }
        }
    }

    private void toast(String message) {
        // Falls back to the application context when no tracked activity is resumed.
        Context host = activity == null ? application : activity;
        Toast.makeText(host, message, Toast.LENGTH_LONG).show();
    }

    /**
     * With no resumed app activity nothing is drawn. The snapshot keeps the state, and the next
     * resume renders it.
     */
    private void render() {
        if (activity == null) return;
        if (overlay == null) {
            overlay = new TvInstallProgressOverlay(activity, this);
        }
        overlay.render(snapshot, expanded, stopping);
    }

    @Override public void onActivityResumed(Activity resumed) {
        // The overlay is attached only to the app's own AbsActivity screens.
        if (!(resumed instanceof AbsActivity)) return;
        activity = resumed;
        expanded = false;
        render();
    }

    @Override public void onActivityPaused(Activity paused) {
        // Pauses of other activities are ignored. Dropping the overlay here means the next resumed
        // activity inflates its own view tree.
        if (activity != paused) return;
        if (overlay != null) overlay.detach();
        overlay = null;
        activity = null;
        expanded = false;
    }

    @Override public void onActivityCreated(Activity created, Bundle state) {}
    @Override public void onActivityStarted(Activity started) {}
    @Override public void onActivityStopped(Activity stopped) {}
    @Override public void onActivitySaveInstanceState(Activity saved, Bundle state) {}
    @Override public void onActivityDestroyed(Activity destroyed) {}
}
