/*
 * Helpers for tests of the settings area. They open SettingsActivity, pick side-menu entries by
 * label and return the fragment each one shows, click with a real pause before each tap, log in
 * against the stub server, switch review mode and wait for it to take effect, and read toasts from
 * the shadow. Every step that posts work runs the main looper afterwards, so callers see the
 * settled state.
 */
package com.obrilia.app.testutil;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obrilia.app.R;
import com.obrilia.app.activity.SettingsActivity;
import com.pelbelia.common.CommonAppConfig;
import com.pelbelia.common.ReviewModeManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.api.ApiStubServer;

/** Drives the settings hub and its pages in tests of the account area. */
public final class AccountScreens {

    private AccountScreens() {
    }

    public static void idle() {
        // Runs only the tasks already due; the looper clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks after the click throttles (500 ms) have passed, then runs what the click posted. */
    public static void click(View view) {
        try {
            // A real Thread.sleep, not a looper idle; the 50 ms beyond the throttle leaves a
            // margin.
            Thread.sleep(550);
        } catch (InterruptedException e) {
            // An interrupted wait fails the test instead of clicking early.
            throw new AssertionError(e);
        }
        view.performClick();
        idle();
    }

    public static String[] loginAs(ApiStubServer server, String mobile) {
        // Returns the server's login pair so callers can use it after storing it as the app's
        // login info.
        String[] m = server.login(mobile);
        CommonAppConfig.getInstance().setLoginInfo(m[0], m[1]);
        return m;
    }

    /** Review mode as the app learns it: asks the server again and waits for the answer. */
    public static void setReviewMode(ApiStubServer server, boolean review) {
        server.setReviewMode(review);
        // The check is asynchronous; waitUntil runs the looper until the flag matches, so the new
        // mode is in place when this returns.
        ReviewModeManager.getInstance().checkReviewMode();
        TestSupport.waitUntil(() -> ReviewModeManager.getInstance().isReviewMode() == review);
    }

    public static SettingsActivity openSettings(Intent intent) {
        // A null intent opens the settings hub with no extras.
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        }
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Runs what the activity posted while it started, such as fragment transactions.
        idle();
        return activity;
    }

    /** Taps the side-menu entry with this label and returns the fragment it shows. */
    public static Fragment selectMenu(SettingsActivity activity, String label) {
        ViewGroup menu = activity.findViewById(R.id.ll_settings_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            // contentEquals compares the label with the CharSequence returned by getText without
            // converting it; entries are checked from the top, so the first match wins.
            if (label.contentEquals(((TextView) item.findViewById(R.id.tv_menu_label)).getText())) {
                click(item);
                // After the click, the first fragment that is added and not hidden is taken as the
                // page shown.
                for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                    if (f.isAdded() && !f.isHidden()) {
                        return f;
                    }
                }
            }
        }
        // Reached when no label matches, or when a matching entry leaves no visible fragment.
        throw new AssertionError("no menu entry " + label);
    }

    public static <T extends View> T view(Fragment fragment, int id) {
        // T comes from the caller's target type; a wrong type fails with ClassCastException at the
        // call site, and a missing id fails the assertion.
        T v = fragment.requireView().findViewById(id);
        assertNotNull(v);
        return v;
    }

    public static boolean visible(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static boolean toastShown(String text) {
        // Unlike toast(), this checks every toast shown so far, not just the latest.
        return ShadowToast.showedToast(text);
    }
}
