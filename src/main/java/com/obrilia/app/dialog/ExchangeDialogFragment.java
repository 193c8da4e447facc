/*
 * Shows a fixed-size centered dialog where the user types a redeem code and submits it to the
 * server with CommonHttpUtil.redeem. Confirm trims the input, rejects an empty code with a toast,
 * and on success dismisses the dialog and then runs the optional callback. While the code field
 * has focus the layout switches to a compact form: setCompact shrinks the root view and the window
 * together and tightens the margins, then restores them when focus leaves.
 */
package com.obrilia.app.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.obrilia.app.R;
import com.pelbelia.common.dialog.AbsDialogFragment;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;

public class ExchangeDialogFragment extends AbsDialogFragment {

    /**
     * Runs after a successful redeem, following dismiss; when null, success only shows a toast and
     * closes the dialog.
     */
    private Runnable mOnRedeemSuccessListener;

    /**
     * Tracks whether the compact layout is applied, so repeated focus events carrying the same
     * value do nothing.
     */
    private boolean mCompact;

    public void setOnRedeemSuccessListener(Runnable listener) {
        mOnRedeemSuccessListener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_exchange;
    }

    @Override
    protected int getDialogStyle() {
        return R.style.DialogTransparent;
    }

    @Override
    protected boolean canCancel() {
        return true;
    }

    @Override
    protected void setWindowAttributes(Window window) {
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        float density = getResources().getDisplayMetrics().density;
        // Sizes are in dp. At density 3.0, 340dp is 1020px and 238dp is 714px, and the width is
        // capped at the screen width minus 16dp per side, so a 1080px screen gives min(1020, 1080
        // - 96) = 984px.
        final int width = Math.round(340f * density);
        final int height = Math.round(238f * density);
        params.width = Math.min(width, getResources().getDisplayMetrics().widthPixels - Math.round(32f * density));
        params.height = height;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.4f);
        // The keyboard stays hidden when the dialog opens; focus on the field then drives the
        // compact layout.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mRootView != null) {
            mRootView.setClipToOutline(true);
        }

        final EditText etCode = findViewById(R.id.et_code);
        // Starts without focus so the dialog opens in its full, non-compact layout.
        etCode.clearFocus();

        etCode.setOnFocusChangeListener((v, hasFocus) -> setCompact(hasFocus));

        findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.btn_close).setOnClickListener(v -> dismiss());

        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click goes on only when the base class's canClick() allows it.
                if (!canClick()) {
                    return;
                }
                String code = etCode.getText().toString().trim();
                if (code.isEmpty()) {
                    Toast.makeText(mContext, "请输入兑换码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // On error the server's message is shown and the dialog stays open, so the user
                // can correct the code and retry.
                CommonHttpUtil.redeem(code, new ApiCallback() {
                    @Override
                    public void onSuccess(int code, String msg, String info) {
                        Toast.makeText(mContext, "兑换成功", Toast.LENGTH_SHORT).show();
                        // Dismiss comes before the callback, so the listener runs while the dialog
                        // is already closing.
                        dismiss();
                        if (mOnRedeemSuccessListener != null) {
                            mOnRedeemSuccessListener.run();
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    // Shrinks the dialog layout while the code input has focus.
    private void setCompact(boolean compact) {
        if (compact == mCompact) {
            return;
        }
        mCompact = compact;
        if (mRootView == null) {
            return;
        }
        float dp = getResources().getDisplayMetrics().density;

        ViewGroup.LayoutParams rootParams = mRootView.getLayoutParams();
        if (rootParams == null) {
            return;
        }
        // Full height is 238dp and compact height is 174dp; at density 2.0 that is 476px versus
        // 348px.
        rootParams.height = Math.round((compact ? 174f : 238f) * dp);
        mRootView.setLayoutParams(rootParams);

        // setWindowAttributes gave the window a fixed pixel height, so the window must be resized
        // as well, or it would keep its old height around the smaller root.
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.height = rootParams.height;
            window.setAttributes(lp);
        }

        final EditText etCode = findViewById(R.id.et_code);
        FrameLayout.LayoutParams etParams = (FrameLayout.LayoutParams) etCode.getLayoutParams();
        // The cast assumes the field sits in a FrameLayout. Compact mode moves the field up from
        // 67dp to 45dp and hides the tips text below.
        etParams.topMargin = Math.round((compact ? 45f : 67f) * dp);
        etCode.setLayoutParams(etParams);

        View tvExchangeTips = findViewById(R.id.tv_exchange_tips);
        tvExchangeTips.setVisibility(compact ? View.GONE : View.VISIBLE);

        for (int id : new int[]{R.id.btn_cancel, R.id.btn_confirm}) {
            View btn = findViewById(id);
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) btn.getLayoutParams();
            // Cancel and confirm share one bottom margin: 10dp when compact, 18dp otherwise.
            p.bottomMargin = Math.round((compact ? 10f : 18f) * dp);
            btn.setLayoutParams(p);
        }
    }
}
