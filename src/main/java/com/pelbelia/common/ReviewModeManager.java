/*
 * Asks the backend whether the app is in review mode for this platform, channel and version,
 * stores the answer and a list of module keys to hide, and runs queued callbacks on the main
 * thread once the check ends. checkReviewMode sends the request, and its callback parses the
 * result into mIsReviewMode and mHiddenModules before calling markChecked. markChecked flips
 * mChecked once and drains the callbacks that whenReady queued. After that, whenReady posts new
 * callbacks at once. Until the check ends, isReviewMode and isModuleHidden return false.
 */
package com.pelbelia.common;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelbelia.common.http.ApiCallback;
import com.pelbelia.common.http.CommonHttpUtil;
import com.pelbelia.common.utils.ChannelUtil;
import com.pelbelia.common.utils.L;

import java.util.ArrayList;
import java.util.List;

/**
 * 审核模式管理器
 * 按平台、渠道和版本调用后端 API 检查当前是否处于审核模式。
 * 支持异步回调：通过 whenReady() 在检测完成后于主线程执行回调。
 */
public class ReviewModeManager {

    private static final String TAG = "ReviewMode";

    // 需要隐藏的模块标识
    public static final String MODULE_REDEEM_CODE = "redeem_code";
    public static final String MODULE_MEMBER_CONSULT = "member_consult";
    public static final String MODULE_HISTORY = "history";
    public static final String MODULE_FAVORITE = "favorite";
    public static final String MODULE_PROMOTION = "promotion";
    public static final String MODULE_VIP_VIDEO = "vip_video";
    public static final String MODULE_FUNCTIONS = "functions";
    public static final String MODULE_SHARE = "share";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ReviewModeManager sInstance;

    private boolean mIsReviewMode = false;
    /**
     * Set only by markChecked and never reset, so a finished check stays finished even if
     * checkReviewMode is called again.
     */
    private boolean mChecked = false;
    /**
     * Replaced as a whole after a successful parse, never changed in place. It starts empty, so no
     * module is hidden before the result arrives.
     */
    private List<String> mHiddenModules = new ArrayList<>();
    /**
     * Bound to the main looper, so callbacks run on the main thread whatever thread delivers the
     * HTTP result.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds callbacks registered before the check ends, and also serves as the lock that orders
     * whenReady against markChecked.
     */
    private final List<Runnable> mReadyCallbacks = new ArrayList<>();

    private ReviewModeManager() {
    }

    public static ReviewModeManager getInstance() {
        if (sInstance == null) {
            synchronized (ReviewModeManager.class) {
                if (sInstance == null) {
                    sInstance = new ReviewModeManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 发起 HTTP 请求检查审核模式，请求结束（成功或失败）后标记检测完成。
     */
    public void checkReviewMode() {
        final String platform = "Android";
        final String storeCode = ChannelUtil.getChannel(CommonAppContext.getInstance());
        final String version = CommonAppConfig.getInstance().getVersion();

        L.e(TAG, "checkReviewMode: platform=" + platform
                + ", store=" + storeCode
                + ", version=" + version);

        CommonHttpUtil.checkReviewMode(platform, storeCode, version, new ApiCallback() {
            @Override
            public void onSuccess(int code, String msg, String info) {
                try {
                    JSONObject obj = JSON.parseObject(info);
                    if (obj != null) {
                        // A missing or absent key reads as false, so a response without it leaves
                        // review mode off.
                        boolean isReview = obj.getBooleanValue("is_review_mode");
                        String modulesJson = obj.getString("hidden_modules");
                        List<String> modules = JSON.parseArray(modulesJson, String.class);
                        // A missing hidden_modules field falls back to an empty list, so
                        // mHiddenModules is never set to null here.
                        if (modules == null) {
                            modules = new ArrayList<>();
                        }

                        // Both fields are assigned only after both values parsed, so an exception
                        // above leaves the previous values untouched.
                        mIsReviewMode = isReview;
                        mHiddenModules = modules;

                        L.e(TAG, "result: isReviewMode=" + isReview
                                + ", hiddenModules=" + modules);
                    }
                } catch (Exception e) {
                    L.e(TAG, "parse error: " + e.getMessage());
                }
                // Runs after a parse failure as well, so waiting callbacks still fire, with review
                // mode left at its earlier value.
                markChecked();
            }

            @Override
            public void onError() {
                L.e(TAG, "checkReviewMode request failed");
                // A failed request still ends the check. Callers proceed with review mode off and
                // no hidden modules.
                markChecked();
            }
        });
    }

    /**
     * 注册检测完成回调。如果检测已完成，投递到主线程执行。
     * 否则加入等待队列，检测完成后在主线程依次执行。
     */
    public void whenReady(Runnable callback) {
        if (callback == null) return;
        synchronized (mReadyCallbacks) {
            // The test and the enqueue share the lock with markChecked, so a callback cannot slip
            // in after the queue is drained and then be lost.
            if (mChecked) {
                mMainHandler.post(callback);
            } else {
                mReadyCallbacks.add(callback);
            }
        }
    }

    private void markChecked() {
        final List<Runnable> pending;
        synchronized (mReadyCallbacks) {
            // A second call is a no-op, so each queued callback runs only once.
            if (mChecked) return;
            mChecked = true;
            // The queue is copied and cleared under the lock. The copy then runs outside it, in
            // registration order, inside one posted Runnable.
            pending = new ArrayList<>(mReadyCallbacks);
            mReadyCallbacks.clear();
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Runnable r : pending) {
                    r.run();
                }
            }
        });
    }

    public boolean isReviewMode() {
        return mIsReviewMode;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public boolean isModuleHidden(String module) {
        // Both conditions must hold. For example, with the list ["share"] but review mode off,
        // isModuleHidden("share") returns false.
        return mIsReviewMode && mHiddenModules != null && mHiddenModules.contains(module);
    }

    public List<String> getHiddenModules() {
        return mHiddenModules != null ? mHiddenModules : new ArrayList<String>();
    }
}
