/*
 * Checks that push stays off until the privacy flag is stored. With JiguangPrivacyProvider set up
 * and no flag, a push component is disabled and a post-login init leaves no registration ID. After
 * the flag is written straight into the preferences file, initJiguangAfterPrivacyAgreed must
 * enable the SDK components and register.
 */
package com.obrilia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.obrilia.app.provider.JiguangPrivacyProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {

    /**
     * Looks up this package's enabled state for a component given by class name, since the SDK
     * classes are referenced only as strings.
     */
    private static int state(AppContext app, String component) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, component));
    }

    @Test
    public void pushStaysOffUntilThePrivacyAgreementIsAccepted() {
        AppContext app = (AppContext) RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(JiguangPrivacyProvider.class);
        assertFalse(AppContext.hasAcceptedPrivacyAgreement());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                state(app, "cn.jpush.android.service.JNotifyActivity"));

        // Called before consent, this must not register, so the registration ID stays empty.
        app.initJPushAfterLogin();
        assertTrue(JPushInterface.getRegistrationID(app).isEmpty());

        // Same file name as SpUtil's SP_NAME and the same key; commit writes synchronously, so the
        // next read sees the flag.
        app.getSharedPreferences("SharedPreferences", 0).edit()
                .putBoolean("privacy_agreement_accepted", true).commit();
        assertTrue(AppContext.hasAcceptedPrivacyAgreement());
        app.initJiguangAfterPrivacyAgreed();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                state(app, "cn.jpush.android.service.DataProvider"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                state(app, "cn.android.service.JTransitActivity"));
        assertFalse(JPushInterface.getRegistrationID(app).isEmpty());
    }
}
