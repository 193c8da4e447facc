/*
 * Stand-in for the JPush push SDK (cn.jpush.*), which no registry here serves and whose push servers cannot be
 * had. It keeps the device's registration id and alias in the app's preferences and reports alias results to
 * the app's JPushMessageReceiver as the SDK does; no message ever arrives from a server.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {

    public static final String ACTION_RECEIVER_MESSAGE = "cn.jpush.android.intent.RECEIVER_MESSAGE";

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences("jpush_standin", Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        if (getRegistrationID(context).isEmpty()) {
            // The id is made locally from a random UUID, whereas the SDK receives its id from the
            // push server when it registers.
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 18);
            store(context).edit().putString("registration_id", id).commit();
        }
    }

    public static String getRegistrationID(Context context) {
        return store(context).getString("registration_id", "");
    }

    /**
     * True whenever an id is stored, unlike the SDK, which reports its live connection to the push
     * server.
     */
    public static boolean getConnectionState(Context context) {
        return !getRegistrationID(context).isEmpty();
    }

    /** Sets the alias; the result reaches the receiver's onAliasOperatorResult (6016 when not registered). */
    public static void setAlias(Context context, int sequence, String alias) {
        int errorCode = getRegistrationID(context).isEmpty() ? 6016 : 0;
        if (errorCode == 0) store(context).edit().putString("alias", alias).commit();
        report(context, sequence, alias, errorCode);
    }

    public static void deleteAlias(Context context, int sequence) {
        String alias = store(context).getString("alias", null);
        store(context).edit().remove("alias").commit();
        report(context, sequence, alias, 0);
    }

    private static void report(Context context, int sequence, String alias, int errorCode) {
        Intent intent = new Intent(ACTION_RECEIVER_MESSAGE).setPackage(context.getPackageName())
                .addCategory(context.getPackageName())
                .putExtra("alias", alias).putExtra("sequence", sequence).putExtra("error_code", errorCode);
        context.sendBroadcast(intent);
    }
}
