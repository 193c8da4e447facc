package com.obrilia.app.wordgame;

import static com.obrilia.app.testutil.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obrilia.app.R;
import com.pelbelia.common.CommonAppConfig;
import com.pelbelia.common.CommonAppContext;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stub.api.ApiStubServer;
import stub.word.WordApiStubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land", application = CommonAppContext.class)
public class WordGameListActivityTest {
    private static ApiStubServer api;
    private WordApiStubServer words;
    private ActivityController<WordGameListActivity> controller;

    @BeforeClass
    public static void startApi() {
        api = ApiStubServer.start();
    }

    @AfterClass
    public static void stopApi() {
        api.stop();
    }

    @Before
    public void setUp() {
        words = WordApiStubServer.start();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        words.stop();
        CommonAppConfig.getInstance().clearLoginInfo();
    }

    private WordGameListActivity open() {
        controller = Robolectric.buildActivity(WordGameListActivity.class).setup();
        WordGameListActivity activity = controller.get();
        RecyclerView grid = activity.findViewById(R.id.rv_words);
        waitUntil(() -> grid.getVisibility() == View.VISIBLE
                || activity.<View>findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE
                && !activity.getString(R.string.listening_loading).equals(
                activity.<TextView>findViewById(R.id.tv_empty).getText().toString()));
        return activity;
    }

    private static RecyclerView laidOutGrid(WordGameListActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.rv_words);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1600, 1200);
        return grid;
    }

    private static View card(RecyclerView grid, int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(View card) {
        return ((TextView) card.findViewById(R.id.tv_word_name)).getText().toString();
    }

    static void tap(View view) {
        // ClickUtil ignores taps closer than 500 ms apart (wall clock)
        try {
            Thread.sleep(550);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        view.performClick();
    }

    @Test
    public void catalogueShowsWordCategoriesEvenWhenWordsArriveFirst() {
        // the categories reply comes last: the catalogue must still be built from both replies
        words.setReplyDelay("/categories", 1500);
        WordGameListActivity activity = open();

        LinearLayout tabs = activity.findViewById(R.id.ll_word_tabs);
        assertEquals(2, tabs.getChildCount());
        assertEquals("动物", ((TextView) tabs.getChildAt(0).findViewById(R.id.tv_tab_label)).getText().toString());
        assertEquals("水果", ((TextView) tabs.getChildAt(1).findViewById(R.id.tv_tab_label)).getText().toString());

        RecyclerView grid = laidOutGrid(activity);
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals("cat 猫", name(card(grid, 0)));
        View pig = card(grid, 3);
        assertEquals("pig 猪", name(pig));
        assertEquals(View.VISIBLE, pig.findViewById(R.id.v_word_lock_overlay).getVisibility());
        assertEquals(View.VISIBLE, pig.findViewById(R.id.iv_word_vip_badge).getVisibility());
        assertEquals(View.GONE, card(grid, 0).findViewById(R.id.v_word_lock_overlay).getVisibility());

        tap(tabs.getChildAt(1));
        grid = laidOutGrid(activity);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("apple 苹果", name(card(grid, 0)));
    }

    @Test
    public void levelZeroMemberGetsLockTipForMembersOnlyWordAndOpensFreeWord() {
        String[] m = api.login("13800000001");
        CommonAppConfig.getInstance().setLoginInfo(m[0], m[1]);
        WordGameListActivity activity = open();
        RecyclerView grid = laidOutGrid(activity);

        tap(card(grid, 3));
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.word_game_locked_tip), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        tap(card(grid, 1));
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WordGameDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(102, started.getIntExtra("word_id", 0));
    }

    @Test
    public void memberOpensMembersOnlyWordWhichKeepsItsVipBadge() {
        String[] m = api.login("13800000002");
        api.setMemberLevel("13800000002", 1, 0);
        CommonAppConfig.getInstance().setLoginInfo(m[0], m[1]);
        WordGameListActivity activity = open();
        RecyclerView grid = laidOutGrid(activity);
        // the badge comes from the second, non-member lookup
        waitUntil(() -> laidOutGrid(activity) != null
                && card(grid, 3).findViewById(R.id.iv_word_vip_badge).getVisibility() == View.VISIBLE);
        View pig = card(grid, 3);
        assertEquals(View.GONE, pig.findViewById(R.id.v_word_lock_overlay).getVisibility());
        assertEquals(View.GONE, card(grid, 0).findViewById(R.id.iv_word_vip_badge).getVisibility());

        tap(pig);
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(104, shadowOf(activity).getNextStartedActivity().getIntExtra("word_id", 0));
    }
}
