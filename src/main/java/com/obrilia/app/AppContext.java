package com.obrilia.app;

import com.lzy.okgo.OkGo;
import com.obrilia.app.jpush.JiguangSdkGate;
import com.pelbelia.common.CommonAppContext;
import com.pelbelia.common.ReviewModeManager;
import com.pelbelia.common.utils.SpUtil;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jpush.android.api.JPushInterface;

/**
 * 应用入口：初始化网络并开始审核模式检测。推送 SDK 在用户同意隐私协议之前不启动
 * （JiguangPrivacyProvider 在每次启动时先将其关闭）。
 */
public class AppContext extends CommonAppContext {

    private static final String SP_KEY_PRIVACY_ACCEPTED = "privacy_agreement_accepted";

    @Override
    public void onCreate() {
        super.onCreate();
        OkGo.getInstance().init(this);
        ReviewModeManager.getInstance().checkReviewMode();
    }

    public static boolean hasAcceptedPrivacyAgreement() {
        return SpUtil.getInstance().getBooleanValue(SP_KEY_PRIVACY_ACCEPTED);
    }

    /** Opens the push gate and starts the SDKs; safe to call again. */
    public void initJiguangAfterPrivacyAgreed() {
        JCollectionAuth.setAuth(this, true);
        JiguangSdkGate.setPushSdkEnabled(this, true);
        JPushInterface.init(this);
        JVerificationInterface.init(this);
    }

    /** Makes sure push is running before the alias is set; safe to call again. */
    public void initJPushAfterLogin() {
        if (hasAcceptedPrivacyAgreement()) {
            JPushInterface.init(this);
        }
    }
}
