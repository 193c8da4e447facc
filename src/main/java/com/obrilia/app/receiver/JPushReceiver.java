/*
 * Receives JPush SDK callbacks. Registration, connection, alias results and notification arrival
 * are only logged. A custom message sends a local refresh broadcast. Opening a notification parses
 * its extras for a notice id and starts MainActivity with that id. ACTION_NOTICE_REFRESH is the
 * only state the class shares with other code.
 */
package com.obrilia.app.receiver;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.obrilia.app.activity.MainActivity;
import com.pelbelia.common.utils.L;

import org.json.JSONObject;

/**
 * 极光推送接收者
 */
public class JPushReceiver extends JPushMessageReceiver {

    /**
     * Action of the bare intent that onMessage sends through LocalBroadcastManager. It carries no
     * extras, and it reaches only receivers registered with that same LocalBroadcastManager.
     */
    public static final String ACTION_NOTICE_REFRESH = "action.notice.refresh";

    /**
     * alias 操作结果（设置/删除的回调）。
     */
    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        int errorCode = jPushMessage.getErrorCode();
        String alias = jPushMessage.getAlias();
        L.e("JPush", "[STEP 4] onAliasOperatorResult: errorCode=" + errorCode
                + ", alias=" + alias + ", sequence=" + jPushMessage.getSequence());
        // Zero is treated as success. Any other code only picks a log reason below; nothing is
        // retried here.
        if (errorCode == 0) {
            L.e("JPush", "[STEP 4] *** alias 设置/删除成功! alias=" + alias + " ***");
        } else {
            String reason;
            // Maps each known failure code to a readable reason. Any other value falls through to
            // the default text.
            switch (errorCode) {
                case 6002:
                    reason = "操作超时，网络不通或极光服务器不可达";
                    break;
                case 6014:
                    reason = "服务器繁忙，稍后重试";
                    break;
                case 6022:
                    reason = "alias 操作正在进行中(重复调用)";
                    break;
                case 6011:
                    reason = "alias 无效(含非法字符或超长)";
                    break;
                case 6012:
                    reason = "alias 操作过于频繁，稍后重试";
                    break;
                case 6016:
                    reason = "设备未注册(RegistrationID为空)";
                    break;
                case 6017:
                    reason = "alias 操作请求过多";
                    break;
                default:
                    reason = "未知错误，请查看极光文档";
                    break;
            }
            L.e("JPush", "[STEP 4] *** alias 操作失败! errorCode=" + errorCode + ", 原因: " + reason + " ***");
        }
    }

    /**
     * SDK 与极光服务器的连接状态变化（true=已连接, false=已断开）。
     */
    @Override
    public void onConnected(Context context, boolean connected) {
        L.e("JPush", "[STEP 3] onConnected: " + connected);
        if (connected) {
            // The registration ID can still be missing at connect time. A null or empty ID is
            // logged as a placeholder rather than an empty string.
            String regId = JPushInterface.getRegistrationID(context);
            L.e("JPush", "[STEP 3] 已连接极光服务器, RegistrationID="
                    + (regId == null || regId.isEmpty() ? "(空)" : regId));
        } else {
            L.e("JPush", "[STEP 3] *** 已断开与极光服务器的连接 ***");
        }
    }

    /**
     * 极光回调注册 ID（RegistrationID）。
     */
    @Override
    public void onRegister(Context context, String regId) {
        L.e("JPush", "[STEP 2] onRegister: RegistrationID=" + regId);
        // A missing ID is only logged as a warning; nothing is retried.
        if (regId == null || regId.isEmpty()) {
            L.e("JPush", "[STEP 2] *** 警告: 注册回调但 RegistrationID 为空! ***");
        }
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        L.e("JPush", "onMessage: " + customMessage.message);
        // The message payload is only logged and is not forwarded. Listeners get a bare signal and
        // must reload their data themselves.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_NOTICE_REFRESH));
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        L.e("JPush", "onNotifyMessageOpened: " + notificationMessage.notificationTitle);
        String noticeId = null;
        // A missing or malformed extras string leaves noticeId null. The activity is still opened
        // below, just without a specific notice.
        try {
            if (notificationMessage.notificationExtras != null) {
                JSONObject obj = new JSONObject(notificationMessage.notificationExtras);
                // optString with a null fallback yields null when the key is absent, which the
                // check further down relies on.
                noticeId = obj.optString("notice_id", null);
            }
        } catch (Exception e) {
            L.e("JPush", "extras parse error: " + e.getMessage());
        }

        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because a receiver context is not an Activity. SINGLE_TOP reuses a
        // MainActivity already on top instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(MainActivity.EXTRA_OPEN_NOTICE, true);
        // EXTRA_OPEN_NOTICE is always set. The id is added only when non-empty, so MainActivity
        // must cope with the flag appearing without an id.
        if (noticeId != null && !noticeId.isEmpty()) {
            intent.putExtra(MainActivity.EXTRA_NOTICE_ID, noticeId);
        }
        context.startActivity(intent);
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        // Arrival is only logged; the refresh broadcast is sent only from onMessage.
        L.e("JPush", "onNotifyMessageArrived: " + notificationMessage.notificationTitle);
    }
}
