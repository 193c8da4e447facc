/*
 * Turns three JPush components on or off in this app's package through PackageManager. It also
 * tells whether a given activity is one of the two JPush activities by comparing its runtime class
 * name against the same constants.
 */
package com.obrilia.app.jpush;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 极光推送组件开关：启用或禁用 Activity / Provider 等组件。
 */
public final class JiguangSdkGate {

    private static final String NOTIFY_ACTIVITY = "cn.jpush.android.service.JNotifyActivity";
    private static final String TRANSIT_ACTIVITY = "cn.android.service.JTransitActivity";
    private static final String DATA_PROVIDER = "cn.jpush.android.service.DataProvider";

    private JiguangSdkGate() {
    }

    /**
     * Applies the same state to both activities and the provider, one component at a time.
     */
    public static void setPushSdkEnabled(Context context, boolean enabled) {
        setComponentEnabled(context, NOTIFY_ACTIVITY, enabled);
        setComponentEnabled(context, TRANSIT_ACTIVITY, enabled);
        setComponentEnabled(context, DATA_PROVIDER, enabled);
    }

    /**
     * A null activity counts as not being a JPush UI activity.
     */
    public static boolean isJpushPermissionUiActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        String className = activity.getClass().getName();
        return NOTIFY_ACTIVITY.equals(className) || TRANSIT_ACTIVITY.equals(className);
    }

    private static void setComponentEnabled(Context context, String className, boolean enabled) {
        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(context.getPackageName(), className);
        // DONT_KILL_APP keeps the running process alive while the state changes, and the new state
        // persists across restarts.
        pm.setComponentEnabledSetting(cn,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
