/*
 * Sends every request through the private post helper. It trims one trailing slash from HOST,
 * appends the path, tags the request with that path, and adds the token header only when
 * CommonAppConfig reports a login. Each public method adds its form parameters and starts the call
 * with execute(callback), so it returns at once and the result arrives through the callback.
 */
package com.pelbelia.common.http;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;
import com.pelbelia.common.CommonAppConfig;

/**
 * 公共接口：每个方法向 CommonAppConfig.HOST 发一个 POST 表单请求，登录后带上 header "token"，
 * 回复交给调用方的 ApiCallback（信封 {code,msg,data}）。
 */
public class CommonHttpUtil {

    private CommonHttpUtil() {
    }

    /**
     * A host ending in "/" joined with "/api/app/version" yields one slash between them; only a
     * single trailing slash is removed, so a host ending in "//" keeps one.
     */
    private static PostRequest<String> post(String path) {
        String host = CommonAppConfig.HOST;
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        // The path doubles as the OkGo tag, so all pending calls to one endpoint share a tag and
        // can be cancelled together by it.
        PostRequest<String> request = OkGo.<String>post(host + path).tag(path);
        CommonAppConfig config = CommonAppConfig.getInstance();
        // The check runs on every request, so calls made after clearLoginInfo go out without the
        // header; a token alone is not enough, since isLogin also needs a uid.
        if (config.isLogin()) {
            request.headers("token", config.getToken());
        }
        return request;
    }

    // ==================== 应用 ====================

    /** 审核模式检查 */
    public static void checkReviewMode(String platform, String storeCode, String version, ApiCallback callback) {
        post("/api/app/review_mode").params("platform", platform).params("store_code", storeCode)
                .params("version", version).execute(callback);
    }

    /** 商务配置：咨询二维码、企业微信二维码、合作邮箱 */
    public static void getBusinessConfig(ApiCallback callback) {
        post("/api/app/business_config").execute(callback);
    }

    /** 检查新版本 */
    public static void checkVersion(String version, ApiCallback callback) {
        post("/api/app/version").params("version", version).execute(callback);
    }

    // ==================== 登录与会员 ====================

    /** 发送短信验证码，data.key 供验证码登录使用 */
    public static void sendMobileCode(String type, String mobile, ApiCallback callback) {
        post("/api/sms/send").params("type", type).params("mobile", mobile).execute(callback);
    }

    /** 验证码登录 */
    public static void loginBySms(String mobile, String code, String smsKey, ApiCallback callback) {
        // smsKey is sent as sms_key and ties this code to the earlier sendMobileCode reply.
        post("/api/login/sms").params("mobile", mobile).params("code", code).params("sms_key", smsKey)
                .execute(callback);
    }

    /** 一键登录：loginToken 由 JVerification 给出 */
    public static void loginByOneClick(String loginToken, String operator, ApiCallback callback) {
        // Sent before a new token exists, so post adds a token header only if an older session is
        // still stored.
        post("/api/login/one_click").params("login_token", loginToken).params("operator", operator)
                .execute(callback);
    }

    public static void getUserInfo(ApiCallback callback) {
        post("/api/member/info").execute(callback);
    }

    public static void logout(ApiCallback callback) {
        // This call does not touch the stored uid and token; clearLoginInfo does that.
        post("/api/member/logout").execute(callback);
    }

    /** 注销账号 */
    public static void cancelAccount(ApiCallback callback) {
        post("/api/member/cancel").execute(callback);
    }

    /** 兑换码 */
    public static void redeem(String code, ApiCallback callback) {
        post("/api/member/redeem").params("code", code).execute(callback);
    }

    // ==================== 视频 ====================

    public static void getVideoCategories(ApiCallback callback) {
        post("/api/video/categories").execute(callback);
    }

    /** 首页合集：all=true 看全部，false 热门推荐 */
    public static void getHomeCollections(boolean all, ApiCallback callback) {
        // The boolean goes out in the form as 1 or 0.
        post("/api/video/home").params("all", all ? 1 : 0).execute(callback);
    }

    public static void getCollectByCate(int cateId, ApiCallback callback) {
        post("/api/video/collects").params("cate_id", cateId).execute(callback);
    }

    /** 合集下的视频（登录时服务端记入观看历史） */
    public static void getCollectVideos(int collectId, ApiCallback callback) {
        post("/api/video/collect_videos").params("collect_id", collectId).execute(callback);
    }

    public static void getVideoFavoriteStatus(int collectId, ApiCallback callback) {
        post("/api/favorite/status").params("collect_id", collectId).execute(callback);
    }

    /** 收藏/取消收藏，data.is_favorite 为新状态 */
    public static void toggleVideoFavorite(int collectId, int videoId, ApiCallback callback) {
        post("/api/favorite/toggle").params("collect_id", collectId).params("video_id", videoId)
                .execute(callback);
    }

    public static void getVideoFavorite(int page, int limit, ApiCallback callback) {
        // page and limit are sent exactly as given, with no range check here, so 0 or negative
        // values reach the server unchanged.
        post("/api/favorite/list").params("page", page).params("limit", limit).execute(callback);
    }

    /** collectIds: 逗号分隔的合集 id */
    public static void deleteVideoFavorite(String collectIds, ApiCallback callback) {
        // The string is sent as is, so the caller must join the ids beforehand, for example
        // "3,7,12".
        post("/api/favorite/delete").params("collect_ids", collectIds).execute(callback);
    }

    public static void getVideoHistory(int page, int limit, ApiCallback callback) {
        post("/api/history/list").params("page", page).params("limit", limit).execute(callback);
    }

    /** collectIds: 逗号分隔的合集 id */
    public static void deleteVideoHistory(String collectIds, ApiCallback callback) {
        post("/api/history/delete").params("collect_ids", collectIds).execute(callback);
    }

    // ==================== 通知 ====================

    public static void getNoticeList(int page, int limit, ApiCallback callback) {
        post("/api/notice/list").params("page", page).params("limit", limit).execute(callback);
    }

    /** 通知详情（同时标记已读） */
    public static void getNoticeDetail(int noticeId, ApiCallback callback) {
        post("/api/notice/detail").params("id", noticeId).execute(callback);
    }

    public static void hasUnreadNotice(ApiCallback callback) {
        post("/api/notice/unread").execute(callback);
    }

    // ==================== 文章 ====================

    public static void getArticleCategories(ApiCallback callback) {
        post("/api/article/categories").execute(callback);
    }

    public static void getArticleList(String type, int cateId, ApiCallback callback) {
        // type is sent unchanged together with cate_id.
        post("/api/article/list").params("type", type).params("cate_id", cateId).execute(callback);
    }

    /** type: user_agreement / privacy_policy / children_privacy_policy */
    public static void getArticleInfo(String type, ApiCallback callback) {
        post("/api/article/info").params("type", type).execute(callback);
    }

    // ==================== 推广收益 ====================

    public static void getBalanceStat(ApiCallback callback) {
        post("/api/wallet/stat").execute(callback);
    }

    public static void getWithdrawInfo(ApiCallback callback) {
        post("/api/wallet/withdraw_info").execute(callback);
    }

    /** 申请提现到支付宝 */
    public static void applyCashOut(String amount, String alipayAccount, String realName, ApiCallback callback) {
        // amount is a String sent exactly as the caller passes it; no parsing, rounding or limit
        // check happens here.
        post("/api/wallet/cash_out").params("amount", amount).params("alipay_account", alipayAccount)
                .params("real_name", realName).execute(callback);
    }

    public static void getCashOutRecords(int page, int limit, ApiCallback callback) {
        // Same page and limit form as the other list calls, with no checks on either value.
        post("/api/wallet/cash_out_records").params("page", page).params("limit", limit).execute(callback);
    }

    public static void getIncomeRecord(int page, int limit, ApiCallback callback) {
        post("/api/wallet/income_records").params("page", page).params("limit", limit).execute(callback);
    }
}
