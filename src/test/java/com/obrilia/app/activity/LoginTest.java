/*
 * Walks the account screens against ApiStubServer: SMS-code login through LoginActivity and
 * VerifyCodeActivity, one-click login and its fallback in SettingsActivity, logout, account
 * cancellation in review mode, and a session that expires on the server. Results are read from
 * CommonAppConfig and from the push broadcasts the app has sent. setUp stores the privacy flag so
 * that push starts, and tearDown undoes the verification test number and the review mode that
 * tests change. Every test uses its own phone number because the server lives for the whole class.
 */
package com.obrilia.app.activity;

import static com.obrilia.app.testutil.AccountScreens.click;
import static com.obrilia.app.testutil.AccountScreens.idle;
import static com.obrilia.app.testutil.AccountScreens.loginAs;
import static com.obrilia.app.testutil.AccountScreens.openSettings;
import static com.obrilia.app.testutil.AccountScreens.setReviewMode;
import static com.obrilia.app.testutil.AccountScreens.toastShown;
import static com.obrilia.app.testutil.AccountScreens.visible;
import static com.obrilia.app.testutil.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obrilia.app.R;
import com.pelbelia.common.CommonAppConfig;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;
import com.pelbelia.common.utils.SpUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jpush.android.api.JPushInterface;
import stub.api.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static ApiStubServer server;
    private Application app;

    @BeforeClass
    public static void startServer() {
        server = ApiStubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Push starts only after the privacy agreement; with it, a login sets the push alias.
        SpUtil.getInstance().setBooleanValue("privacy_agreement_accepted", true);
    }

    @After
    public void tearDown() {
        JVerificationInterface.setTestNumber(null);
        setReviewMode(server, false);
    }

    /** The last alias result the push SDK sent to the app's receiver (JPushReceiver): "sequence error alias". */
    private String aliasResult() {
        // Scans every broadcast sent so far and keeps the last one with the receiver-message
        // action; a missing sequence or error extra reads as 0 or -1.
        Intent last = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (JPushInterface.ACTION_RECEIVER_MESSAGE.equals(sent.getAction())) last = sent;
        }
        return last == null ? null : last.getIntExtra("sequence", 0) + " " + last.getIntExtra("error_code", -1)
                + " " + last.getStringExtra("alias");
    }

    /** Enters the phone number in LoginActivity and returns the VerifyCodeActivity it starts. */
    private ActivityController<VerifyCodeActivity> requestCode(ActivityController<LoginActivity> login, String phone) {
        ((EditText) login.get().findViewById(R.id.et_phone)).setText(phone);
        click(login.get().findViewById(R.id.btn_get_code));
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled for.
        waitUntil(() -> (next[0] = shadowOf(login.get()).getNextStartedActivity()) != null);
        assertEquals(VerifyCodeActivity.class.getName(), next[0].getComponent().getClassName());
        // Moves the phone page to stopped, as when it is covered, so that a later
        // restart().resume() works as a return to it.
        login.pause().stop();
        return Robolectric.buildActivity(VerifyCodeActivity.class, next[0]).setup();
    }

    private void typeAndLogin(VerifyCodeActivity verify, String code) {
        ((EditText) verify.findViewById(R.id.et_code_input)).setText(code);
        // For a six-character code, substring(5) is its last character, which box tv_code_5 must
        // show.
        assertEquals(code.substring(5), ((TextView) verify.findViewById(R.id.tv_code_5)).getText().toString());
        click(verify.findViewById(R.id.btn_login));
        waitUntil(verify::isFinishing);
    }

    @Test
    public void smsCodeLoginLogsInSetsAliasAndClosesBothPages() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ActivityController<VerifyCodeActivity> verify = requestCode(login, "13800000011");
        assertEquals("已发送至13800000011，", ((TextView) verify.get().findViewById(R.id.tv_send_hint)).getText().toString());

        // The code is taken from the server's record of what it sent to this number.
        typeAndLogin(verify.get(), server.lastSmsCode("13800000011"));

        assertTrue(CommonAppConfig.getInstance().isLogin());
        assertEquals(server.login("13800000011")[0], CommonAppConfig.getInstance().getUid());
        // Sequence 1 with error 0 means the login set the alias to the new member id.
        assertEquals("1 0 " + CommonAppConfig.getInstance().getUid(), aliasResult());
        // Back on the phone page, which closes now that a login exists.
        login.restart().resume();
        assertTrue(login.get().isFinishing());
    }

    @Test
    public void aPastedCodeWithASpaceFillsTheBoxesAndLogsIn() {
        ActivityController<VerifyCodeActivity> verify =
                requestCode(Robolectric.buildActivity(LoginActivity.class).setup(), "13800000018");
        String code = server.lastSmsCode("13800000018");
        EditText input = verify.get().findViewById(R.id.et_code_input);
        // The code is pasted with a space after the third digit; the boxes must still fill, which
        // the check on the last box confirms.
        input.setText(code.substring(0, 3) + " " + code.substring(3));
        assertEquals(code.substring(5), ((TextView) verify.get().findViewById(R.id.tv_code_5)).getText().toString());
        click(verify.get().findViewById(R.id.btn_login));
        waitUntil(() -> CommonAppConfig.getInstance().isLogin());
    }

    @Test
    public void resendAfterCountdownSendsANewCodeThatLogsIn() {
        ActivityController<VerifyCodeActivity> verify =
                requestCode(Robolectric.buildActivity(LoginActivity.class).setup(), "13800000012");
        TextView resend = verify.get().findViewById(R.id.tv_resend);
        String first = server.lastSmsCode("13800000012");
        click(resend);
        // A tap during the countdown sends nothing, so the server still holds the first code.
        assertEquals(first, server.lastSmsCode("13800000012"));

        // 61 s of looper time runs past the countdown, so the plain resend label comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新发送", resend.getText().toString());
        click(resend);
        // The countdown starts again once the new code's key is back.
        waitUntil(() -> resend.getText().toString().startsWith("重新发送("));
        assertNotEquals(first, server.lastSmsCode("13800000012"));

        typeAndLogin(verify.get(), server.lastSmsCode("13800000012"));
        assertTrue(CommonAppConfig.getInstance().isLogin());
    }

    @Test
    public void codeFromIncomingSmsIsOfferedAndFilledIn() {
        // Granted before the pages open, so the verify page can listen for SMS broadcasts.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        ActivityController<VerifyCodeActivity> verify =
                requestCode(Robolectric.buildActivity(LoginActivity.class).setup(), "13800000013");
        String code = server.lastSmsCode("13800000013");

        // Sent as a real SMS_RECEIVED PDU, so the app's own parsing has to find the code inside
        // the message text.
        app.sendBroadcast(smsIntent("【前排】您的验证码是" + code + "，10分钟内有效。"));
        idle();
        TextView suggestion = verify.get().findViewById(R.id.tv_sms_suggestion);
        assertTrue(visible(suggestion));
        assertEquals("收到验证码 " + code + "，点击填入", suggestion.getText().toString());

        click(suggestion);
        // Tapping the suggestion fills in the code and hides it; login then uses that code.
        assertFalse(visible(suggestion));
        click(verify.get().findViewById(R.id.btn_login));
        waitUntil(() -> CommonAppConfig.getInstance().isLogin());
    }

    @Test
    public void oneClickLoginInRedeemModeReturnsOk() {
        JVerificationInterface.init(app);
        // The verification SDK resolves one-click login to this number until tearDown clears it.
        JVerificationInterface.setTestNumber("13800000014");
        // With this extra the settings page finishes with RESULT_OK after login.
        Intent intent = new Intent(app, SettingsActivity.class)
                .putExtra(SettingsActivity.EXTRA_RETURN_TO_HOME_REDEEM, true);
        SettingsActivity settings = openSettings(intent);

        ((CheckBox) settings.findViewById(R.id.cb_agreement)).setChecked(true);
        click(settings.findViewById(R.id.btn_login));
        waitUntil(settings::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(server.login("13800000014")[0], CommonAppConfig.getInstance().getUid());
        // The alias result comes back asynchronously, so the test waits for it instead of
        // asserting at once.
        waitUntil(() -> ("1 0 " + CommonAppConfig.getInstance().getUid()).equals(aliasResult()));
    }

    @Test
    public void oneClickUnavailableFallsBackToPhoneLogin() {
        SettingsActivity settings = openSettings(null);
        // The first tap, without the agreement checked, must stop at the agreement toast.
        click(settings.findViewById(R.id.btn_login));
        assertTrue(toastShown("请先阅读并同意相关协议"));

        ((CheckBox) settings.findViewById(R.id.cb_agreement)).setChecked(true);
        click(settings.findViewById(R.id.btn_login));
        // No test number is set, so prefetching the number fails and no login happens.
        assertTrue(toastShown("预取号失败，请重试"));
        assertFalse(CommonAppConfig.getInstance().isLogin());

        click(settings.findViewById(R.id.tv_other_login));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutClearsSessionAndAlias() {
        String[] m = loginAs(server, "13800000015");
        SettingsActivity settings = openSettings(null);
        // The masked phone appears only once the member info has loaded.
        waitUntil(() -> "138****0015".contentEquals(((TextView) settings.findViewById(R.id.tv_member_phone)).getText()));
        // The alias a login sets, as the app sets it.
        JPushInterface.init(app);
        // Sets the alias with sequence 1 directly, so the later broadcast can only come from the
        // logout.
        JPushInterface.setAlias(app, 1, m[0]);

        click(settings.findViewById(R.id.btn_logout));
        waitUntil(() -> !CommonAppConfig.getInstance().isLogin());

        assertTrue(visible(settings.findViewById(R.id.ll_not_logged_in)));
        assertFalse(visible(settings.findViewById(R.id.rl_logged_in)));
        // The receiver hears that the alias was removed (the app's sequence 2).
        assertEquals("2 0 " + m[0], aliasResult());
        assertTrue(toastShown("已退出登录"));
    }

    @Test
    public void cancelAccountInReviewModeDeletesTheMember() {
        String[] m = loginAs(server, "13800000016");
        SettingsActivity normal = openSettings(null);
        waitUntil(() -> visible(normal.findViewById(R.id.rl_logged_in)));
        // Outside review mode the cancel button is hidden even when logged in.
        assertFalse(visible(normal.findViewById(R.id.btn_cancel_account)));

        setReviewMode(server, true);
        // A new page is opened because review mode is read when the page opens.
        SettingsActivity settings = openSettings(null);
        waitUntil(() -> visible(settings.findViewById(R.id.rl_logged_in)));
        assertTrue(visible(settings.findViewById(R.id.btn_cancel_account)));
        click(settings.findViewById(R.id.btn_cancel_account));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil(() -> !CommonAppConfig.getInstance().isLogin());

        assertTrue(toastShown("账号已注销"));
        assertTrue(visible(settings.findViewById(R.id.ll_not_logged_in)));
        // The member is gone: the same number now makes a new member.
        assertNotEquals(m[0], server.login("13800000016")[0]);
    }

    @Test
    public void expiredSessionIsShownAsLoggedOut() {
        String[] m = loginAs(server, "13800000017");
        // The controller is kept so the page can be paused and resumed later.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        waitUntil(() -> visible(settings.findViewById(R.id.tv_member_phone)));
        // The session ends on the server (as after a login elsewhere) while the app still holds it.
        boolean[] done = new boolean[1];
        // Logs out on the server only, leaving the app's stored login in place.
        CommonHttpUtil.logout(new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                done[0] = true;
            }
        });
        waitUntil(() -> done[0]);

        // Resuming makes the page query the server again with the stale session.
        controller.pause().resume();
        // The 401 ends in handleTokenInvalid(): the login is cleared, and its LoginInvalidEvent turns the page.
        waitUntil(() -> !CommonAppConfig.getInstance().isLogin());
        idle();
        assertTrue(visible(settings.findViewById(R.id.ll_not_logged_in)));
        assertFalse(visible(settings.findViewById(R.id.rl_logged_in)));
        assertTrue(toastShown("登录已过期，请重新登录"));
        // Let the 2 s guard against repeated expiry handling run out, as it does in the app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** An SMS-DELIVER PDU (GSM 03.40, UCS-2 text) stamped now, as the radio hands it over. */
    private static Intent smsIntent(String text) {
        // Byte layout: SMSC length, first octet, sender length, type, sender digits, protocol id,
        // coding scheme, timestamp, user-data length, user data.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service-centre address
        pdu.write(0x04); // SMS-DELIVER
        String sender = "1069000000";
        // The sender length counts digits, not bytes: 10 here, written as 5 bytes.
        pdu.write(sender.length());
        pdu.write(0x81);
        writeSemiOctets(pdu, sender);
        pdu.write(0x00); // protocol id
        pdu.write(0x08); // UCS-2
        ZonedDateTime t = ZonedDateTime.now(ZoneOffset.UTC);
        // Year, month, day, hour, minute and second make twelve digits; with the closing zone
        // digits that is fourteen, packed into seven bytes.
        writeSemiOctets(pdu, String.format("%02d%02d%02d%02d%02d%02d00", t.getYear() % 100, t.getMonthValue(),
                t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond()));
        // UCS-2 is written as big-endian UTF-16, two bytes per character here.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the length is in bytes: a 25-character text gives 50.
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        // The "pdus" and "format" extras are what the platform's SMS intent parsing reads.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()})
                .putExtra("format", "3gpp");
    }

    private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
        // An odd digit count is padded with F so the last digit still fills a whole byte.
        if (digits.length() % 2 == 1) {
            digits += "F";
        }
        for (int i = 0; i < digits.length(); i += 2) {
            // Each byte holds two digits in swapped nibbles: "10" becomes 0x01, and a padded "5F"
            // becomes 0xF5.
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
    }
}
