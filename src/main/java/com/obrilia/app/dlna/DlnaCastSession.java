/*
 * Keeps, through synchronized static flags, at most one cast connecting or active at a time.
 * Callers reserve the slot with tryBeginConnect, then report onCastActive or onConnectFailed, and
 * release it with endCast.
 */
package com.obrilia.app.dlna;

/**
 * 全局单例会话锁：保证同一时刻最多只有一台 TV 推流。
 */
public final class DlnaCastSession {

    private static boolean sConnecting = false;
    private static boolean sActive = false;
    private static String sActiveDeviceUdn = null;

    private DlnaCastSession() {}

    /** 获取连接锁；已在连接/推流时返回 false */
    public static synchronized boolean tryBeginConnect() {
        if (sActive || sConnecting) return false;
        sConnecting = true;
        return true;
    }

    public static synchronized void onConnectFailed() {
        // A late failure report changes nothing once a cast is active, so it cannot free a slot
        // that is still in use.
        if (!sActive) sConnecting = false;
    }

    public static synchronized void onCastActive(String deviceUdn) {
        sConnecting = false;
        sActive = true;
        sActiveDeviceUdn = deviceUdn;
    }

    public static synchronized void endCast() {
        sConnecting = false;
        sActive = false;
        sActiveDeviceUdn = null;
    }

    public static synchronized boolean isCastActive() { return sActive; }

    public static synchronized boolean isBusy() { return sActive || sConnecting; }

    public static synchronized String getActiveDeviceUdn() { return sActiveDeviceUdn; }
}
