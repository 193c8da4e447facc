/*
 * Stand-in for the JVerification one-click (carrier) sign-in SDK, a sign-in service that cannot be had here.
 * Carrier sign-in is unavailable (6004) unless a test's own call gives it a phone number; then loginAuth hands
 * back the login token "carrier:<number>", which the API stand-in accepts for that number.
 */
package cn.jiguang.verifysdk.api;

import android.app.Activity;
import android.content.Context;

public class JVerificationInterface {

    private static volatile boolean sInitSuccess;
    private static volatile String sTestNumber;

    public static void init(Context context) {
        sInitSuccess = true;
    }

    public static boolean isInitSuccess() {
        return sInitSuccess;
    }

    /** Test hook: the number the carrier would report for this device, or null for none. */
    public static void setTestNumber(String mobile) {
        sTestNumber = mobile;
    }

    public static boolean checkVerifyEnable(Context context) {
        return sTestNumber != null;
    }

    public static void preLogin(Context context, int timeoutMs, PreLoginListener listener) {
        if (sTestNumber != null) {
            listener.onResult(7000, "preLogin success", null);
        } else {
            listener.onResult(7001, "carrier sign-in unavailable", null);
        }
    }

    /**
     * Shows no authorisation page and calls the listener at once on the caller's thread, whereas
     * the SDK opens its page and reports only after the user acts.
     */
    public static void loginAuth(Activity activity, LoginSettings settings, VerifyListener listener) {
        String number = sTestNumber;
        if (!sInitSuccess || number == null) {
            listener.onResult(6004, "carrier sign-in unavailable", null, null);
        } else {
            listener.onResult(6000, "carrier:" + number, "CM", null);
        }
    }
}
