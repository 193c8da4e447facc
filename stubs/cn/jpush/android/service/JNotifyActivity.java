/* Part of the JPush stand-in (see cn.jpush.android.api.JPushInterface): the SDK's notification activity. */
package cn.jpush.android.service;

import android.app.Activity;

public class JNotifyActivity extends Activity {
}
