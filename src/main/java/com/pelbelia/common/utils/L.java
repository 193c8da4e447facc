/*
 * Writes error-level log lines under a fixed default tag unless a tag is given; a null message is
 * logged as "null".
 */
package com.pelbelia.common.utils;

import android.util.Log;

/**
 * 日志工具。
 */
public class L {

    private static final String TAG = "log";

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
