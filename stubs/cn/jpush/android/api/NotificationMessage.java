/* Part of the JPush stand-in (see cn.jpush.android.api.JPushInterface): a notification and its extras JSON. */
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationTitle;
    public String notificationExtras;
}
