/* Part of the JPush stand-in (see cn.jpush.android.api.JPushInterface): the SDK's common service, idle here. */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
