/*
 * Base activity whose onCreate styles the status bar, sets the subclass's layout and then calls
 * main(Bundle), which by default forwards to the no-argument main. Subclasses also get a shared
 * click throttle.
 */
package com.pelbelia.common.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity 基类：onCreate 中先 setContentView(getLayoutId())，再调用 main(Bundle)。
 */
public abstract class AbsActivity extends AppCompatActivity {

    private static final long CLICK_INTERVAL = 500;

    protected String mTag = getClass().getSimpleName();
    private long mLastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBar();
        setContentView(getLayoutId());
        main(savedInstanceState);
    }

    protected abstract int getLayoutId();

    /**
     * Subclasses override either overload; overriding this one without calling super means main()
     * never runs.
     */
    protected void main(Bundle savedInstanceState) {
        main();
    }

    protected void main() {
    }

    /** true: white status bar with dark icons; false: black status bar with light icons. */
    protected boolean isStatusBarWhite() {
        return true;
    }

    private void setStatusBar() {
        Window window = getWindow();
        View decor = window.getDecorView();
        if (isStatusBarWhite()) {
            window.setStatusBarColor(Color.WHITE);
            // The light-status-bar flag is OR-ed in, so system UI flags already set are kept.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            window.setStatusBarColor(Color.BLACK);
        }
    }

    /**
     * Rejects a call made within 500 ms of the last accepted one, and a rejected call does not
     * restart the window: calls at 0, 300 and 600 ms return true, false, true.
     */
    protected boolean canClick() {
        long now = System.currentTimeMillis();
        if (now - mLastClickTime < CLICK_INTERVAL) {
            return false;
        }
        mLastClickTime = now;
        return true;
    }
}
