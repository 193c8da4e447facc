/*
 * Runs a phone-side page that finds a TV on the local Wi-Fi, lets the user pick one (or enter one
 * by hand), and starts an install on it through a shared install session and its coordinator.
 * Discovery callbacks fill an ordered map of devices, which is rebuilt into one button per device.
 * Choosing a device goes through the coordinator's selectDevice, and beginInstall hands it to
 * install. The coordinator reports back through onStatus and onProgress, which set every button's
 * enabled state and the step labels. A scan-generation counter drops callbacks from scans that
 * were closed, and the page attaches to or detaches from the session as it is shown, hidden,
 * paused or destroyed.
 */
package com.obrilia.app.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.obrilia.app.R;
import com.obrilia.app.tvinstall.TvDevice;
import com.obrilia.app.tvinstall.TvDeviceDiscovery;
import com.obrilia.app.tvinstall.TvFeatureGate;
import com.obrilia.app.tvinstall.TvInstallCoordinator;
import com.obrilia.app.tvinstall.TvInstallSession;
import com.obrilia.app.tvinstall.TvTargetPolicy;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Receives phase and percent callbacks from the coordinator only while attached through
 * session.attachPage. onPause, onHiddenChanged and onDestroyView each call detachPage so callbacks
 * stop reaching a page that is not in use.
 */
public final class TvInstallFragment extends Fragment implements TvInstallCoordinator.Listener {
    /**
     * Keyed by host. In a LinkedHashMap, a later report for the same host replaces the value but
     * keeps its first position, so rows stay in the order they were discovered.
     */
    private final Map<String, TvDevice> devices = new LinkedHashMap<>();
    /**
     * Null until onViewCreated obtains it and again after onDestroyView; lifecycle handlers test
     * it before use. coordinator is set only after session, so a non-null coordinator implies a
     * session.
     */
    private TvInstallSession session;
    private TvInstallCoordinator coordinator;
    private TvDeviceDiscovery discovery;
    /**
     * The device the coordinator accepted through selectDevice. addOrUpdateDevice swaps in a newer
     * object for the same host. startScan resets it to null.
     */
    private TvDevice selected;
    /**
     * Computed once per view from Build fields and passed to both scan and manual targets.
     */
    private boolean allowCrossSubnetManualTarget;
    /**
     * Each scan listener captures the value current when it was created. closeDiscovery also
     * increments it, so stopping a scan without starting a new one still discards that scan's late
     * callbacks.
     */
    private long scanGeneration;
    private boolean installationStarted;

    private TextView status;
    private TextView detail;
    private TextView empty;
    private TextView availability;
    private ProgressBar progress;
    private LinearLayout deviceList;
    private EditText manualIp;
    private EditText pairingPort;
    private EditText connectPort;
    private EditText pairingCode;
    private Button scan;
    private Button manual;
    private Button install;
    private Button approveDevice;
    private Button cancel;
    private Button retry;
    private Button clearAuth;
    private Button manualToggle;
    private TextView manualScope;
    /**
     * Non-null means the feature gate reported an issue. The install and approve buttons then use
     * check-only wording, and the detail line says download and install stop after the device is
     * confirmed.
     */
    private String configurationIssue;
    private View manualFields;
    private View progressCard;
    private TextView connectionStep;
    private TextView downloadStep;
    private TextView installStep;
    /**
     * connectionDone and downloadDone decide which step label a failure or cancellation is written
     * to: the first step not yet done.
     */
    private boolean connectionDone;
    private boolean downloadDone;
    /**
     * Guards against opening a second help dialog while one is showing, and lets onDestroyView
     * dismiss it.
     */
    private Dialog helpDialog;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_tv_install, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View root, Bundle savedInstanceState) {
        status = root.findViewById(R.id.tv_tv_install_status);
        detail = root.findViewById(R.id.tv_tv_install_detail);
        empty = root.findViewById(R.id.tv_tv_install_empty);
        availability = root.findViewById(R.id.tv_tv_install_availability);
        progress = root.findViewById(R.id.pb_tv_install);
        deviceList = root.findViewById(R.id.ll_tv_devices);
        manualIp = root.findViewById(R.id.et_tv_manual_ip);
        pairingPort = root.findViewById(R.id.et_tv_pairing_port);
        connectPort = root.findViewById(R.id.et_tv_connect_port);
        pairingCode = root.findViewById(R.id.et_tv_pairing_code);
        manualScope = root.findViewById(R.id.tv_tv_manual_scope);
        scan = root.findViewById(R.id.btn_tv_scan);
        manual = root.findViewById(R.id.btn_tv_manual);
        install = root.findViewById(R.id.btn_tv_install);
        approveDevice = root.findViewById(R.id.btn_tv_approve_device);
        cancel = root.findViewById(R.id.btn_tv_cancel);
        retry = root.findViewById(R.id.btn_tv_retry);
        clearAuth = root.findViewById(R.id.btn_tv_clear_auth);
        manualToggle = root.findViewById(R.id.btn_tv_manual_toggle);
        manualFields = root.findViewById(R.id.tv_install_manual_fields);
        progressCard = root.findViewById(R.id.tv_install_progress_card);
        connectionStep = root.findViewById(R.id.tv_tv_step_connection);
        downloadStep = root.findViewById(R.id.tv_tv_step_download);
        installStep = root.findViewById(R.id.tv_tv_step_install);
        TextView helpLink = root.findViewById(R.id.btn_tv_help);
        // The first argument is the literal false. The result does not change for the life of the
        // view.
        allowCrossSubnetManualTarget = TvTargetPolicy.isDebugEmulatorManualAllowed(false,
                        Build.FINGERPRINT, Build.MODEL, Build.MANUFACTURER,
                        Build.BRAND, Build.DEVICE, Build.PRODUCT, Build.HARDWARE);
        manualScope.setText("请确保手机和电视连接同一 Wi-Fi");
        // OR-ing in the underline flag keeps the paint flags the view already had.
        helpLink.setPaintFlags(helpLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        helpLink.setOnClickListener(view -> showInstallHelp());
        manualToggle.setOnClickListener(clickedView -> {
            boolean show = manualFields.getVisibility() != View.VISIBLE;
            manualFields.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                // Posted so the scroll runs after the newly shown fields are laid out and have a
                // real width and height. The getView check skips it if the view was destroyed or
                // recreated before the post ran.
                manualFields.post(() -> {
                    if (getView() == root && manualFields.getVisibility() == View.VISIBLE) {
                        manualFields.requestRectangleOnScreen(
                                new Rect(0, 0, manualFields.getWidth(), manualFields.getHeight()), true);
                    }
                });
            }
        });
        root.findViewById(R.id.btn_tv_progress_close).setOnClickListener(button -> {
            if (session != null) session.collapse();
        });
        status.setOnClickListener(view -> {
            if (session != null) session.expand();
        });
        // Reacts only when the root's own size changes. Layout passes caused by sizePageCard's
        // parameter changes leave the root's size unchanged and do not call it again.
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                sizePageCard(root);
            }
        });
        // The first sizing happens after the initial layout; before that, sizePageCard returns
        // early because the root's width and height are still zero.
        root.post(() -> {
            if (getView() == root) sizePageCard(root);
        });

        configurationIssue = TvFeatureGate.configurationIssue("", "");
        if (configurationIssue != null) {
            availability.setText(configurationIssue);
            availability.setVisibility(View.GONE);
            status.setText("可先查找并检查电视");
            detail.setText("下载和安装将在连接、确认设备后停止");
            detail.setVisibility(View.VISIBLE);
        }
        install.setText(configurationIssue == null ? "下载并安装" : "连接并检查");

        // If the session cannot be obtained, the page shows the unavailable state and returns
        // before the action buttons get listeners. coordinator stays null, so startInitialScan and
        // startScan do nothing.
        try {
            session = TvInstallSession.get(requireContext());
            coordinator = session.coordinator();
            session.attachPage(this);
        } catch (RuntimeException ignored) {
            showUnavailable("请稍后再试");
            setControlsAvailable(false);
            return;
        }

        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startScan();
            }
        });
        manual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectManual();
            }
        });
        install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                beginInstall();
            }
        });
        approveDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // approveDevice returns true when the coordinator accepts the approval. The button
                // is then disabled so it cannot be pressed twice. The next onStatus call resets
                // its text and enabled state.
                if (coordinator != null && coordinator.approveDevice()) {
                    approveDevice.setEnabled(false);
                    approveDevice.setText(configurationIssue == null
                            ? "已确认，准备下载" : "已确认，检查完成");
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scan is closed first so its callbacks stop before the coordinator is told to
                // cancel. Disabling the button prevents repeated cancel requests while cleanup
                // runs.
                closeDiscovery();
                cancel.setEnabled(false);
                detail.setText("正在停止并清理电视临时文件，请稍候");
                coordinator.cancel();
            }
        });
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retries with whatever device is still in selected. beginInstall does nothing if
                // there is none.
                beginInstall();
            }
        });
        clearAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception here is reported through showFailure, which also marks the first
                // unfinished step as failed.
                try {
                    coordinator.clearAuthorization();
                    status.setText("电视授权已清除");
                    detail.setVisibility(View.GONE);
                } catch (Exception error) {
                    showFailure("清除电视授权失败，请重试");
                }
            }
        });
        startInitialScan(root);
    }

    /**
     * Defers the automatic scan to a post so it runs after the current lifecycle callback. It
     * starts only if the same view is still attached, a session exists, no scan is open, the
     * session has no active job, the page is visible, and the session's claimInitialScan grants
     * it.
     */
    private void startInitialScan(View root) {
        root.post(new Runnable() {
            @Override
            public void run() {
                if (getView() == root && coordinator != null && discovery == null
                        && !session.snapshot().isActive()
                        && !isHidden() && session.claimInitialScan()) {
                    startScan();
                }
            }
        });
    }

    /**
     * Starts a scan only if the coordinator's beginDiscovery accepts it. It clears the device
     * list, selection, pairing code and step labels, and disables scan, manual and install until
     * the scan finishes.
     */
    private void startScan() {
        if (coordinator == null || !coordinator.beginDiscovery()) return;
        closeDiscovery();
        // Callbacks from a superseded scan carry an older generation and are ignored.
        long generation = ++scanGeneration;
        devices.clear();
        selected = null;
        deviceList.removeAllViews();
        empty.setVisibility(View.GONE);
        status.setText("正在扫描中...");
        detail.setText("只搜索当前 Wi-Fi 中的电视无线调试服务");
        detail.setVisibility(View.GONE);
        manualFields.setVisibility(View.GONE);
        pairingCode.setText("");
        progressCard.setVisibility(View.GONE);
        installationStarted = false;
        scan.setAlpha(0.45f);
        install.setEnabled(false);
        scan.setEnabled(false);
        manual.setEnabled(false);
        cancel.setEnabled(true);
        resetProgressSteps();
        discovery = new TvDeviceDiscovery(requireContext(), new TvDeviceDiscovery.Listener() {
            @Override
            public void onDevice(TvDevice device) {
                // onDevice and onFinished are handed to the UI thread with runOnUiThread. They
                // check the generation both before posting and inside the runnable, because a new
                // scan or closeDiscovery can change it in between. The isAdded check keeps
                // requireActivity from running once the fragment is detached.
                if (!isAdded() || generation != scanGeneration) return;
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (generation == scanGeneration) addOrUpdateDevice(device);
                    }
                });
            }

            @Override
            public void onFinished() {
                if (!isAdded() || generation != scanGeneration) return;
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != scanGeneration) return;
                        // Cleared before finishDiscovery so later code that tests discovery !=
                        // null sees the scan as ended.
                        discovery = null;
                        coordinator.finishDiscovery();
                        // finishDiscovery posts its IDLE status; the scan's result is written after it.
                        status.post(() -> {
                            // Returns the controls to the idle layout: scan and manual enabled,
                            // cancel hidden, and the manual toggle and clear-authorization button
                            // shown.
                            scan.setEnabled(true);
                            scan.setAlpha(1f);
                            manual.setEnabled(true);
                            cancel.setEnabled(false);
                            cancel.setVisibility(View.GONE);
                            status.setText(devices.isEmpty() ? "暂未发现电视" : "请选择要连接的电视");
                            detail.setVisibility(View.GONE);
                            manualToggle.setVisibility(View.VISIBLE);
                            clearAuth.setVisibility(View.VISIBLE);
                            if (devices.isEmpty()) {
                                empty.setVisibility(View.VISIBLE);
                                empty.setText("没有发现电视，请检查无线调试和同一 Wi-Fi 后重新扫描");
                            } else if (selected != null && !selected.isConnectionReady()) {
                                detail.setText("尚未发现连接端口，请在电视保持无线调试页面打开后重新扫描");
                            } else if (selected != null && selected.canStartInstall(false)) {
                                detail.setText(selected.displayName + "  " + selected.addressHint()
                                        + "；未发现配对端口，将尝试使用已有授权连接");
                                install.setEnabled(true);
                                // discovery is null at this point, so
                                // connectSelectedWithoutPairing checks canStartInstall(false).
                                connectSelectedWithoutPairing();
                            }
                        });
                    }
                });
            }
        }, allowCrossSubnetManualTarget, "");
        // If the scan fails to start, it is closed (which also moves the generation forward) and
        // the coordinator gets the failure message instead of a finish.
        try {
            discovery.start();
        } catch (Exception error) {
            closeDiscovery();
            coordinator.failDiscovery("扫描失败，请确认手机和电视连接同一 Wi-Fi");
        }
    }

    /**
     * Builds a device from the four manual fields using a listener-less discovery object. That
     * object is closed in finally whether or not building the device throws. The exception's
     * message is shown, or a fallback text if it has none.
     */
    private void selectManual() {
        closeDiscovery();
        TvDeviceDiscovery manualDiscovery = null;
        try {
            manualDiscovery = new TvDeviceDiscovery(requireContext(), null);
            TvDevice device = manualDiscovery.manual(manualIp.getText().toString().trim(),
                    pairingPort.getText().toString().trim(),
                    connectPort.getText().toString().trim(), pairingCode.getText().toString().trim(),
                    allowCrossSubnetManualTarget);
            addOrUpdateDevice(device);
            select(device);
        } catch (Exception error) {
            showFailure(error.getMessage() == null ? "手动地址不可用" : error.getMessage());
        } finally {
            if (manualDiscovery != null) manualDiscovery.close();
        }
    }

    /**
     * Rebuilds every row on each call rather than updating one. The row's tag holds the host so
     * select can highlight the matching row later.
     */
    private void addOrUpdateDevice(TvDevice device) {
        devices.put(device.host, device);
        deviceList.removeAllViews();
        // Right after the put the map holds at least this device, so this hides the empty label.
        empty.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
        for (final TvDevice item : devices.values()) {
            Button row = new Button(requireContext());
            row.setBackgroundResource(R.drawable.tv_install_device);
            row.setBackgroundTintList(null);
            row.setStateListAnimator(null);
            row.setTextColor(getResources().getColor(R.color.tv_install_ink));
            row.setTextSize(14);
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.setPadding(dp(14), dp(8), dp(14), dp(8));
            row.setTypeface(null, Typeface.NORMAL);
            row.setMinHeight(dp(48));
            row.setMinimumHeight(dp(48));
            row.setAllCaps(false);
            row.setTag(item.host);
            row.setSelected(selected != null && selected.host.equals(item.host));
            row.setText(item.displayName + "  " + item.addressHint());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onDiscoveredDeviceClick(item);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(8);
            deviceList.addView(row, params);
        }
        // When the update is for the selected host, the newer object replaces it. If it can now
        // start an install, the scan is closed and the controls are enabled. For example, a device
        // picked while its connect port was still unknown becomes ready once a later report
        // supplies that port.
        if (selected != null && selected.host.equals(device.host)) {
            selected = device;
            manualFields.setVisibility(View.GONE);
            if (device.pairingPort <= 0) pairingCode.setText("");
            if (device.canStartInstall(discovery != null)) {
                closeDiscovery();
                status.setText("已选择电视");
                detail.setText(device.displayName + "  " + device.addressHint());
                detail.setVisibility(View.VISIBLE);
                install.setEnabled(true);
                scan.setEnabled(true);
                manual.setEnabled(true);
                cancel.setEnabled(false);
            }
        }
    }

    /**
     * Devices that advertise a pairing port are refused here, because beginInstall returns early
     * for them. The selected == device check confirms the coordinator accepted the choice before
     * connecting automatically.
     */
    private void onDiscoveredDeviceClick(TvDevice device) {
        if (device.pairingPort > 0) {
            status.setText("当前电视需要配对码，暂无法通过此页面连接");
            detail.setText("请重新扫描并选择可直接连接的电视");
            detail.setVisibility(View.VISIBLE);
            return;
        }
        select(device);
        if (selected == device) connectSelectedWithoutPairing();
    }

    /**
     * Uses the same conditions under which beginInstall would go ahead, plus canStartInstall with
     * the current scan state.
     */
    private void connectSelectedWithoutPairing() {
        if (selected != null && selected.pairingPort <= 0 && selected.canStartInstall(discovery != null)) {
            beginInstall();
        }
    }

    /**
     * If a scan is open and the device still needs more discovery, the scan keeps running so later
     * reports can fill in its details through addOrUpdateDevice. Otherwise the scan is closed
     * before the coordinator is asked. If the coordinator refuses the device, the method returns
     * without changing the selection.
     */
    private void select(TvDevice device) {
        boolean completingDiscovery = discovery != null && device.needsMoreDiscovery();
        if (!completingDiscovery) closeDiscovery();
        if (coordinator == null || !coordinator.selectDevice(device)) return;
        selected = device;
        status.setText("已选择电视");
        detail.setText(completingDiscovery
                ? device.displayName + "  " + device.addressHint() + "，正在继续发现完整的配对和连接信息"
                : device.displayName + "  " + device.addressHint());
        detail.setVisibility(View.VISIBLE);
        for (int i = 0; i < deviceList.getChildCount(); i++) {
            View child = deviceList.getChildAt(i);
            boolean picked = device.host.equals(child.getTag());
            child.setSelected(picked);
        }
        manualFields.setVisibility(View.GONE);
        if (device.pairingPort <= 0) pairingCode.setText("");
        // While discovery continues, scan and manual stay disabled and cancel stays enabled so the
        // user can stop it.
        install.setEnabled(device.canStartInstall(discovery != null));
        if (completingDiscovery) {
            scan.setEnabled(false);
            manual.setEnabled(false);
            cancel.setEnabled(true);
        }
    }

    /**
     * Closes any scan, then returns without feedback when nothing is selected or the selection
     * needs pairing. A rejected pairing code arrives as IllegalArgumentException and its message
     * is shown as the failure detail.
     */
    private void beginInstall() {
        closeDiscovery();
        if (selected == null || selected.pairingPort > 0) return;
        String code;
        try {
            code = coordinator.validatePairingCode(selected, "");
        } catch (IllegalArgumentException error) {
            showFailure(error.getMessage());
            return;
        }
        install.setEnabled(false);
        cancel.setEnabled(true);
        progress.setProgress(0);
        resetProgressSteps();
        // Only when the coordinator accepts the job is the device recorded as the session's
        // target. A refusal re-disables cancel and asks the user to try again.
        if (coordinator.install(selected, code)) {
            installationStarted = true;
            session.setTarget(selected);
        } else {
            cancel.setEnabled(false);
            status.setText("安装任务尚未准备好，请稍后重试");
        }
    }

    /**
     * Maps each coordinator phase onto the whole control layout. status is null before the views
     * are bound and after onDestroyView, so late callbacks are ignored.
     */
    @Override
    public void onStatus(String phase, String title, String text) {
        if (status == null) return;
        status.setText(title);
        boolean selectedLine = selected != null
                && ("DEVICE_SELECTED".equals(phase) || "CONNECTED".equals(phase));
        // For DEVICE_SELECTED and CONNECTED with a selection, the detail line shows the device
        // address instead of the coordinator's text.
        detail.setText(selectedLine ? selected.addressHint() : text);
        detail.setVisibility("DISCOVERING".equals(phase) || "IDLE".equals(phase)
                ? View.GONE : View.VISIBLE);
        if ("DISCOVERING".equals(phase)) status.setText("正在扫描中...");
        // Every phase except IDLE, DEVICE_SELECTED, FAILED, CANCELLED and SUCCEEDED counts as
        // busy. For example, DOWNLOADING shows cancel and disables scan, manual, install and
        // retry.
        boolean busy = !"IDLE".equals(phase) && !"DEVICE_SELECTED".equals(phase)
                && !"FAILED".equals(phase) && !"CANCELLED".equals(phase)
                && !"SUCCEEDED".equals(phase);
        // DEVICE_SELECTED is not busy, but while the scan is still completing the selected device,
        // cancel stays shown so the user can stop that scan.
        boolean completingSelectedDiscovery = "DEVICE_SELECTED".equals(phase)
                && discovery != null && selected != null && selected.needsMoreDiscovery();
        boolean selectedBusy = busy || completingSelectedDiscovery;
        cancel.setEnabled(selectedBusy);
        cancel.setVisibility(selectedBusy ? View.VISIBLE : View.GONE);
        install.setEnabled(!selectedBusy && selected != null && selected.canStartInstall(discovery != null));
        scan.setEnabled(!selectedBusy);
        scan.setAlpha(selectedBusy ? 0.45f : 1f);
        manual.setEnabled(!selectedBusy);
        manualToggle.setEnabled(!selectedBusy);
        manualToggle.setVisibility(selectedBusy ? View.GONE : View.VISIBLE);
        retry.setEnabled(!selectedBusy && selected != null && selected.canStartInstall(discovery != null));
        clearAuth.setEnabled(!selectedBusy);
        clearAuth.setVisibility(selectedBusy ? View.GONE : View.VISIBLE);
        // Retry is shown only after a failure or cancellation, and only when there is a device to
        // retry.
        retry.setVisibility(("FAILED".equals(phase)
                || "CANCELLED".equals(phase)) && selected != null
                ? View.VISIBLE : View.GONE);
        progressCard.setVisibility(View.GONE);
        boolean awaitingApproval = "AWAITING_DEVICE_APPROVAL".equals(phase);
        approveDevice.setVisibility(awaitingApproval ? View.VISIBLE : View.GONE);
        approveDevice.setEnabled(awaitingApproval);
        // Rewritten on every status, which replaces the confirmed-state text set by the approve
        // click handler.
        approveDevice.setText(configurationIssue == null
                ? "确认这是我的电视，继续下载" : "确认这是我的电视，完成检查");
        updateProgressSteps(phase);
        // Terminal phases reset the bar to 0 (failed or cancelled) or set it to 100 (succeeded),
        // then scroll the page back to its top.
        if ("FAILED".equals(phase) || "CANCELLED".equals(phase)) progress.setProgress(0);
        if ("SUCCEEDED".equals(phase)) progress.setProgress(100);
        if ("FAILED".equals(phase) || "CANCELLED".equals(phase)
                || "SUCCEEDED".equals(phase)) {
            revealStatus();
        }
    }

    @Override
    public void onProgress(int percent) {
        // Skips updates that arrive before the bar is bound.
        if (progress != null) progress.setProgress(percent);
    }

    /**
     * Applies the same first-unfinished-step rule as the FAILED branch of updateProgressSteps.
     */
    private void showFailure(String message) {
        status.setText("安装失败");
        detail.setText(message);
        detail.setVisibility(View.VISIBLE);
        revealStatus();
        if (!connectionDone) connectionStep.setText("连接电视：失败");
        else if (!downloadDone) downloadStep.setText("下载并校验：失败");
        else installStep.setText("发送并安装：失败");
    }

    private void showUnavailable(String message) {
        status.setText("暂时无法使用电视功能");
        detail.setText(message);
        detail.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        progressCard.setVisibility(View.GONE);
    }

    /**
     * Posted so the scroll happens after pending layout. The getView check drops it if the view
     * changed first.
     */
    private void revealStatus() {
        final View root = getView();
        if (root == null) return;
        final ScrollView scrollView = root.findViewById(R.id.tv_install_device_scroll);
        scrollView.post(() -> {
            if (getView() == root) scrollView.smoothScrollTo(0, 0);
        });
    }

    /**
     * Moves the generation forward even when no scan is open, so queued callbacks from a
     * just-closed scan are dropped. It does not notify the coordinator; stopPageScan does that.
     */
    private void closeDiscovery() {
        scanGeneration++;
        TvDeviceDiscovery current = discovery;
        if (current != null) current.close();
        discovery = null;
    }

    /**
     * The coordinator receives finishDiscovery only when this page actually had a scan open.
     */
    private void stopPageScan() {
        boolean active = discovery != null;
        closeDiscovery();
        if (active && coordinator != null) coordinator.finishDiscovery();
    }

    /**
     * Hiding works like onPause: detach, stop the scan, collapse the session. Showing again with a
     * view reattaches and may start the automatic scan.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (session == null) return;
        if (hidden) {
            session.detachPage(this);
            stopPageScan();
            session.collapse();
        } else if (getView() != null) {
            session.attachPage(this);
            startInitialScan(getView());
        }
    }

    @Override
    public void onPause() {
        if (session != null) {
            session.detachPage(this);
            stopPageScan();
            session.collapse();
        }
        super.onPause();
    }

    /**
     * Hidden fragments stay detached on resume; onHiddenChanged attaches them when they are shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (session != null && !isHidden() && getView() != null) {
            session.attachPage(this);
            startInitialScan(getView());
        }
    }

    /**
     * Used when the session is unavailable. install also requires a selection, and approve, cancel
     * and retry are turned off either way.
     */
    private void setControlsAvailable(boolean available) {
        scan.setEnabled(available);
        scan.setAlpha(available ? 1f : 0.45f);
        manual.setEnabled(available);
        install.setEnabled(available && selected != null);
        approveDevice.setVisibility(View.GONE);
        approveDevice.setEnabled(false);
        cancel.setEnabled(false);
        retry.setEnabled(false);
        clearAuth.setEnabled(available);
        clearAuth.setVisibility(available ? View.VISIBLE : View.GONE);
        manualToggle.setEnabled(available);
        manualToggle.setVisibility(available ? View.VISIBLE : View.GONE);
        if (!available) manualFields.setVisibility(View.GONE);
    }

    /**
     * Rounds to the nearest pixel. For example, 14 dp at density 2.75 is 38.5, which rounds to 39.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Card width is min(1000 dp, root width minus 32 dp), never below 1. Its minimum height is
     * max(270 dp, root height minus 20 dp). Below a 450 dp width the header becomes two stacked 44
     * dp rows, title on top and help below. At density 1, a 400×800 root gives width 368 (compact)
     * and minimum height 780.
     */
    private void sizePageCard(View root) {
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        View card = root.findViewById(R.id.tv_install_page_card);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) card.getLayoutParams();
        int contentWidth = Math.max(1, root.getWidth() - dp(32));
        int targetWidth = Math.min(dp(1000), contentWidth);
        // Parameters are set only when they differ, so unchanged sizes cause no new layout
        // request.
        if (params.width != targetWidth) {
            params.width = targetWidth;
            card.setLayoutParams(params);
        }
        int minimumHeight = Math.max(dp(270), root.getHeight() - dp(20));
        if (card.getMinimumHeight() != minimumHeight) card.setMinimumHeight(minimumHeight);

        View header = root.findViewById(R.id.tv_install_heading);
        View title = root.findViewById(R.id.tv_install_title);
        View help = root.findViewById(R.id.btn_tv_help);
        boolean compact = targetWidth < dp(450);
        int headerHeight = compact ? dp(88) : dp(44);
        ViewGroup.LayoutParams headerParams = header.getLayoutParams();
        if (headerParams.height != headerHeight) {
            headerParams.height = headerHeight;
            header.setLayoutParams(headerParams);
        }
        FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) title.getLayoutParams();
        FrameLayout.LayoutParams helpParams = (FrameLayout.LayoutParams) help.getLayoutParams();
        int rowHeight = compact
                ? dp(44) : ViewGroup.LayoutParams.MATCH_PARENT;
        int titleGravity = compact
                ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.CENTER;
        int helpGravity = compact
                ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL | Gravity.END;
        if (titleParams.height != rowHeight || titleParams.gravity != titleGravity
                || helpParams.height != rowHeight || helpParams.gravity != helpGravity) {
            titleParams.height = rowHeight;
            titleParams.gravity = titleGravity;
            helpParams.height = rowHeight;
            helpParams.gravity = helpGravity;
            title.setLayoutParams(titleParams);
            help.setLayoutParams(helpParams);
        }
    }

    /**
     * Shows a three-page guide. The page index is kept in a one-element array so the lambdas and
     * the touch listener can change it. render redraws the image, number, texts and buttons for
     * the current page.
     */
    private void showInstallHelp() {
        if (helpDialog != null && helpDialog.isShowing()) return;
        helpDialog = new Dialog(requireContext(), R.style.DialogTransparent);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_tv_install_help, null);
        final int[] images = {R.drawable.sp_tv_ui_help_debug, R.drawable.sp_tv_ui_help_wifi,
                R.drawable.sp_tv_ui_help_search};
        final String[] steps = {"确定设置打开", "连接 Wi-Fi", "不会安装？搜索教程"};
        final String[] messages = {"请在电视设置中打开「无线调试」（部分电视显示为「ADB 调试」）",
                "请确保手机和电视连接同一 Wi-Fi",
                "若不知如何操作，可在豆包/抖音等 App 搜索你的电视品牌＋型号查看相关教程"};
        final int[] page = {0};
        final int[] dotIds = {R.id.tv_help_dot_0, R.id.tv_help_dot_1, R.id.tv_help_dot_2};
        final Runnable render = () -> {
            ((ImageView) dialogView.findViewById(R.id.tv_help_image)).setImageResource(images[page[0]]);
            ((TextView) dialogView.findViewById(R.id.tv_help_number))
                    .setText(String.valueOf(page[0] + 1));
            ((TextView) dialogView.findViewById(R.id.tv_help_step)).setText(steps[page[0]]);
            ((TextView) dialogView.findViewById(R.id.tv_tv_help_message)).setText(messages[page[0]]);
            // Previous is hidden on the first page, and the dismiss button appears only on the
            // last page (index 2).
            dialogView.findViewById(R.id.btn_tv_help_previous).setVisibility(page[0] == 0 ? View.GONE : View.VISIBLE);
            dialogView.findViewById(R.id.btn_tv_help_dismiss).setVisibility(page[0] == 2 ? View.VISIBLE : View.GONE);
            for (int i = 0; i < dotIds.length; i++) {
                View dot = dialogView.findViewById(dotIds[i]);
                ViewGroup.LayoutParams params = dot.getLayoutParams();
                // The active dot is widened to 26 dp; the others stay 8 dp.
                params.width = dp(i == page[0] ? 26 : 8);
                dot.setLayoutParams(params);
                dot.setBackgroundResource(i == page[0]
                        ? R.drawable.bg_tv_help_dot_active : R.drawable.bg_tv_help_dot_inactive);
            }
        };
        render.run();
        dialogView.findViewById(R.id.btn_tv_help_previous).setOnClickListener(button -> {
            // Adding length minus 1 instead of subtracting 1 keeps the result non-negative: from
            // page 0 this gives (0 + 2) % 3 = 2.
            page[0] = (page[0] + images.length - 1) % images.length;
            render.run();
        });
        dialogView.findViewById(R.id.btn_tv_help_next).setOnClickListener(button -> {
            page[0] = (page[0] + 1) % images.length;
            render.run();
        });
        dialogView.findViewById(R.id.btn_tv_help_close).setOnClickListener(button -> helpDialog.dismiss());
        dialogView.findViewById(R.id.btn_tv_help_dismiss).setOnClickListener(button -> helpDialog.dismiss());
        // A tap on the backdrop dismisses the dialog. The panel's empty click listener consumes
        // taps on the panel so they do not reach the backdrop.
        dialogView.setOnClickListener(button -> helpDialog.dismiss());
        View panel = dialogView.findViewById(R.id.tv_help_panel);
        panel.setOnClickListener(button -> { });
        panel.setOnTouchListener(new View.OnTouchListener() {
            private float startX;
            private float startY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning true on ACTION_DOWN is needed to receive the matching ACTION_UP.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = event.getX();
                    startY = event.getY();
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float dx = event.getX() - startX;
                    // A swipe counts when the horizontal distance is at least 40 dp and larger
                    // than the vertical one. A left swipe (dx < 0) goes forward; a right swipe
                    // goes back by adding length minus 1.
                    if (Math.abs(dx) >= dp(40) && Math.abs(dx) > Math.abs(event.getY() - startY)) {
                        int step = dx < 0 ? 1 : images.length - 1;
                        page[0] = (page[0] + step) % images.length;
                        render.run();
                    }
                }
                return true;
            }
        });

        helpDialog.setContentView(dialogView);
        Window window = helpDialog.getWindow();
        // Without a window the dialog is left unshown.
        if (window == null) return;
        // The window is shown non-focusable, with the activity's system UI visibility copied onto
        // its decor, and made focusable only at the end. It therefore picks up the activity's
        // system-bar state before it gains focus.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.getDecorView().setSystemUiVisibility(
                requireActivity().getWindow().getDecorView().getSystemUiVisibility());
        helpDialog.show();

        // Read after show so the activity content has its laid-out size. The dialog window is made
        // transparent, undimmed, and sized to cover that area.
        View content = requireActivity().findViewById(android.R.id.content);
        int width = content.getWidth();
        int height = content.getHeight();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0f);
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.y = 0;
        window.setAttributes(attributes);
        window.setLayout(width, height);
        // Scales the panel, designed at 544×260 dp, to fit inside margins without ever enlarging
        // it. At density 1 and 480×360 content: 448/544 ≈ 0.82 and 344/260 ≈ 1.32, so the scale is
        // about 0.82.
        float scale = Math.min(1f, Math.min((width - dp(32)) / (float) dp(544),
                (height - dp(16)) / (float) dp(260)));
        panel.setScaleX(scale);
        panel.setScaleY(scale);
        // The arrow buttons move by 250 dp times the scale so they stay beside the scaled panel.
        dialogView.findViewById(R.id.btn_tv_help_previous).setTranslationX(-dp(250) * scale);
        dialogView.findViewById(R.id.btn_tv_help_next).setTranslationX(dp(250) * scale);
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Clears both done flags so a new attempt's failure is again attributed from the connection
     * step onward.
     */
    private void resetProgressSteps() {
        connectionDone = false;
        downloadDone = false;
        connectionStep.setText("连接电视：等待");
        downloadStep.setText("下载并校验：等待");
        installStep.setText("发送并安装：等待");
    }

    /**
     * FETCHING_RELEASE marks the connection as done. Any phase from VERIFYING_APK through
     * SUCCEEDED marks the download as done. For example, DOWNLOADING followed by FAILED marks the
     * download step as failed. If FETCHING_RELEASE is never reported, connectionDone stays false
     * and a failure lands on the connection step.
     */
    private void updateProgressSteps(String phase) {
        if ("AUTHORIZING".equals(phase)) connectionStep.setText("连接电视：等待授权");
        if ("CONNECTED".equals(phase)) connectionStep.setText("连接电视：已连接，正在检查");
        if ("AWAITING_DEVICE_APPROVAL".equals(phase)) connectionStep.setText("连接电视：等待确认设备");
        if ("FETCHING_RELEASE".equals(phase)) {
            connectionDone = true;
            connectionStep.setText("连接电视：成功 ✓");
        }
        if ("DOWNLOADING".equals(phase)) downloadStep.setText("下载并校验：进行中");
        if ("VERIFYING_APK".equals(phase) || "SENDING".equals(phase)
                || "INSTALLING".equals(phase) || "AWAITING_TV_CONFIRMATION".equals(phase)
                || "VERIFYING_INSTALL".equals(phase)
                || "SUCCEEDED".equals(phase)) {
            downloadDone = true;
            downloadStep.setText("下载并校验：成功 ✓");
        }
        if ("SENDING".equals(phase) || "INSTALLING".equals(phase)) installStep.setText("发送并安装：进行中");
        if ("AWAITING_TV_CONFIRMATION".equals(phase)) installStep.setText("发送并安装：等待电视确认");
        if ("SUCCEEDED".equals(phase)) {
            connectionDone = true;
            downloadDone = true;
            connectionStep.setText("连接电视：成功 ✓");
            downloadStep.setText("下载并校验：成功 ✓");
            installStep.setText("发送并安装：成功 ✓");
        }
        if ("FAILED".equals(phase)) {
            if (!connectionDone) connectionStep.setText("连接电视：失败");
            else if (!downloadDone) downloadStep.setText("下载并校验：失败");
            else installStep.setText("发送并安装：失败");
        }
        if ("CANCELLED".equals(phase)) {
            if (!connectionDone) connectionStep.setText("连接电视：已取消");
            else if (!downloadDone) downloadStep.setText("下载并校验：已取消");
            else installStep.setText("发送并安装：已取消");
        }
    }

    /**
     * Dismisses the dialog, stops any scan, and detaches before dropping session and coordinator.
     * Nulling status turns any later onStatus call into a no-op.
     */
    @Override
    public void onDestroyView() {
        if (helpDialog != null) helpDialog.dismiss();
        helpDialog = null;
        stopPageScan();
        if (session != null) session.detachPage(this);
        coordinator = null;
        session = null;
        status = detail = availability = null;
        super.onDestroyView();
    }
}
