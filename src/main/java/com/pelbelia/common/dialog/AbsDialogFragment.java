/*
 * Base dialog fragment that builds its own Dialog from the subclass's style, layout, cancel rule
 * and window setup. It reports onStart and onDestroy to an optional LifeCycleListener. mContext is
 * captured in onAttach, which runs before onCreateDialog, so the Dialog constructor gets a
 * non-null context. Subclasses look up views through the generic findViewById on mRootView and
 * throttle taps with canClick.
 */
package com.pelbelia.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * DialogFragment 基类：布局 getLayoutId() 填充为 mRootView，主题为 getDialogStyle()。
 */
public abstract class AbsDialogFragment extends DialogFragment {

    private static final long CLICK_INTERVAL = 500;

    protected Context mContext;
    protected View mRootView;
    private LifeCycleListener mLifeCycleListener;
    private long mLastClickTime;

    public interface LifeCycleListener {
        void onDialogFragmentShow(AbsDialogFragment fragment);

        void onDialogFragmentHide(AbsDialogFragment fragment);
    }

    protected abstract int getLayoutId();

    protected abstract int getDialogStyle();

    protected abstract boolean canCancel();

    protected abstract void setWindowAttributes(Window window);

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(mContext, getDialogStyle());
        // Inflated with the dialog's themed context, so the style from getDialogStyle applies to
        // the views; with a null parent, the root view's own layout params are not applied.
        mRootView = LayoutInflater.from(dialog.getContext()).inflate(getLayoutId(), null);
        dialog.setContentView(mRootView);
        boolean cancel = canCancel();
        // One flag drives both back-key cancelling, through the fragment, and outside-touch
        // cancelling, through the dialog.
        setCancelable(cancel);
        dialog.setCanceledOnTouchOutside(cancel);
        // Called after setContentView, so subclasses adjust a window that already holds its
        // content.
        setWindowAttributes(dialog.getWindow());
        return dialog;
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findViewById(int id) {
        // Returns null before onCreateDialog has run; the cast is unchecked, so asking for the
        // wrong view type fails at the caller's assignment.
        return mRootView == null ? null : (T) mRootView.findViewById(id);
    }

    /**
     * Same 500 ms throttle as in AbsActivity, counted separately for each fragment instance.
     */
    protected boolean canClick() {
        long now = System.currentTimeMillis();
        if (now - mLastClickTime < CLICK_INTERVAL) {
            return false;
        }
        mLastClickTime = now;
        return true;
    }

    public void setLifeCycleListener(LifeCycleListener listener) {
        mLifeCycleListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart can run more than once, for example when the app returns from the background, so
        // show may be reported several times before one hide.
        if (mLifeCycleListener != null) {
            mLifeCycleListener.onDialogFragmentShow(this);
        }
    }

    /** Fires once the fragment is no longer added to its manager. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLifeCycleListener != null) {
            mLifeCycleListener.onDialogFragmentHide(this);
        }
    }
}
