/* Part of the JPush stand-in (see cn.jpush.android.api.JPushInterface): the SDK's transit activity. */
package cn.android.service;

import android.app.Activity;

public class JTransitActivity extends Activity {
}
