/*
 * Asks the user to confirm a close action, with a cancel button that only dismisses and a confirm
 * button that dismisses and then notifies an optional OnConfirmListener. The listener has to be
 * set through setOnConfirmListener before the confirm tap; with none set, confirm only closes the
 * dialog. The window wraps its content and is centered.
 */
package com.obrilia.app.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obrilia.app.R;
import com.pelbelia.common.dialog.AbsDialogFragment;

/**
 * 截屏关闭确认弹窗
 */
public class ScreenshotConfirmDialogFragment extends AbsDialogFragment {

    /**
     * Optional; stays null unless setOnConfirmListener is called.
     */
    private OnConfirmListener mListener;

    public interface OnConfirmListener {
        void onConfirmClose();
    }

    public static ScreenshotConfirmDialogFragment newInstance() {
        return new ScreenshotConfirmDialogFragment();
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        mListener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_screenshot_confirm;
    }

    @Override
    protected boolean canCancel() {
        return true;
    }

    @Override
    protected int getDialogStyle() {
        return R.style.DialogTransparent;
    }

    @Override
    protected void setWindowAttributes(Window window) {
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.btn_confirm_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, so the listener sees it
                // already closing.
                dismiss();
                if (mListener != null) {
                    mListener.onConfirmClose();
                }
            }
        });
    }
}
