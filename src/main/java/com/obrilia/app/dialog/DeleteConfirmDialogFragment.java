/*
 * Asks the user to confirm a deletion in a centered dialog sized to its content. newInstance
 * stores the message and the confirm-button text in the arguments, and onActivityCreated writes
 * the non-null ones into the layout. The caller registers an OnConfirmListener. The confirm button
 * calls it if it is set and then dismisses the dialog, while the cancel button only dismisses.
 */
package com.obrilia.app.dialog;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obrilia.app.R;
import com.pelbelia.common.dialog.AbsDialogFragment;

/**
 * 删除确认对话框
 */
public class DeleteConfirmDialogFragment extends AbsDialogFragment {

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_CONFIRM_TEXT = "confirmText";

    public interface OnConfirmListener {
        void onConfirmDelete();
    }

    /**
     * The listener is held only in this field and not in the arguments; when it is null,
     * confirming just dismisses the dialog.
     */
    private OnConfirmListener mListener;

    public static DeleteConfirmDialogFragment newInstance(String message, String confirmText) {
        DeleteConfirmDialogFragment fragment = new DeleteConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_CONFIRM_TEXT, confirmText);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.mListener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_delete_confirm;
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
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = android.view.Gravity.CENTER;
        window.setAttributes(params);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        Bundle args = getArguments();
        if (args != null) {
            String message = args.getString(ARG_MESSAGE);
            String confirmText = args.getString(ARG_CONFIRM_TEXT);
            
            // A null value keeps the layout's default text for that view.
            if (message != null) {
                ((TextView) findViewById(R.id.tv_message)).setText(message);
            }
            if (confirmText != null) {
                ((TextView) findViewById(R.id.btn_confirm_delete)).setText(confirmText);
            }
        }
        
        View btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> dismiss());
        
        View btnConfirmDelete = findViewById(R.id.btn_confirm_delete);
        btnConfirmDelete.setOnClickListener(v -> {
            if (mListener != null) {
                // The listener runs before dismiss, so it is called while the dialog is still
                // showing.
                mListener.onConfirmDelete();
            }
            dismiss();
        });
    }
}
