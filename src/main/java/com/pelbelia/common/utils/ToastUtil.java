/*
 * Shows short toasts through the application context, so any caller can use it without an
 * activity. A null text shows as an empty toast, and the resource form resolves its string before
 * showing it.
 */
package com.pelbelia.common.utils;

import android.widget.Toast;

import com.pelbelia.common.CommonAppContext;

/**
 * Toast 工具，使用 Application Context。
 */
public class ToastUtil {

    public static void show(String text) {
        Toast.makeText(CommonAppContext.getInstance(), text == null ? "" : text, Toast.LENGTH_SHORT).show();
    }

    public static void show(int resId) {
        show(CommonAppContext.getInstance().getString(resId));
    }
}
