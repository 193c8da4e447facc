/*
 * Draws TV install progress on top of an activity's content view from a session snapshot, either
 * as a small chip or as an expanded panel over a backdrop. The view tree is inflated once per
 * instance. Its buttons call back into the session, which changes its state and calls render
 * again. render adds the tree to the activity's content frame the first time the snapshot should
 * show and removes it when it should not. The session drops the instance when its activity pauses.
 */
package com.obrilia.app.tvinstall;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obrilia.app.R;

final class TvInstallProgressOverlay {
    private final Activity activity;
    private final TvInstallSession session;
    private final FrameLayout root;
    private final ScrollView panel;

    TvInstallProgressOverlay(Activity activity, TvInstallSession session) {
        this.activity = activity;
        this.session = session;
        root = (FrameLayout) LayoutInflater.from(activity).inflate(
                R.layout.view_tv_install_progress_overlay, null, false);
        panel = root.findViewById(R.id.tv_progress_panel);
        root.findViewById(R.id.tv_progress_chip_body).setOnClickListener(
                view -> session.expand()
        );
        // The same chip close button cancels a running install, or clears a failure once the
        // install is no longer active.
        root.findViewById(R.id.tv_progress_chip_close).setOnClickListener(view -> {
            if (session.snapshot().isActive()) {
                session.cancel();
            } else {
                session.dismissFailure();
            }
        });
        root.findViewById(R.id.tv_progress_close).setOnClickListener(
                view -> session.collapse()
        );
        root.findViewById(R.id.tv_progress_collapse).setOnClickListener(
                view -> session.collapse()
        );
        root.findViewById(R.id.tv_progress_cancel).setOnClickListener(
                view -> session.cancel()
        );
        root.findViewById(R.id.tv_progress_confirm).setOnClickListener(
                view -> session.approveDevice()
        );
        root.findViewById(R.id.tv_progress_backdrop).setOnClickListener(
                view -> session.collapse()
        );
        panel.setOnClickListener(view -> {
            // Keep panel clicks from reaching the backdrop.
        });
    }

    void render(TvInstallSession.Snapshot snapshot, boolean expanded,
            boolean stopping) {
        // Hidden states remove the whole tree, so a later visible render adds it back to the host
        // frame.
        if (!snapshot.showsOverlay()) {
            detach();
            return;
        }
        FrameLayout host = activity.findViewById(android.R.id.content);
        if (root.getParent() == null) {
            host.addView(root, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // Keeps the overlay above content views that were added to the frame after it.
        root.bringToFront();
        root.findViewById(R.id.tv_progress_chip)
                .setVisibility(expanded ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.tv_progress_backdrop)
                .setVisibility(expanded ? View.VISIBLE : View.GONE);
        setText(R.id.tv_progress_chip_body, snapshot.title);
        boolean failed = "FAILED".equals(snapshot.phase);
        setText(R.id.tv_progress_heading,
                failed ? "\u7535\u89c6\u5b89\u88c5\u5931\u8d25" : "\u5b89\u88c5\u8fdb\u5ea6");
        setText(R.id.tv_progress_connection, snapshot.connectionStep);
        setText(R.id.tv_progress_download, snapshot.downloadStep);
        setText(R.id.tv_progress_install, snapshot.installStep);
        setText(R.id.tv_progress_message, snapshot.detail);
        root.findViewById(R.id.tv_progress_message).setVisibility(
                snapshot.detail.isEmpty() ? View.GONE : View.VISIBLE);
        // While the phase is awaiting device approval, the step list and the action row give way
        // to the approval section, which holds the device name, the address and the confirm
        // button.
        boolean awaitingApproval = "AWAITING_DEVICE_APPROVAL".equals(snapshot.phase);
        root.findViewById(R.id.tv_progress_steps).setVisibility(
                awaitingApproval ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.tv_progress_approval).setVisibility(
                awaitingApproval ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.tv_progress_actions).setVisibility(
                awaitingApproval ? View.GONE : View.VISIBLE);
        setText(R.id.tv_progress_device_name,
                "设备名称  ·  " + snapshot.deviceName);
        setText(R.id.tv_progress_device_address,
                "电视 IP  ·  " + snapshot.deviceAddress);
        // The detail text also appears as the device detail line in the approval section.
        setText(R.id.tv_progress_device_detail, snapshot.detail);
        ProgressBar progressBar = root.findViewById(R.id.tv_progress_bar);
        progressBar.setProgress(snapshot.progress);
        // The bar is shown only in the DOWNLOADING phase, although its progress value is set on
        // every render.
        root.findViewById(R.id.tv_progress_bar).setVisibility(
                "DOWNLOADING".equals(snapshot.phase) ? View.VISIBLE : View.GONE
        );
        Button cancel = root.findViewById(R.id.tv_progress_cancel);
        // Cancel is hidden after a failure and while a stop is in progress. It is disabled unless
        // the install is active, and it stays disabled once stopping has started.
        cancel.setVisibility(failed || stopping
                ? View.GONE : View.VISIBLE);
        cancel.setEnabled(snapshot.isActive() && !stopping);
        Button confirm = root.findViewById(R.id.tv_progress_confirm);
        confirm.setEnabled(awaitingApproval && !stopping);
        root.findViewById(R.id.tv_progress_chip_close)
                .setContentDescription(snapshot.isActive()
                        ? "\u53d6\u6d88\u7535\u89c6\u5b89\u88c5" : "\u5173\u95ed\u5b89\u88c5\u5931\u8d25\u63d0\u793a");
        sizePanel();
    }

    private void setText(int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    /**
     * Caps the panel at 500 by 360 dp and keeps it 32 dp narrower and 16 dp shorter than the host.
     * With density 2 and a 720x1280 px host, width = min(1000, 656) = 656 px and height = min(720,
     * 1264) = 720 px.
     */
    private void sizePanel() {
        FrameLayout host = activity.findViewById(android.R.id.content);
        int width = host.getWidth();
        int height = host.getHeight();
        // Before the host is laid out its size is 0, so sizing retries on the next posted frame
        // while the overlay is attached. Once detached, it stops retrying.
        if (width <= 0 || height <= 0) {
            if (root.getParent() != null) root.post(this::sizePanel);
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
        params.width = Math.min(dp(500), Math.max(1, width - dp(32)));
        params.height = Math.min(dp(360), Math.max(1, height - dp(16)));
        panel.setLayoutParams(params);
    }

    private int dp(float value) {
        return Math.round(value
                * activity.getResources().getDisplayMetrics().density);
    }

    void detach() {
        if (root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
    }
}
