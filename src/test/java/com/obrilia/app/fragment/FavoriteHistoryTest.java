/*
 * Robolectric tests of the favourite and history lists shown inside SettingsActivity, each run
 * against its own ApiStubServer. Data is seeded through CommonHttpUtil calls made as the logged-in
 * member: toggling a favourite, or fetching a collection's videos, which puts it into history. The
 * page is then opened through the menu, the adapter count is polled until it settles, and cells
 * and toolbar buttons are clicked. Afterwards the server is queried again, so deletions are
 * checked where they are stored and not only on screen.
 */
package com.obrilia.app.fragment;

import static com.obrilia.app.testutil.AccountScreens.click;
import static com.obrilia.app.testutil.AccountScreens.idle;
import static com.obrilia.app.testutil.AccountScreens.loginAs;
import static com.obrilia.app.testutil.AccountScreens.selectMenu;
import static com.obrilia.app.testutil.AccountScreens.toastShown;
import static com.obrilia.app.testutil.AccountScreens.view;
import static com.obrilia.app.testutil.AccountScreens.visible;
import static com.obrilia.app.testutil.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.obrilia.app.R;
import com.obrilia.app.activity.SettingsActivity;
import com.obrilia.app.activity.VideoPlayerActivity;
import com.pelbelia.common.bean.VideoHistoryItemBean;
import com.pelbelia.common.bean.VideoHistoryListBean;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import stub.api.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class FavoriteHistoryTest {

    /**
     * A fresh server per test keeps favourites and history from one member's test out of the next.
     */
    private ApiStubServer server;
    /**
     * Kept so tests can reach the activity after open, pause and resume it, and read the intents
     * it started.
     */
    private ActivityController<SettingsActivity> controller;

    @Before
    public void startServer() {
        server = ApiStubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs one API call as the logged-in member and waits for its answer. */
    private static String call(Consumer<ApiCallback> request) {
        String[] reply = new String[1];
        request.accept(new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                reply[0] = info == null ? "" : info;
            }
        });
        waitUntil(() -> reply[0] != null);
        return reply[0];
    }

    /**
     * Reads up to 20 favourites from page 1 of the server and returns their collect ids,
     * independent of what the list shows.
     */
    private static List<Integer> favouriteIds() {
        List<Integer> ids = new ArrayList<>();
        for (VideoHistoryItemBean item : JSON.parseObject(call(cb -> CommonHttpUtil.getVideoFavorite(1, 20, cb)),
                VideoHistoryListBean.class).getData()) {
            ids.add(item.getCollectId());
        }
        return ids;
    }

    /**
     * Builds a new activity on every call and stores it in controller. It idles so pending startup
     * work runs before the menu entry is selected.
     */
    private Fragment open(String label) {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        return selectMenu(controller.get(), label);
    }

    /**
     * Both page types share these helpers, and the instanceof check picks the matching
     * RecyclerView id.
     */
    private static RecyclerView grid(Fragment page) {
        return view(page, page instanceof FavoriteFragment ? R.id.rv_favorite : R.id.rv_history);
    }

    /** The list's toolbar, which the page hands to the activity's top bar. */
    private static <T extends View> T bar(Fragment page, int id) {
        // Any fragment other than these two fails the cast.
        View toolbar = page instanceof FavoriteFragment ? ((FavoriteFragment) page).getTopToolbar()
                : ((HistoryFragment) page).getTopToolbar();
        return toolbar.findViewById(id);
    }

    private static int count(Fragment page) {
        return grid(page).getAdapter().getItemCount();
    }

    private static View cell(Fragment page, int position) {
        // Idling first lets the RecyclerView lay out and bind. A position that is not bound gives
        // a null holder here.
        idle();
        return grid(page).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(Fragment page, int position) {
        return ((TextView) cell(page, position).findViewById(R.id.tv_title)).getText().toString();
    }

    /**
     * The dialog message is checked before confirming, so the test notices which confirmation
     * appeared, the one for deleting a selection or the one for clearing everything.
     */
    private static void confirmDelete(Fragment page, String message) {
        click(bar(page, R.id.btn_delete));
        DialogFragment confirm = (DialogFragment) page.getChildFragmentManager().findFragmentByTag("delete_confirm");
        assertEquals(message, ((TextView) confirm.getDialog().findViewById(R.id.tv_message)).getText().toString());
        click(confirm.getDialog().findViewById(R.id.btn_confirm_delete));
    }

    @Test
    public void favouriteSetInThePlayerIsListed() {
        loginAs(server, "13800000031");
        call(cb -> CommonHttpUtil.toggleVideoFavorite(101, 0, cb));
        Fragment page = open("收藏");
        waitUntil(() -> count(page) == 1);

        assertEquals("小熊一家", title(page, 0));
        View toolbar = bar(page, R.id.ll_toolbar);
        assertTrue(visible(toolbar));
        // The toolbar is moved into the activity's top controls frame, so its parent is that frame
        // and not the page.
        assertEquals(controller.get().findViewById(R.id.fl_settings_top_controls), toolbar.getParent());
    }

    @Test
    public void twoSelectedFavouritesAreDeleted() {
        loginAs(server, "13800000032");
        for (int id : new int[]{101, 102, 103}) {
            call(cb -> CommonHttpUtil.toggleVideoFavorite(id, 0, cb));
        }
        Fragment page = open("收藏");
        waitUntil(() -> count(page) == 3);
        // The title at position 2 is saved before rows 0 and 1 are deleted, so it must be the only
        // row left.
        String kept = title(page, 2);

        click(bar(page, R.id.btn_edit));
        click(cell(page, 0));
        click(cell(page, 1));
        confirmDelete(page, "删除后将无法恢复，\n确认删除吗？");
        waitUntil(() -> count(page) == 1);

        assertEquals(kept, title(page, 0));
        // The server holds one favourite too.
        assertEquals(1, favouriteIds().size());
    }

    @Test
    public void reloadInEditModeDropsTheStaleSelection() {
        loginAs(server, "13800000033");
        for (int id : new int[]{101, 102, 103}) {
            call(cb -> CommonHttpUtil.toggleVideoFavorite(id, 0, cb));
        }
        Fragment page = open("收藏");
        waitUntil(() -> count(page) == 3);
        click(bar(page, R.id.btn_edit));
        // The selection is the middle row, made before the reload.
        click(cell(page, 1));

        // The first entry goes away elsewhere; coming back reloads a shorter list.
        int first = favouriteIds().get(0);
        call(cb -> CommonHttpUtil.deleteVideoFavorite(String.valueOf(first), cb));
        // Pausing and resuming makes the page reload, and the list drops to 2.
        controller.pause().resume();
        waitUntil(() -> count(page) == 2);

        // Delete now finds nothing selected: the earlier selection did not survive the reload, and
        // the server still has both entries.
        click(bar(page, R.id.btn_delete));
        assertTrue(toastShown("请先选择要删除的内容"));
        assertEquals(2, favouriteIds().size());
    }

    @Test
    public void playedCollectionIsInHistoryAndCanBeCleared() {
        loginAs(server, "13800000034");
        // Fetching a collection's videos is what records it in history, here 102 and then 104.
        call(cb -> CommonHttpUtil.getCollectVideos(102, cb));
        call(cb -> CommonHttpUtil.getCollectVideos(104, cb));
        Fragment page = open("历史");
        waitUntil(() -> count(page) == 2);
        assertEquals("动物歌谣", title(page, 0));
        assertEquals("太空小队", title(page, 1));

        click(bar(page, R.id.btn_edit));
        // Select-all changes its own label, and the confirmation switches to the clear-everything
        // message.
        click(bar(page, R.id.btn_select_all));
        assertEquals("取消全选", ((TextView) bar(page, R.id.btn_select_all)).getText().toString());
        confirmDelete(page, "全部清空后将无法恢复，\n确认清空吗？");
        waitUntil(() -> count(page) == 0);

        assertTrue(visible(view(page, R.id.ll_empty)));
        assertFalse(visible(bar(page, R.id.ll_toolbar)));
        // The server's history data is an empty JSON array, so the clear reached it.
        assertEquals("[]", JSON.parseObject(call(cb -> CommonHttpUtil.getVideoHistory(1, 20, cb))).getString("data"));
    }

    @Test
    public void tapOpensThePlayerForMembersAndTheVipTipOtherwise() {
        loginAs(server, "13800000035");
        call(cb -> CommonHttpUtil.getCollectVideos(101, cb));
        Fragment page = open("历史");
        waitUntil(() -> count(page) == 1);

        // Without membership the tap shows VipTipDialog and no activity is started.
        click(cell(page, 0));
        waitUntil(() -> page.getChildFragmentManager().findFragmentByTag("VipTipDialog") != null);
        DialogFragment tip = (DialogFragment) page.getChildFragmentManager().findFragmentByTag("VipTipDialog");
        assertEquals("试看已结束，请开通会员",
                ((TextView) tip.getDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());

        // After the member level is raised, the same tap opens the player with collect id 101 and
        // video id 1001.
        server.setMemberLevel("13800000035", 1, 0);
        click(cell(page, 0));
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent, so it is stored at the moment it is
        // non-null.
        waitUntil(() -> (started[0] = shadowOf(controller.get()).getNextStartedActivity()) != null);
        assertEquals(VideoPlayerActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(101, started[0].getIntExtra("collect_id", 0));
        assertEquals(1001, started[0].getIntExtra("video_id", 0));
    }

    @Test
    public void loggedOutShowsTheEmptyState() {
        // No login: both pages show the empty state.
        Fragment favourites = open("收藏");
        assertTrue(visible(view(favourites, R.id.ll_empty)));
        assertFalse(visible(bar(favourites, R.id.ll_toolbar)));
        Fragment history = selectMenu(controller.get(), "历史");
        assertTrue(visible(view(history, R.id.ll_empty)));
        assertFalse(visible(grid(history)));
    }

    @Test
    public void logoutOnTheMemberTabEmptiesTheListWhenShownAgain() {
        loginAs(server, "13800000036");
        call(cb -> CommonHttpUtil.toggleVideoFavorite(101, 0, cb));
        Fragment page = open("收藏");
        waitUntil(() -> count(page) == 1);

        // Logging out on the member tab reuses the same favourites page, which shows 0 rows and
        // the empty view when it is selected again.
        Fragment member = selectMenu(controller.get(), "会员");
        click(view(member, R.id.btn_logout));
        waitUntil(() -> visible(view(member, R.id.ll_not_logged_in)));
        selectMenu(controller.get(), "收藏");
        assertEquals(0, count(page));
        assertTrue(visible(view(page, R.id.ll_empty)));
    }
}
