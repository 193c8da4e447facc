/*
 * Stand-in for the JPush push SDK (cn.jpush.*), which no registry here serves and whose push servers cannot be
 * had. It keeps the device's registration and alias locally and reports alias results to the app's
 * JPushMessageReceiver as the SDK does; no message ever arrives from a server.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class JPushInterface {

    public static final String ACTION_RECEIVER_MESSAGE = "cn.jpush.android.intent.RECEIVER_MESSAGE";

    private static String sRegistrationId = "";
    private static String sAlias;

    public static synchronized void init(Context context) {
        if (sRegistrationId.isEmpty()) {
            sRegistrationId = UUID.randomUUID().toString().replace("-", "").substring(0, 18);
        }
    }

    public static void setDebugMode(boolean debug) {
    }

    public static synchronized String getRegistrationID(Context context) {
        return sRegistrationId;
    }

    public static synchronized boolean getConnectionState(Context context) {
        return !sRegistrationId.isEmpty();
    }

    public static synchronized String getAlias() {
        return sAlias;
    }

    /** Sets the alias; the result reaches the receiver's onAliasOperatorResult (6016 when not registered). */
    public static void setAlias(Context context, int sequence, String alias) {
        int errorCode;
        synchronized (JPushInterface.class) {
            errorCode = sRegistrationId.isEmpty() ? 6016 : 0;
            if (errorCode == 0) sAlias = alias;
        }
        report(context, sequence, alias, errorCode);
    }

    public static void deleteAlias(Context context, int sequence) {
        String alias;
        synchronized (JPushInterface.class) {
            alias = sAlias;
            sAlias = null;
        }
        report(context, sequence, alias, 0);
    }

    private static void report(Context context, int sequence, String alias, int errorCode) {
        Intent intent = new Intent(ACTION_RECEIVER_MESSAGE).setPackage(context.getPackageName())
                .addCategory(context.getPackageName())
                .putExtra("alias", alias).putExtra("sequence", sequence).putExtra("error_code", errorCode);
        context.sendBroadcast(intent);
    }
}
