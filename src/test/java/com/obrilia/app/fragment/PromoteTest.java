/*
 * Robolectric tests of the promotion page: the balance, withdrawals, and the paged withdrawal and
 * income record dialogs. Each test gets a fresh ApiStubServer and usually logs in the seeded
 * PROMOTER. Results are read from the page and from dialogs found by tag in its child manager.
 * Record lists load ten rows per page, and scrolling to the end asks for the next page. When a
 * page comes back short, a footer row is added, which is why counts such as 13 and 23 appear.
 */
package com.obrilia.app.fragment;

import static com.obrilia.app.testutil.AccountScreens.click;
import static com.obrilia.app.testutil.AccountScreens.idle;
import static com.obrilia.app.testutil.AccountScreens.loginAs;
import static com.obrilia.app.testutil.AccountScreens.openSettings;
import static com.obrilia.app.testutil.AccountScreens.selectMenu;
import static com.obrilia.app.testutil.AccountScreens.toast;
import static com.obrilia.app.testutil.AccountScreens.view;
import static com.obrilia.app.testutil.AccountScreens.visible;
import static com.obrilia.app.testutil.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lzy.okgo.OkGo;
import com.obrilia.app.R;
import com.obrilia.app.activity.SettingsActivity;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import stub.api.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class PromoteTest {

    /** A seed member with a balance of 35.50 and two income records. */
    private static final String PROMOTER = "13900000000";

    /**
     * Fresh per test, so withdrawals made in one test never change another test's balance.
     */
    private ApiStubServer server;

    @Before
    public void startServer() {
        server = ApiStubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Fragment promotePage() {
        // Waits until the balance is no longer "0.00", taken as the sign that member data arrived.
        // It only suits members with a non-zero balance.
        Fragment promote = selectMenu(openSettings(null), "推广");
        waitUntil(() -> !"0.00".contentEquals(((TextView) view(promote, R.id.tv_balance)).getText()));
        return promote;
    }

    private static DialogFragment dialog(Fragment host, String tag) {
        // Idling inside the wait lets the dialog's show transaction commit before the lookup.
        waitUntil(() -> {
            idle();
            return host.getChildFragmentManager().findFragmentByTag(tag) != null;
        });
        return (DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag);
    }

    private static void fill(Dialog d, String amount, String account, String name) {
        ((EditText) d.findViewById(R.id.et_amount)).setText(amount);
        ((EditText) d.findViewById(R.id.et_alipay_account)).setText(account);
        ((EditText) d.findViewById(R.id.et_alipay_name)).setText(name);
    }

    /**
     * Submits a withdrawal straight to the server. Only onSuccess is overridden, so a refused
     * request leaves done false and the wait is not ended by this callback.
     */
    private static void withdrawOnServer(String amount) {
        boolean[] done = new boolean[1];
        CommonHttpUtil.applyCashOut(amount, "pay@example.com", "张三", new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                done[0] = true;
            }
        });
        waitUntil(() -> done[0]);
    }

    /**
     * Counts adapter rows, including a footer row once one is added.
     */
    private static int rows(DialogFragment d) {
        RecyclerView rv = d.getDialog().findViewById(R.id.rv_records);
        return rv.getAdapter().getItemCount();
    }

    private static void scrollToEnd(DialogFragment d) {
        RecyclerView rv = d.getDialog().findViewById(R.id.rv_records);
        // Scrolls to the last adapter position, then idles so the end-of-list load can fire and be
        // handled.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        idle();
    }

    @Test
    public void logoutOnTheMemberTabLeavesThePlaceholder() {
        loginAs(server, PROMOTER);
        SettingsActivity settings = openSettings(null);
        Fragment promote = selectMenu(settings, "推广");
        // Content is visible once the balance has loaded. After logout on the member tab,
        // returning shows the empty placeholder and hides the content.
        waitUntil(() -> "35.50".contentEquals(((TextView) view(promote, R.id.tv_balance)).getText()));
        assertTrue(visible(view(promote, R.id.ll_promote_content)));

        Fragment member = selectMenu(settings, "会员");
        click(view(member, R.id.btn_logout));
        waitUntil(() -> visible(view(member, R.id.ll_not_logged_in)));
        selectMenu(settings, "推广");
        assertTrue(visible(view(promote, R.id.ll_promote_empty)));
        assertFalse(visible(view(promote, R.id.ll_promote_content)));
    }

    @Test
    public void withdrawToAlipayLowersTheBalance() {
        loginAs(server, PROMOTER);
        Fragment promote = promotePage();
        assertEquals("35.50", ((TextView) view(promote, R.id.tv_balance)).getText().toString());

        click(view(promote, R.id.btn_withdraw));
        Dialog d = dialog(promote, "withdraw").getDialog();
        // The maximum line is filled by a separate request, so the test waits for it. The rate "5"
        // and the rest of the sentence sit in two TextViews.
        waitUntil(() -> ((TextView) d.findViewById(R.id.tv_max_withdrawable)).length() > 0);
        assertEquals("5", ((TextView) d.findViewById(R.id.tv_rate)).getText().toString());
        assertEquals("%，可提取35.50元", ((TextView) d.findViewById(R.id.tv_max_withdrawable)).getText().toString());

        fill(d, "10", "pay@example.com", "张三");
        click(d.findViewById(R.id.btn_submit));
        // 35.50 − 10 = 25.50, and tv_balance_get then shows 10.00.
        waitUntil(() -> "25.50".contentEquals(((TextView) view(promote, R.id.tv_balance)).getText()));
        assertEquals("提交成功", toast());
        assertEquals("10.00", ((TextView) view(promote, R.id.tv_balance_get)).getText().toString());
    }

    @Test
    public void withdrawAmountChecks() {
        loginAs(server, PROMOTER);
        Fragment promote = promotePage();
        click(view(promote, R.id.btn_withdraw));
        Dialog d = dialog(promote, "withdraw").getDialog();

        // Each row holds an amount, account, name and the expected toast. The last case is 35.51,
        // one cent over the 35.50 balance, so the server refuses it and its message is shown.
        String[][] cases = {
                {"", "pay@example.com", "张三", "请输入提取金额"},
                {"5", "", "张三", "请输入支付宝账号"},
                {"5", "pay@example.com", "", "请输入支付宝实名姓名"},
                // A refusal: the server's message is shown.
                {"35.51", "pay@example.com", "张三", "提取金额超过可提取余额"},
        };
        for (String[] c : cases) {
            fill(d, c[0], c[1], c[2]);
            click(d.findViewById(R.id.btn_submit));
            waitUntil(() -> c[3].equals(toast()));
        }
        // After every rejection the dialog stays open and the balance is unchanged.
        assertTrue(d.isShowing());
        assertEquals("35.50", ((TextView) view(promote, R.id.tv_balance)).getText().toString());
    }

    /** Twelve withdrawals on the server, 1.11 to 1.22, newest first in the records. */
    private void twelveWithdrawals() {
        loginAs(server, PROMOTER);
        for (int i = 1; i <= 12; i++) {
            // i = 1 gives "1.11" and i = 12 gives "1.22". 10 + i stays two digits for i up to 12.
            withdrawOnServer("1." + (10 + i));
        }
    }

    private DialogFragment withdrawRecords() {
        twelveWithdrawals();
        Fragment promote = promotePage();
        click(view(promote, R.id.btn_withdraw_record));
        DialogFragment records = dialog(promote, "withdraw_record");
        // The first page holds the ten newest, 1.22 down to 1.13.
        waitUntil(() -> rows(records) == 10);
        return records;
    }

    @Test
    public void withdrawRecordsPageUntilTheLastPage() {
        DialogFragment records = withdrawRecords();

        scrollToEnd(records);
        // Page 2 holds the first two requests; the footer row closes the list.
        waitUntil(() -> rows(records) == 13);
        RecyclerView rv = records.getDialog().findViewById(R.id.rv_records);
        // A second scroll to the end must not request another page once the footer is there.
        scrollToEnd(records);
        assertEquals(13, rows(records));
        assertNotNull(rv.findViewHolderForAdapterPosition(12));
        assertEquals("-到底了-", ((TextView) rv.findViewHolderForAdapterPosition(12).itemView).getText().toString());
        assertEquals("提现1.11", ((TextView) rv.findViewHolderForAdapterPosition(11).itemView
                .findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void failedLoadMoreRetriesTheSamePage() {
        DialogFragment records = withdrawRecords();

        // Page 2 fails while the server is down...
        server.stop();
        scrollToEnd(records);
        waitUntil(() -> toast() != null && toast().equals(records.getString(R.string.load_failure)));
        // (Asks sent meanwhile fail first: the fresh server would take their old session for an expired one.)
        waitUntil(() -> OkGo.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0);
        // ...and is asked for again once it is back (fresh state, same records).
        server = ApiStubServer.start();
        twelveWithdrawals();
        RecyclerView rv = records.getDialog().findViewById(R.id.rv_records);
        rv.scrollToPosition(0);
        idle();
        scrollToEnd(records);
        waitUntil(() -> rows(records) > 10);
        assertEquals(13, rows(records));
    }

    @Test
    public void aPullWhileTheNextPageLoadsKeepsThePagesInOrder() throws Exception {
        // twelveWithdrawals also logs in. Ten more, 0.11 to 0.20, give 22 in total, the newest
        // being the 0.x ones.
        twelveWithdrawals();
        for (int i = 1; i <= 10; i++) {
            withdrawOnServer("0." + (10 + i));
        }
        Fragment promote = promotePage();
        click(view(promote, R.id.btn_withdraw_record));
        DialogFragment records = dialog(promote, "withdraw_record");
        waitUntil(() -> rows(records) == 10);

        // scrollBy asks for page 2 at once; the pull comes before its reply.
        RecyclerView rv = records.getDialog().findViewById(R.id.rv_records);
        // A large scrollBy reaches the end at once and asks for page 2.
        rv.scrollBy(0, 100_000);
        SwipeRefreshLayout swipe = records.getDialog().findViewById(R.id.swipe_refresh);
        // Reflection on SwipeRefreshLayout's private mListener calls onRefresh directly, with no
        // gesture. It depends on that field name existing in the library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // 20 rows means page 1 and page 2 both arrived without duplicates or gaps, despite the
        // refresh racing the load.
        waitUntil(() -> rows(records) == 20);
        scrollToEnd(records);
        // Page 3 holds the first two withdrawals; the footer row closes the list.
        waitUntil(() -> rows(records) > 20);
        // 20 + the two oldest withdrawals + the footer = 23.
        assertEquals(23, rows(records));
    }

    @Test
    public void incomeRecordsListTheRelatedMembers() {
        loginAs(server, PROMOTER);
        Fragment promote = promotePage();
        click(view(promote, R.id.btn_income_record));
        DialogFragment records = dialog(promote, "income_record");
        // The list is expected to show 3 rows once loaded.
        waitUntil(() -> rows(records) == 3);
        RecyclerView rv = records.getDialog().findViewById(R.id.rv_records);
        scrollToEnd(records);
        TextView name = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_name);
        TextView amount = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_amount);
        // Row 0 shows the related member's masked phone and the income amount.
        assertEquals("139****0002", name.getText().toString());
        assertEquals("¥23.00", amount.getText().toString());
    }
}
