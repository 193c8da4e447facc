/*
 * Lets a tap through at most once per 500 ms across the whole app; a rejected tap does not move
 * the window, and only accepted taps reset it.
 */
package com.pelbelia.common.utils;

/**
 * 全局防连点。
 */
public class ClickUtil {

    private static final long CLICK_INTERVAL = 500;
    private static long sLastClickTime;

    public static synchronized boolean canClick() {
        long now = System.currentTimeMillis();
        if (now - sLastClickTime < CLICK_INTERVAL) {
            return false;
        }
        sLastClickTime = now;
        return true;
    }
}
