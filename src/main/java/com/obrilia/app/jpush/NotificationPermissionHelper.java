/*
 * Defers the Android 13 notification-permission prompt until after login. markPendingAfterLogin
 * stores a flag in SpUtil, and a later tryRequestPending call on an activity consumes that flag
 * and asks the system for POST_NOTIFICATIONS only when it is still needed. The flag is cleared on
 * every path that gets past the activity and flag checks, so each mark leads to at most one
 * prompt.
 */
package com.obrilia.app.jpush;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelbelia.common.utils.L;
import com.pelbelia.common.utils.SpUtil;

/**
 * Android 13+ POST_NOTIFICATIONS 申请：仅在登录成功后申请
 */
public final class NotificationPermissionHelper {

    /**
     * Passed to requestPermissions, so the activity's permission result arrives under 1001.
     */
    public static final int REQUEST_CODE = 1001;

    private static final String PERMISSION_POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    /** 登录成功后是否需要补申请通知权限 */
    private static final String SP_KEY_PENDING = "notification_permission_pending_after_login";

    private NotificationPermissionHelper() {
    }

    /**
     * 登录成功后标记：尚未申请 POST_NOTIFICATIONS
     */
    public static void markPendingAfterLogin() {
        SpUtil.getInstance().setBooleanValue(SP_KEY_PENDING, true);
        L.e("JPush", "[通知权限] 登录成功，已标记稍后申请通知权限");
    }

    /**
     * 若曾在登录成功后标记过，则弹系统通知权限
     */
    public static void tryRequestPending(Activity activity) {
        // A missing or finishing activity cannot host the system dialog; the flag is kept in that
        // case for a later call.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!SpUtil.getInstance().getBooleanValue(SP_KEY_PENDING)) {
            return;
        }
        // Below API 33 there is no runtime grant to request, so the flag is simply dropped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            clearPending();
            return;
        }
        if (isPostNotificationsGranted(activity)) {
            clearPending();
            return;
        }
        // Cleared before asking, so a denial or an exception below does not lead to another prompt
        // on the next call.
        clearPending();
        L.e("JPush", "[通知权限] 登录成功后申请 POST_NOTIFICATIONS");
        try {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{PERMISSION_POST_NOTIFICATIONS},
                    REQUEST_CODE);
        } catch (Exception e) {
            L.e("JPush", "[通知权限] 申请失败: " + e.getMessage());
        }
    }

    private static boolean isPostNotificationsGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(context, PERMISSION_POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.areNotificationsEnabled();
    }

    private static void clearPending() {
        SpUtil.getInstance().setBooleanValue(SP_KEY_PENDING, false);
    }
}
