/*
 * Keeps the login session in SpUtil string keys and tracks changes to it. setLoginInfo and
 * clearLoginInfo write both keys, then bump an in-memory revision counter and post a
 * LoginChangeEvent on the default EventBus. isLogin needs both values to be non-empty. The
 * revision lives only in the singleton's memory, so it restarts at 0 with the process while the
 * stored uid and token survive.
 */
package com.pelbelia.common;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.pelbelia.common.event.LoginChangeEvent;
import com.pelbelia.common.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * 全局配置：接口地址与登录状态。登录状态保存在 SpUtil 中，重启后仍在。
 */
public class CommonAppConfig {

    /** 接口地址，由系统属性 obrilia.api.host 设置（见 README）。 */
    public static final String HOST = System.getProperty("obrilia.api.host", "https://api.obrilia.example");

    private static final String KEY_UID = "uid";
    private static final String KEY_TOKEN = "token";

    private static CommonAppConfig sInstance;

    private long mLoginSessionRevision;

    public static synchronized CommonAppConfig getInstance() {
        if (sInstance == null) {
            sInstance = new CommonAppConfig();
        }
        return sInstance;
    }

    public boolean isLogin() {
        // Empty strings count as logged out, which is how clearLoginInfo logs out: it writes ""
        // rather than removing the keys.
        return !TextUtils.isEmpty(getUid()) && !TextUtils.isEmpty(getToken());
    }

    public String getUid() {
        return SpUtil.getInstance().getStringValue(KEY_UID);
    }

    public String getToken() {
        return SpUtil.getInstance().getStringValue(KEY_TOKEN);
    }

    public void setLoginInfo(String uid, String token) {
        SpUtil.getInstance().setStringValue(KEY_UID, uid);
        SpUtil.getInstance().setStringValue(KEY_TOKEN, token);
        sessionChanged();
    }

    public void clearLoginInfo() {
        SpUtil.getInstance().setStringValue(KEY_UID, "");
        SpUtil.getInstance().setStringValue(KEY_TOKEN, "");
        sessionChanged();
    }

    /** Changes on every login and logout, so replies from an older session can be dropped. */
    public synchronized long getLoginSessionRevision() {
        return mLoginSessionRevision;
    }

    private void sessionChanged() {
        synchronized (this) {
            // The increment happens before the post, so subscribers that read the revision already
            // see the new value.
            mLoginSessionRevision++;
        }
        EventBus.getDefault().post(new LoginChangeEvent());
    }

    public String getVersion() {
        CommonAppContext context = CommonAppContext.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package yields an empty version string rather than an exception.
            return "";
        }
    }
}
