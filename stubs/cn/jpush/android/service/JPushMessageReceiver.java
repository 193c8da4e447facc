/*
 * Part of the JPush stand-in (see cn.jpush.android.api.JPushInterface): the receiver base that turns the
 * stand-in's broadcasts into the SDK's callbacks. Only alias results are ever sent.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast becomes an alias result whatever its action, whereas the SDK's receiver
        // also dispatches registrations, messages and notifications to the other callbacks.
        onAliasOperatorResult(context, new JPushMessage(intent.getStringExtra("alias"),
                intent.getIntExtra("sequence", 0), intent.getIntExtra("error_code", 0)));
    }

    public void onAliasOperatorResult(Context context, JPushMessage message) {
    }

    public void onConnected(Context context, boolean connected) {
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onMessage(Context context, CustomMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }
}
