/* Part of the JPush stand-in (see cn.jpush.android.api.JPushInterface): a custom (in-app) message. */
package cn.jpush.android.api;

public class CustomMessage {
    public String message;
}
