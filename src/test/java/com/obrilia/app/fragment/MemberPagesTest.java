/*
 * Robolectric tests of the account pages in SettingsActivity: the member panel, logout, redeem and
 * QR dialogs, the about page, the agreement links and customer service. One ApiStubServer serves
 * the whole class, so each test logs in with its own mobile number to keep member state apart.
 * Pages are reached by logging in, opening settings and selecting a menu entry. Dialogs are found
 * by tag in the fragment manager that owns them, after idling.
 */
package com.obrilia.app.fragment;

import static com.obrilia.app.testutil.AccountScreens.click;
import static com.obrilia.app.testutil.AccountScreens.idle;
import static com.obrilia.app.testutil.AccountScreens.loginAs;
import static com.obrilia.app.testutil.AccountScreens.openSettings;
import static com.obrilia.app.testutil.AccountScreens.selectMenu;
import static com.obrilia.app.testutil.AccountScreens.setReviewMode;
import static com.obrilia.app.testutil.AccountScreens.toastShown;
import static com.obrilia.app.testutil.AccountScreens.view;
import static com.obrilia.app.testutil.AccountScreens.visible;
import static com.obrilia.app.testutil.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obrilia.app.R;
import com.obrilia.app.activity.SettingsActivity;
import com.obrilia.app.dialog.ArticleDialogFragment;
import com.pelbelia.common.CommonAppConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cn.jpush.android.api.JPushInterface;
import stub.api.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class MemberPagesTest {

    private static ApiStubServer server;

    @BeforeClass
    public static void startServer() {
        server = ApiStubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Returns the text of the first item of the primary clip. If nothing was copied, the primary
     * clip is missing and this call throws.
     */
    private static String clipboard() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * The masked phone becomes visible once member data has loaded, so waiting for it means the
     * panel is filled.
     */
    private static Fragment memberPage(String mobile) {
        loginAs(server, mobile);
        SettingsActivity settings = openSettings(null);
        Fragment member = selectMenu(settings, "会员");
        waitUntil(() -> visible(view(member, R.id.tv_member_phone)));
        return member;
    }

    private static DialogFragment dialog(FragmentManager fm, String tag) {
        // Idling inside the wait lets pending fragment transactions commit. Without it the tag
        // lookup could stay null.
        waitUntil(() -> {
            idle();
            return fm.findFragmentByTag(tag) != null;
        });
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    @Test
    public void memberPanelShowsExpiryAndCopiesTheInvitationCode() {
        // The expiry is 30 days ahead, in seconds, and multiplied by 1000 for Date. The expected
        // date is formatted with the default locale and time zone, like the running app would be.
        long expiry = System.currentTimeMillis() / 1000 + 30 * 86400L;
        server.setMemberLevel("13800000021", 2, expiry);
        Fragment member = memberPage("13800000021");

        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(expiry * 1000));
        assertEquals("到期时间：" + date, ((TextView) view(member, R.id.tv_expire_date)).getText().toString());
        // The masked phone keeps the first three and last four digits.
        assertEquals("138****0021", ((TextView) view(member, R.id.tv_member_phone)).getText().toString());
        String code = ((TextView) view(member, R.id.tv_invite_code)).getText().toString();
        assertFalse(code.isEmpty());
        click(view(member, R.id.iv_copy_code));
        assertEquals(code, clipboard());

        // Level 3 with an expiry of 0 shows the fixed far date instead of a real one.
        server.setMemberLevel("13800000022", 3, 0);
        Fragment permanent = memberPage("13800000022");
        assertEquals("到期时间：2999-12-31", ((TextView) view(permanent, R.id.tv_expire_date)).getText().toString());
    }

    @Test
    public void aLogoutAnsweredAfterThePageIsGoneStillLogsOut() {
        Fragment member = memberPage("13800000025");
        // The click and the page's removal with commitNow both happen before the reply is
        // processed.
        view(member, R.id.btn_logout).performClick();
        // The page is left before the reply comes back.
        member.getParentFragmentManager().beginTransaction().remove(member).commitNow();
        // The login flag must still clear even though the fragment that sent the request is gone.
        waitUntil(() -> !CommonAppConfig.getInstance().isLogin());
        // The push alias is deleted too (sequence 2), so the account's pushes stop.
        boolean aliasDeleted = false;
        // Scans every broadcast the app sent. The |= keeps the flag true once a push message with
        // sequence 2 is found.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            aliasDeleted |= JPushInterface.ACTION_RECEIVER_MESSAGE.equals(sent.getAction())
                    && sent.getIntExtra("sequence", 0) == 2;
        }
        assertTrue(aliasDeleted);
    }

    @Test
    public void redeemThenWecomQrAsksBeforeClosing() {
        server.addRedeemCode("VIP-TEST-1", 2, 30);
        Fragment member = memberPage("13800000023");
        // Before redeeming there is no expiry to show.
        assertFalse(visible(view(member, R.id.tv_expire_date)));

        click(view(member, R.id.btn_redeem));
        DialogFragment exchange = dialog(member.getChildFragmentManager(), "exchange");
        ((EditText) exchange.getDialog().findViewById(R.id.et_code)).setText("VIP-TEST-1");
        click(exchange.getDialog().findViewById(R.id.btn_confirm));

        DialogFragment qr = dialog(member.getChildFragmentManager(), "redeem_qr");
        assertTrue(toastShown("兑换成功"));
        assertEquals("尊敬的前排同学VIP会员", ((TextView) qr.getDialog().findViewById(R.id.tv_title)).getText().toString());
        // The redeem QR is not cancelable, so closing it goes through iv_close and a confirmation
        // hosted in the QR dialog's own child manager. Cancel keeps the QR, and confirm-close
        // removes it.
        assertFalse(qr.isCancelable());
        waitUntil(() -> visible(view(member, R.id.tv_expire_date)));

        click(qr.getDialog().findViewById(R.id.iv_close));
        DialogFragment confirm = dialog(qr.getChildFragmentManager(), "screenshot_confirm");
        click(confirm.getDialog().findViewById(R.id.btn_cancel));
        // After cancel, the QR dialog is still attached to the member page.
        assertNotNull(member.getChildFragmentManager().findFragmentByTag("redeem_qr"));

        click(qr.getDialog().findViewById(R.id.iv_close));
        confirm = dialog(qr.getChildFragmentManager(), "screenshot_confirm");
        click(confirm.getDialog().findViewById(R.id.btn_confirm_close));
        assertNull(member.getChildFragmentManager().findFragmentByTag("redeem_qr"));
    }

    @Test
    public void consultQrClosesAtOnce() {
        Fragment member = memberPage("13800000024");
        click(view(member, R.id.btn_consult));
        DialogFragment qr = dialog(member.getChildFragmentManager(), "consult_qr");
        // The consult QR is cancelable and closes at the first tap, with no confirmation.
        assertTrue(qr.isCancelable());
        assertEquals("扫码咨询", ((TextView) qr.getDialog().findViewById(R.id.tv_title)).getText().toString());

        click(qr.getDialog().findViewById(R.id.iv_close));
        assertNull(member.getChildFragmentManager().findFragmentByTag("consult_qr"));
    }

    @Test
    public void aboutShowsVersionEmailUpdateAndPolicyLinks() {
        // A browser to hand links to.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        // Registers an activity that handles http VIEW intents, so opening a link finds a handler
        // and Robolectric records the started intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);

        SettingsActivity settings = openSettings(null);
        Fragment about = selectMenu(settings, "关于");
        assertEquals("版本号 1.0.0", ((TextView) view(about, R.id.tv_version)).getText().toString());
        // The email line appears only after its data arrives.
        waitUntil(() -> visible(view(about, R.id.tv_cooperation_email)));
        assertEquals("合作邮箱：bd@obrilia.local", ((TextView) view(about, R.id.tv_cooperation_email)).getText().toString());

        click(view(about, R.id.btn_check_update));
        Intent[] opened = new Intent[1];
        // The update check both shows a toast and starts an intent for the new APK.
        waitUntil(() -> (opened[0] = shadowOf(settings).getNextStartedActivity()) != null);
        assertTrue(toastShown("发现新版本 1.2.0，请下载更新"));
        assertTrue(opened[0].getDataString().endsWith("/download/obrilia-1.2.0.apk"));

        click(view(about, R.id.tv_privacy_policy));
        waitUntil(() -> (opened[0] = shadowOf(settings).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        // The privacy policy opens under the app's HOST article path.
        assertTrue(opened[0].getDataString().startsWith(CommonAppConfig.HOST + "/article/"));
    }

    @Test
    public void agreementLinkOpensTheArticleViewer() {
        SettingsActivity settings = openSettings(null);
        Fragment member = selectMenu(settings, "会员");
        TextView agreement = view(member, R.id.tv_agreement);
        assertEquals(ArticleDialogFragment.AGREEMENT_LINK_TEXT, agreement.getText().toString());

        // The second link is 《隐私协议》.
        ClickableSpan[] links = ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class);
        links[1].onClick(agreement);
        // The article dialog is attached to the activity's manager, not to the member page's.
        DialogFragment article = dialog(settings.getSupportFragmentManager(), "ArticleDialog_privacy_policy");
        assertEquals("隐私协议", ((TextView) article.getDialog().findViewById(R.id.tv_article_title)).getText().toString());
        WebView web = article.getDialog().findViewById(R.id.web_article_content);
        // The check waits for the loading view to hide, then looks at the HTML handed to
        // loadDataWithBaseURL.
        waitUntil(() -> !visible(article.getDialog().findViewById(R.id.v_article_loading)));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>我们仅在提供服务所必需的范围内收集信息。</p>"));
    }

    @Test
    public void customerServiceInReviewModeCopiesThePhone() {
        // The flag lives on the shared server, so finally restores it and later tests do not run
        // with it set.
        try {
            setReviewMode(server, true);
            SettingsActivity settings = openSettings(null);
            Fragment service = selectMenu(settings, "客服");
            String phone = settings.getString(R.string.customer_service_phone);
            assertEquals(phone, ((TextView) view(service, R.id.tv_customer_service_phone)).getText().toString());
            click(view(service, R.id.btn_copy_phone));
            assertEquals(phone, clipboard());
            assertTrue(toastShown("已复制"));
        } finally {
            setReviewMode(server, false);
        }
    }
}
