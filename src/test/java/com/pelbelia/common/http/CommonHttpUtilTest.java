package com.pelbelia.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.obrilia.app.testutil.TestSupport;
import com.pelbelia.common.CommonAppConfig;
import com.pelbelia.common.bean.CashOutRecordListBean;
import com.pelbelia.common.bean.RecommendBean;
import com.pelbelia.common.bean.UserInfoBean;
import com.pelbelia.common.bean.VideoHistoryListBean;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import stub.api.ApiStubServer;

/** The app's API calls against the API stand-in, as the callers' ApiCallbacks receive them. */
@RunWith(RobolectricTestRunner.class)
public class CommonHttpUtilTest {

    private static ApiStubServer server;

    @BeforeClass
    public static void startServer() {
        server = ApiStubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** What one callback received: code/msg/data on success, code/msg on a server error. */
    private static final class Reply {
        boolean done;
        boolean success;
        int code;
        String msg;
        String data;
    }

    private static Reply call(Consumer<ApiCallback> request) {
        final Reply reply = new Reply();
        request.accept(new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                reply.success = true;
                reply.code = code;
                reply.data = info;
                reply.done = true;
            }

            @Override
            public void onError(int code, String msg) {
                reply.code = code;
                reply.msg = msg;
                reply.done = true;
            }

            @Override
            public void onError() {
                reply.done = true;
            }
        });
        TestSupport.waitUntil(() -> reply.done);
        return reply;
    }

    private static void loginAs(String mobile) {
        String[] m = server.login(mobile);
        CommonAppConfig.getInstance().setLoginInfo(m[0], m[1]);
    }

    @Test
    public void smsCodeLogsInAndItsTokenAuthorisesUserInfo() {
        Reply sent = call(cb -> CommonHttpUtil.sendMobileCode("login", "13800000011", cb));
        String key = JSON.parseObject(sent.data).getString("key");

        Reply wrong = call(cb -> CommonHttpUtil.loginBySms("13800000011", "x", key, cb));
        assertFalse(wrong.success);
        assertEquals("验证码错误", wrong.msg);

        Reply login = call(cb -> CommonHttpUtil.loginBySms("13800000011",
                server.lastSmsCode("13800000011"), key, cb));
        assertTrue(login.success);
        CommonAppConfig.getInstance().setLoginInfo(JSON.parseObject(login.data).getString("member_id"),
                JSON.parseObject(login.data).getString("token"));

        UserInfoBean user = JSON.parseObject(call(CommonHttpUtil::getUserInfo).data, UserInfoBean.class);
        assertEquals("13800000011", user.getMobile());
        assertEquals(0, user.getLevel());
        // A code is good for one login only.
        assertFalse(call(cb -> CommonHttpUtil.loginBySms("13800000011",
                server.lastSmsCode("13800000011"), key, cb)).success);
    }

    @Test
    public void collectionsOfACategoryAreListed() {
        List<RecommendBean> list = JSON.parseArray(
                call(cb -> CommonHttpUtil.getCollectByCate(1, cb)).data, RecommendBean.class);
        List<Integer> ids = new ArrayList<>();
        for (RecommendBean bean : list) ids.add(bean.getId());
        assertEquals(List.of(101, 102), ids);
        assertEquals(3, list.get(0).getVideoCount());
        assertEquals(1001, list.get(0).getVideos().get(0).getVideoId());
    }

    @Test
    public void favouriteTogglesAndWatchingIsRecordedInHistory() {
        loginAs("13800000012");
        Reply on = call(cb -> CommonHttpUtil.toggleVideoFavorite(103, 1022, cb));
        assertEquals(1, JSON.parseObject(on.data).getIntValue("is_favorite"));
        VideoHistoryListBean favs = JSON.parseObject(
                call(cb -> CommonHttpUtil.getVideoFavorite(1, 20, cb)).data, VideoHistoryListBean.class);
        assertEquals(103, favs.getData().get(0).getCollectId());
        assertEquals(1022, favs.getData().get(0).getVideoId());
        Reply off = call(cb -> CommonHttpUtil.toggleVideoFavorite(103, 1022, cb));
        assertEquals(0, JSON.parseObject(off.data).getIntValue("is_favorite"));
        assertEquals(0, JSON.parseObject(call(cb -> CommonHttpUtil.getVideoFavoriteStatus(103, cb)).data)
                .getIntValue("is_favorite"));

        call(cb -> CommonHttpUtil.getCollectVideos(104, cb));
        VideoHistoryListBean history = JSON.parseObject(
                call(cb -> CommonHttpUtil.getVideoHistory(1, 20, cb)).data, VideoHistoryListBean.class);
        assertEquals(104, history.getData().get(0).getCollectId());
        call(cb -> CommonHttpUtil.deleteVideoHistory("104", cb));
        assertTrue(JSON.parseObject(call(cb -> CommonHttpUtil.getVideoHistory(1, 20, cb)).data,
                VideoHistoryListBean.class).getData().isEmpty());
    }

    @Test
    public void cashOutsTakeTheBalanceAndArePaged() {
        loginAs("13800000013");
        server.setBalance("13800000013", 30);
        for (String amount : new String[]{"10", "10.50", "5"}) {
            assertTrue(call(cb -> CommonHttpUtil.applyCashOut(amount, "a@pay", "张三", cb)).success);
        }
        CashOutRecordListBean page2 = JSON.parseObject(
                call(cb -> CommonHttpUtil.getCashOutRecords(2, 2, cb)).data, CashOutRecordListBean.class);
        assertEquals(2, page2.getCurrentPage());
        assertEquals(2, page2.getLastPage());
        assertEquals(1, page2.getData().size());
        // Oldest last; the fee is the withdraw rate (5%) of the amount.
        assertEquals("10.00", page2.getData().get(0).getApplyMoney());
        assertEquals("0.50", page2.getData().get(0).getServiceMoney());
        assertEquals("9.50", page2.getData().get(0).getMoney());
        assertEquals(4.5, JSON.parseObject(call(CommonHttpUtil::getWithdrawInfo).data)
                .getDoubleValue("balance"), 0.001);
    }

    @Test
    public void withdrawBeyondBalanceOrWithoutAccountIsRejected() {
        loginAs("13800000014");
        server.setBalance("13800000014", 8);
        Reply tooMuch = call(cb -> CommonHttpUtil.applyCashOut("8.01", "a@pay", "张三", cb));
        assertFalse(tooMuch.success);
        assertNotNull(tooMuch.msg);
        assertFalse(call(cb -> CommonHttpUtil.applyCashOut("0", "a@pay", "张三", cb)).success);
        assertFalse(call(cb -> CommonHttpUtil.applyCashOut("5", "", "张三", cb)).success);
        assertEquals(8.0, JSON.parseObject(call(CommonHttpUtil::getBalanceStat).data)
                .getDoubleValue("balance"), 0.001);
    }

    @Test
    public void onlyAKnownUnusedRedeemCodeRaisesTheLevel() {
        loginAs("13800000015");
        Reply unknown = call(cb -> CommonHttpUtil.redeem("NOPE", cb));
        assertFalse(unknown.success);
        assertEquals("兑换码无效", unknown.msg);

        server.addRedeemCode("VIP30", 2, 30);
        assertTrue(call(cb -> CommonHttpUtil.redeem("VIP30", cb)).success);
        UserInfoBean user = JSON.parseObject(call(CommonHttpUtil::getUserInfo).data, UserInfoBean.class);
        assertEquals(2, user.getLevel());
        assertTrue(user.getExpiredAt() > 0);
        assertFalse(call(cb -> CommonHttpUtil.redeem("VIP30", cb)).success);
    }

    @Test
    public void noticeDetailMarksItRead() {
        loginAs("13800000016");
        server.addNotice("维护通知", "<p>今晚维护</p>");
        assertTrue(JSON.parseObject(call(CommonHttpUtil::hasUnreadNotice).data).getBooleanValue("has_unread"));
        int newest = JSON.parseObject(call(cb -> CommonHttpUtil.getNoticeList(1, 10, cb)).data)
                .getJSONArray("data").getJSONObject(0).getIntValue("id");
        call(cb -> CommonHttpUtil.getNoticeDetail(newest, cb));
        call(cb -> CommonHttpUtil.getNoticeDetail(1, cb));
        assertFalse(JSON.parseObject(call(CommonHttpUtil::hasUnreadNotice).data).getBooleanValue("has_unread"));
    }
}
