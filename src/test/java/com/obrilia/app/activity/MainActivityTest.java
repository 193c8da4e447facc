/*
 * Robolectric tests that drive MainActivity against one ApiStubServer, which the whole class
 * shares. Every test launches the activity through launch or launchAgreed. Both store the
 * controller, so a test can later pause, destroy or hand over a new intent. Helpers then read the
 * state the tests check: tab labels, pager pages found by fragment tag, and dialogs by their tag.
 * The tests cover the privacy agreement gate, home mode versus category mode, the category editor
 * and its persistence across restarts, the notice bell and push opening, and the layout chosen
 * through setReviewMode. One test also measures FlowLayout directly.
 */
package com.obrilia.app.activity;

import static com.obrilia.app.testutil.AccountScreens.click;
import static com.obrilia.app.testutil.AccountScreens.idle;
import static com.obrilia.app.testutil.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.lzy.okgo.OkGo;
import com.obrilia.app.AppContext;
import com.obrilia.app.R;
import com.obrilia.app.fragment.CategoryListFragment;
import com.obrilia.app.fragment.HomeFragment;
import com.obrilia.app.player.listening.VideoPlaybackService;
import com.obrilia.app.receiver.JPushReceiver;
import com.obrilia.app.testutil.AccountScreens;
import com.obrilia.app.view.FlowLayout;
import com.pelbelia.common.utils.SpUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;
import stub.api.ApiStubServer;

/**
 * pageTitles counts attached RecyclerView children, and that count depends on the screen size
 * these qualifiers fix. A different size could change how many grid rows are laid out, for example
 * the four checked on the home page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
public class MainActivityTest {

    /**
     * One instance is shared by all tests. Tests that stop it assign a new one to this field, so
     * stopServer always stops whichever instance is current.
     */
    private static ApiStubServer server;
    /**
     * Set by every launch. Tests use it for lifecycle steps and for newIntent.
     */
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServer() {
        server = ApiStubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void normalMode() {
        // The server outlives each test, and some tests switch it with setReviewMode(true).
        // Resetting it here keeps every test starting from the normal category set.
        AccountScreens.setReviewMode(server, false);
        // No listening service runs: the mini player's bind (flags 0) then stays unanswered.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), VideoPlaybackService.class));
    }

    /**
     * A null intent means a plain launch of MainActivity. setup() takes the activity through
     * create, start and resume, and idle() then drains the work posted during startup.
     */
    private MainActivity launch(Intent intent) {
        if (intent == null) intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /**
     * Storing the acceptance flag before launch skips the agreement dialog. Tabs appear only after
     * the server's category reply, so the wait on the tab count is what makes the returned
     * activity usable.
     */
    private MainActivity launchAgreed(int tabs) {
        SpUtil.getInstance().setBooleanValue("privacy_agreement_accepted", true);
        MainActivity a = launch(null);
        waitUntil(() -> tabLabels(a).size() == tabs);
        return a;
    }

    /**
     * Only direct children are examined, and each is searched for the id. Children without that
     * view, such as footers, add nothing, so the list holds one entry per matching row.
     */
    private static List<String> texts(ViewGroup group, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView t = group.getChildAt(i).findViewById(id);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    private static List<String> tabLabels(MainActivity a) {
        return texts(a.findViewById(R.id.ll_tabs), R.id.tv_tab_label);
    }

    private static Fragment page(MainActivity a, int position) {
        // Finds a pager page by the tag "f" plus the position. This returns null until that page
        // has been created, which is why callers wait on it.
        return a.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    private static DialogFragment dialog(MainActivity a, String tag) {
        // Returns null when no fragment carries the tag; one test relies on this to see that the
        // agreement dialog is gone.
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits until the page's list shows this many rows, then gives their titles. */
    private static List<String> pageTitles(Fragment page, int listId, int count) {
        // The page's view is null until the page is created, so it is checked first. The wait is
        // on attached children, not adapter items, because only laid-out rows can be read.
        waitUntil(() -> page.getView() != null
                && ((RecyclerView) page.getView().findViewById(listId)).getChildCount() == count);
        return texts(page.getView().findViewById(listId), R.id.tv_title);
    }

    @Test
    public void firstStartShowsTheAgreementAndRefusingClosesTheApp() {
        // No acceptance flag is stored, so the agreement dialog must appear.
        MainActivity a = launch(null);
        DialogFragment agreement = dialog(a, "PrivacyAgreementDialog");
        assertTrue(agreement.getDialog().isShowing());
        TextView content = agreement.getDialog().findViewById(R.id.tv_privacy_content);
        assertTrue(content.getText().toString().contains("《儿童隐私协议》"));

        // Rejecting finishes the activity and leaves acceptance unset.
        click(agreement.getDialog().findViewById(R.id.btn_reject));
        assertTrue(a.isFinishing());
        assertFalse(AppContext.hasAcceptedPrivacyAgreement());
    }

    @Test
    public void afterAgreeingTheTabsShowTheServersCategoriesAndThePushGateOpens() {
        MainActivity a = launch(null);
        // Agreeing stores acceptance, removes the dialog, loads the three server categories as
        // tabs and yields a push registration ID.
        click(dialog(a, "PrivacyAgreementDialog").getDialog().findViewById(R.id.btn_agree));
        waitUntil(() -> tabLabels(a).size() == 3);

        assertTrue(AppContext.hasAcceptedPrivacyAgreement());
        assertEquals(null, dialog(a, "PrivacyAgreementDialog"));
        assertEquals(Arrays.asList("动画", "儿歌", "英语启蒙"), tabLabels(a));
        assertFalse(JPushInterface.getRegistrationID(a).isEmpty());
        // Home mode: the category strip waits behind the home page.
        assertEquals(View.GONE, a.findViewById(R.id.hs_tabs).getVisibility());
        // Position 0 of the pager is the home page, not a category.
        assertTrue(page(a, 0) instanceof HomeFragment);
    }

    @Test
    public void theHomePageShowsAllCollectionsOrTheHotOnes() {
        MainActivity a = launchAgreed(3);
        waitUntil(() -> page(a, 0) != null);
        HomeFragment home = (HomeFragment) page(a, 0);
        TextView feature = home.getView().findViewById(R.id.tv_home_feature_title);
        RecyclerView grid = home.getView().findViewById(R.id.rv_home_list);
        // "Watch all": the first collection is featured, the other six fill the grid.
        waitUntil(() -> grid.getAdapter().getItemCount() == 6);
        assertEquals("小熊一家", feature.getText().toString());
        assertEquals(Arrays.asList("太空小队", "数字歌", "动物歌谣", "字母ABC"), pageTitles(home, R.id.rv_home_list, 4));

        // The hot tab filters the grid down to two items while the featured collection stays the
        // same.
        click(a.findViewById(R.id.tab_hot_recommend));
        waitUntil(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals("小熊一家", feature.getText().toString());
        assertEquals(Arrays.asList("太空小队", "动物歌谣"), pageTitles(home, R.id.rv_home_list, 2));
        assertTrue(a.findViewById(R.id.tab_hot_recommend).isSelected());

        // Logged out, a collection asks for a login and opens the settings.
        click(home.getView().findViewById(R.id.iv_home_feature));
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCategoryPageShowsItsCollections() {
        MainActivity a = launchAgreed(3);
        waitUntil(() -> page(a, 0) != null && page(a, 0).getView() != null);
        // "More" switches to category mode. The pager moves to item 1, the first category, and the
        // tab strip becomes visible.
        click(page(a, 0).getView().findViewById(R.id.tv_home_more));

        ViewPager2 pager = a.findViewById(R.id.fl_category_container);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, a.findViewById(R.id.hs_tabs).getVisibility());
        waitUntil(() -> page(a, 1) != null);
        assertEquals(Arrays.asList("小熊一家", "太空小队"), pageTitles(page(a, 1), R.id.rv_category_list, 2));

        // Tab child i maps to pager position i + 1, because position 0 is the home page. Child 1
        // opens page 2.
        click(((ViewGroup) a.findViewById(R.id.ll_tabs)).getChildAt(1));
        waitUntil(() -> page(a, 2) != null);
        assertEquals(Arrays.asList("数字歌", "动物歌谣"), pageTitles(page(a, 2), R.id.rv_category_list, 2));

        // Back in category mode returns to the home page instead of leaving.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, a.findViewById(R.id.hs_tabs).getVisibility());
    }

    @Test
    public void theEditorKeepsOneCategoryAndATapBringsAHiddenOneBack() {
        MainActivity a = launchAgreed(3);
        waitUntil(() -> page(a, 0) != null && page(a, 0).getView() != null);
        click(page(a, 0).getView().findViewById(R.id.tv_home_more));
        // The expand icon opens HeaderEditPanelDialog, and btn_edit_action toggles its edit mode.
        click(a.findViewById(R.id.iv_header_expand));
        DialogFragment editor = dialog(a, "HeaderEditPanelDialog");
        click(editor.getDialog().findViewById(R.id.btn_edit_action));
        ViewGroup chips = editor.getDialog().findViewById(R.id.fl_tags);
        // Chip 0 is the home chip, so chips 1 to 3 are the three categories. The first two taps
        // hide two tabs; the third is refused with a toast, which leaves one tab.
        click(chips.getChildAt(1).findViewById(R.id.tv_tag));
        click(chips.getChildAt(2).findViewById(R.id.tv_tag));
        click(chips.getChildAt(3).findViewById(R.id.tv_tag));
        assertEquals("至少保留一个分类", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("英语启蒙"), tabLabels(a));

        click(editor.getDialog().findViewById(R.id.btn_edit_action)); // done
        click(a.findViewById(R.id.iv_header_expand));
        editor = dialog(a, "HeaderEditPanelDialog");
        // With edit mode ended, a tap on a hidden chip shows that category again instead of hiding
        // it.
        ViewGroup again = editor.getDialog().findViewById(R.id.fl_tags);
        click(again.getChildAt(1).findViewById(R.id.tv_tag)); // hidden 动画: shown again, panel stays
        assertEquals(Arrays.asList("动画", "英语启蒙"), tabLabels(a));
    }

    @Test
    public void hidingACategoryInTheEditorRemovesItsTabAlsoAfterARestart() {
        MainActivity a = launchAgreed(3);
        waitUntil(() -> page(a, 0) != null && page(a, 0).getView() != null);
        click(page(a, 0).getView().findViewById(R.id.tv_home_more));
        ViewGroup tabs = a.findViewById(R.id.ll_tabs);
        // Selecting tabs 1 and then 2 ends on the third category at pager position 3.
        click(tabs.getChildAt(1));
        click(tabs.getChildAt(2));
        waitUntil(() -> page(a, 3) != null);
        click(a.findViewById(R.id.iv_header_expand));
        DialogFragment editor = dialog(a, "HeaderEditPanelDialog");
        click(editor.getDialog().findViewById(R.id.btn_edit_action));
        ViewGroup chips = editor.getDialog().findViewById(R.id.fl_tags);
        assertEquals(Arrays.asList("首页", "动画", "儿歌", "英语启蒙"), texts(chips, R.id.tv_tag));
        // Hides the second category, which is chip 2 after the home chip. Its removal shifts the
        // selected page down by one.
        click(chips.getChildAt(2).findViewById(R.id.tv_tag));

        assertEquals(Arrays.asList("动画", "英语启蒙"), tabLabels(a));
        // 英语启蒙 stays selected and its page moves to position 2, where 儿歌 was.
        ViewPager2 pager = a.findViewById(R.id.fl_category_container);
        assertEquals(2, pager.getCurrentItem());
        waitUntil(() -> page(a, 2) != null);
        // The page now at position 2 must carry the third category's cate_id, which shows the
        // fragment belongs to the category and not to the position.
        assertEquals(3, page(a, 2).requireArguments().getInt("cate_id"));

        // A full destroy and relaunch shows that the hidden set was persisted. The stored privacy
        // acceptance still skips the dialog.
        controller.pause().stop().destroy();
        MainActivity again = launch(null);
        waitUntil(() -> tabLabels(again).size() == 2);
        assertEquals(Arrays.asList("动画", "英语启蒙"), tabLabels(again));
    }

    @Test
    public void theTagFlowWrapsWithinAnAtMostWidth() {
        // Three children 120 wide under an AT_MOST 300 limit: two fit in one row (240) and the
        // third wraps. The measured width is therefore the widest row, 240, not the 300 limit, and
        // the height is two rows of 40, which gives 80.
        FlowLayout flow = new FlowLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) {
            flow.addView(new View(RuntimeEnvironment.getApplication()), new ViewGroup.MarginLayoutParams(120, 40));
        }
        flow.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(240, flow.getMeasuredWidth());
        assertEquals(80, flow.getMeasuredHeight());
    }

    @Test
    public void theBellsDotFollowsUnreadNoticesAndAPushOpensTheNotices() {
        // Logging in before launch lets the first unread check show the bell's dot.
        AccountScreens.loginAs(server, "13800000021");
        MainActivity a = launchAgreed(3);
        View dot = a.findViewById(R.id.v_red_dot);
        waitUntil(() -> dot.getVisibility() == View.VISIBLE);

        // A tap on a push notification: the SDK calls the app's receiver, which starts MainActivity.
        NotificationMessage push = new NotificationMessage();
        push.notificationExtras = "{\"notice_id\":\"1\"}";
        // The receiver starts MainActivity. newIntent hands that started intent to the running
        // activity, which opens NoticeDialog.
        new JPushReceiver().onNotifyMessageOpened(RuntimeEnvironment.getApplication(), push);
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        idle();
        DialogFragment notices = dialog(a, "NoticeDialog");
        RecyclerView rows = notices.getDialog().findViewById(R.id.rv_records);
        waitUntil(() -> rows.getChildCount() == 2); // the seed notice and the end footer
        // Tapping the row marks the notice read, which hides its dot, and shows its content in the
        // detail area.
        click(rows.getChildAt(0));
        waitUntil(() -> rows.getChildAt(0).findViewById(R.id.v_red_dot).getVisibility() == View.GONE);
        TextView content = notices.getDialog().findViewById(R.id.tv_detail_content);
        assertTrue(content.getText().toString().contains("感谢您的使用"));
        // With no unread notice left, closing the dialog clears the bell's dot.
        click(notices.getDialog().findViewById(R.id.iv_close));
        waitUntil(() -> dot.getVisibility() == View.GONE);

        server.addNotice("新功能上线", "<p>单词游戏来了</p>");
        // This broadcast makes the activity ask the server again, so the newly added unread notice
        // brings the dot back.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("action.notice.refresh"));
        waitUntil(() -> dot.getVisibility() == View.VISIBLE);
    }

    /**
     * Added to the seed notice, these make eleven, one more than the first page of ten.
     */
    private static void tenMoreNotices() {
        for (int i = 1; i <= 10; i++) {
            server.addNotice("通知" + i, "<p>" + i + "</p>");
        }
    }

    @Test
    public void aNoticePageThatFailedIsAskedForAgain() {
        AccountScreens.loginAs(server, "13800000027");
        tenMoreNotices();
        MainActivity a = launchAgreed(3);
        // Tapping the bell opens NoticeDialog.
        click(a.findViewById(R.id.home_notification_container));
        RecyclerView rows = dialog(a, "NoticeDialog").getDialog().findViewById(R.id.rv_records);
        // The first page holds ten items, and no footer has appeared yet.
        waitUntil(() -> rows.getAdapter().getItemCount() == 10);
        try {
            // Page 2 fails while the server is down...
            server.stop();
            rows.scrollToPosition(9);
            idle();
            // Waiting for OkGo's dispatcher to go idle ensures the failed page-2 request has
            // finished before the server returns.
            waitUntil(() -> OkGo.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0);
            idle();
            // ...and is asked for again once it is back (fresh state, the same eleven notices).
            server = ApiStubServer.start();
            AccountScreens.loginAs(server, "13800000027");
            tenMoreNotices();
            // Scrolling away and back to the end triggers a new load-more for page 2.
            rows.scrollToPosition(0);
            idle();
            rows.scrollToPosition(9);
            idle();
            waitUntil(() -> rows.getAdapter().getItemCount() > 10);
            // The eleventh notice and the end footer.
            assertEquals(12, rows.getAdapter().getItemCount());
        } finally {
            // Runs even when an assertion fails, so later tests always get a running server.
            server.stop();
            server = ApiStubServer.start();
        }
    }

    @Test
    public void loggedOutTheBellOnlyAsksToLogIn() {
        // Logged out, the bell has no dot and the dialog shows a login prompt with an empty list.
        MainActivity a = launchAgreed(3);
        assertEquals(View.GONE, a.findViewById(R.id.v_red_dot).getVisibility());
        click(a.findViewById(R.id.home_notification_container));
        DialogFragment notices = dialog(a, "NoticeDialog");
        TextView message = notices.getDialog().findViewById(R.id.notice_empty_text);
        assertEquals("查看消息通知，请立即登录", message.getText().toString());
        assertEquals(0, ((RecyclerView) notices.getDialog().findViewById(R.id.rv_records)).getAdapter().getItemCount());
    }

    @Test
    public void reviewModeShowsTheArticleCategories() {
        // Set before launch, so the first category load returns the two article categories.
        AccountScreens.setReviewMode(server, true);
        MainActivity a = launchAgreed(2);
        assertEquals(Arrays.asList("育儿知识", "亲子阅读"), tabLabels(a));
        // In this mode the bell is hidden, the member entry is shown, and page 0 is a category
        // list rather than the home page.
        assertEquals(View.GONE, a.findViewById(R.id.home_notification_container).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_member_entry).getVisibility());
        waitUntil(() -> page(a, 0) != null);
        assertTrue(page(a, 0) instanceof CategoryListFragment);
        assertEquals(Arrays.asList("如何培养孩子的阅读习惯", "孩子看屏幕多久合适"),
                pageTitles(page(a, 0), R.id.rv_category_list, 2));

        // An article opens in ArticleDetailActivity, which shows its title and page.
        click(((RecyclerView) page(a, 0).getView().findViewById(R.id.rv_category_list)).getChildAt(0));
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), opened.getComponent().getClassName());
        ArticleDetailActivity article = Robolectric.buildActivity(ArticleDetailActivity.class, opened).setup().get();
        assertEquals("如何培养孩子的阅读习惯",
                ((TextView) article.findViewById(R.id.tv_article_title)).getText().toString());
        assertEquals(opened.getStringExtra("url"),
                shadowOf((android.webkit.WebView) article.findViewById(R.id.wv_article)).getLastLoadedUrl());
        // The URL points at the local server, which shows it was built from server data.
        assertTrue(opened.getStringExtra("url").startsWith("http://127.0.0.1:"));
    }

    @Test
    public void leavingReviewModeDropsTheArticlePagesAlsoWhenTheCategoriesFail() {
        AccountScreens.setReviewMode(server, true);
        MainActivity a = launchAgreed(2);
        waitUntil(() -> page(a, 0) instanceof CategoryListFragment);

        // The server leaves that mode and is then stopped, so the requests made on resume fail.
        AccountScreens.setReviewMode(server, false);
        server.stop();
        try {
            // Pause and resume make the activity refresh. Even with failed requests, page 0 must
            // become the home page again.
            controller.pause().resume();
            waitUntil(() -> OkGo.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0);
            // Page 0 is the home page again, not the article category of review mode.
            waitUntil(() -> page(a, 0) instanceof HomeFragment);
        } finally {
            // Replaces the stopped instance so later tests have a server.
            server = ApiStubServer.start();
        }
    }
}
