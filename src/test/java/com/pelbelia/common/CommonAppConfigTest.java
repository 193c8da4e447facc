package com.pelbelia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonAppConfigTest {

    private int events;

    @Before
    public void register() {
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onSessionChanged(CommonAppConfig.LoginSessionChangedEvent event) {
        events++;
    }

    @Test
    public void loginAndLogoutChangeTheSessionAndAreKept() {
        CommonAppConfig config = CommonAppConfig.getInstance();
        assertFalse(config.isLogin());
        long before = config.getLoginSessionRevision();

        config.setLoginInfo("12", "tok-12");
        assertTrue(config.isLogin());
        assertEquals("12", config.getUid());
        assertEquals("tok-12", config.getToken());
        long loggedIn = config.getLoginSessionRevision();
        assertNotEquals(before, loggedIn);
        assertEquals(1, events);
        // Kept in the app's preferences, so a restarted process is still logged in.
        assertEquals("tok-12", CommonAppContext.getInstance()
                .getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).getString("token", null));

        config.clearLoginInfo();
        assertFalse(config.isLogin());
        assertNotEquals(loggedIn, config.getLoginSessionRevision());
        assertEquals(2, events);
    }
}
