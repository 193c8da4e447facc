/*
 * Shows a consultation QR code image in a centered, dimmed dialog with an optional title, subtitle
 * and guide text. The QR URL and the texts come from the fragment arguments set by newInstance,
 * and onActivityCreated applies only the non-empty ones. A close-confirm flag is set through
 * setShowCloseConfirm and read back in onCreate. When it is on, the dialog reports itself as not
 * cancelable and the close button goes through ScreenshotConfirmDialogFragment, whose confirm
 * callback dismisses this dialog.
 */
package com.obrilia.app.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrilia.app.R;
import com.pelbelia.common.dialog.AbsDialogFragment;
import com.pelbelia.common.glide.ImgLoader;

/**
 * 咨询二维码弹窗
 */
public class ConsultQrDialogFragment extends AbsDialogFragment {

    private static final String ARG_QR_URL = "qr_url";
    private static final String ARG_TITLE = "title";
    private static final String ARG_SUBTITLE = "subtitle";
    private static final String ARG_GUIDE = "guide";
    private static final String ARG_CLOSE_CONFIRM = "close_confirm";
    /**
     * The flag defaults to false. While it is true, canCancel returns false and the close button
     * asks for confirmation first.
     */
    private boolean mShowCloseConfirm = false;

    public static ConsultQrDialogFragment newInstance(String qrImageUrl) {
        return newInstance(qrImageUrl, null, null, null);
    }

    public static ConsultQrDialogFragment newInstance(String qrImageUrl, String title, String subtitle, String guide) {
        ConsultQrDialogFragment fragment = new ConsultQrDialogFragment();
        Bundle args = new Bundle();
        // Null values are left out of the arguments. onActivityCreated treats missing and empty
        // strings alike and keeps the layout's own content for them.
        if (qrImageUrl != null) args.putString(ARG_QR_URL, qrImageUrl);
        if (title != null) args.putString(ARG_TITLE, title);
        if (subtitle != null) args.putString(ARG_SUBTITLE, subtitle);
        if (guide != null) args.putString(ARG_GUIDE, guide);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The flag is also kept in the arguments, so a dialog recreated after rotation still asks.
     */
    public void setShowCloseConfirm(boolean showCloseConfirm) {
        // requireArguments throws when the fragment has no arguments, so this call must come after
        // newInstance.
        mShowCloseConfirm = showCloseConfirm;
        requireArguments().putBoolean(ARG_CLOSE_CONFIRM, showCloseConfirm);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getBoolean returns false when the flag was never set.
        mShowCloseConfirm = requireArguments().getBoolean(ARG_CLOSE_CONFIRM);
    }

    @Override
    protected boolean canCancel() {
        // With confirmation on, the dialog reports to the base class that it cannot be canceled,
        // so closing goes through the close button.
        return !mShowCloseConfirm;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_consult_qr;
    }

    @Override
    protected int getDialogStyle() {
        return R.style.DialogTransparent;
    }

    @Override
    protected void setWindowAttributes(Window window) {
        if (window == null) return;
        WindowManager.LayoutParams params = window.getAttributes();
        float density = getResources().getDisplayMetrics().density;
        // Width is the smaller of 455dp and the screen width minus 32dp. For example, at density 3
        // on a 1080px-wide screen this compares 1365px with 1080 - 96 = 984px, giving 984px.
        int maxWidth = Math.round(455f * density);
        int maxScreenWidth = getResources().getDisplayMetrics().widthPixels - Math.round(32f * density);
        params.width = Math.min(maxWidth, maxScreenWidth);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = android.view.Gravity.CENTER;
        window.setAttributes(params);
        // The window dims what lies behind it by 40%.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.4f);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 按背景轮廓裁剪根布局
        if (mRootView != null) {
            mRootView.setClipToOutline(true);
        }
        Bundle args = getArguments();
        String title = args != null ? args.getString(ARG_TITLE) : null;
        TextView tvTitle = findViewById(R.id.tv_title);
        if (tvTitle != null && !TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
        String subtitle = args != null ? args.getString(ARG_SUBTITLE) : null;
        TextView tvSubtitle = findViewById(R.id.tv_subtitle);
        if (tvSubtitle != null && !TextUtils.isEmpty(subtitle)) {
            tvSubtitle.setText(subtitle);
            tvSubtitle.setVisibility(View.VISIBLE);
            // Uniform auto-size lets the subtitle text shrink to fit its view.
            tvSubtitle.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        }
        String guide = args != null ? args.getString(ARG_GUIDE) : null;
        TextView tvGuide = findViewById(R.id.tv_guide);
        if (tvGuide != null && !TextUtils.isEmpty(guide)) {
            tvGuide.setText(guide);
            tvGuide.setVisibility(View.VISIBLE);
        }
        // An empty URL skips loading, and on a load error ImgLoader shows the system gallery icon
        // instead.
        String qrUrl = args != null ? args.getString(ARG_QR_URL, "") : "";
        ImageView ivQr = findViewById(R.id.iv_consult_qr);
        if (ivQr != null && getContext() != null && qrUrl != null && !qrUrl.isEmpty()) {
            ImgLoader.displayWithError(getContext(), qrUrl, ivQr, android.R.drawable.ic_menu_gallery);
        }
        View ivClose = findViewById(R.id.iv_close);
        if (ivClose != null) {
            ivClose.setOnClickListener(v -> {
                // The confirm dialog is shown in the child fragment manager under the tag
                // screenshot_confirm. Only its confirm callback dismisses this dialog, and
                // otherwise this one stays open.
                if (mShowCloseConfirm) {
                    ScreenshotConfirmDialogFragment fragment = ScreenshotConfirmDialogFragment.newInstance();
                    fragment.setOnConfirmListener(new ScreenshotConfirmDialogFragment.OnConfirmListener() {
                        @Override
                        public void onConfirmClose() {
                            dismiss();
                        }
                    });
                    fragment.show(getChildFragmentManager(), "screenshot_confirm");
                } else {
                    dismiss();
                }
            });
        }
    }
}
