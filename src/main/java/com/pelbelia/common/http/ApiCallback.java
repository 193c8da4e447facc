/*
 * Turns each OkGo string response into app callbacks. The raw body is read as text and parsed as
 * JSON. Body code 1 goes to the abstract onSuccess with the "data" field as a string, and other
 * codes go to onError(code, msg). An HTTP or body code of 401 goes to a static token-expiry
 * routine shared by all instances. The default onError variants all end in the no-arg onError, so
 * subclasses can override only that hook.
 */
package com.pelbelia.common.http;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.request.base.Request;
import com.pelbelia.common.CommonAppConfig;
import com.pelbelia.common.R;
import com.pelbelia.common.event.LoginInvalidEvent;
import com.pelbelia.common.utils.L;
import com.pelbelia.common.utils.ToastUtil;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public abstract class ApiCallback extends AbsCallback<String> {

    /**
     * Static, so when parallel requests all fail with 401, login is cleared and LoginInvalidEvent
     * is posted only once per 2-second window.
     */
    private static final AtomicBoolean sTokenInvalidHandling = new AtomicBoolean(false);
    /**
     * Main-looper handler that only schedules the reset of the flag above.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public String convertResponse(Response response) throws Throwable {
        // Whole body read as text; OkGo hands this string to onSuccess as response.body().
        return response.body().string();
    }

    @Override
    public void onStart(Request<String, ? extends Request> request) {
    }

    @Override
    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
        // HTTP-level 401 is checked before any parsing, so an expired token never reaches the
        // subclass.
        if (response.code() == 401) {
            handleTokenInvalid();
            return;
        }
        String info = response.body();
        if (info == null) {
            L.e("API返回值异常--->body = null");
            onError();
            return;
        }
        try {
            JSONObject obj = JSON.parseObject(info);
            // getIntValue gives 0 when "code" is absent, so such a body ends in onError(0, msg).
            int code = obj.getIntValue("code");
            String msg = obj.getString("msg");
            if (code == 1) {
                // For example, {"code":1,"msg":"ok","data":{"id":5}} passes the text {"id":5} as
                // info.
                onSuccess(code, msg, obj.getString("data"));
            } else if (code == 401) {
                handleTokenInvalid();
            } else {
                L.e("API返回值异常--->code: " + code + " msg: " + msg);
                onError(code, msg);
            }
        } catch (Exception e) {
            L.e("API解析异常--->" + e.getMessage());
            // Non-JSON text or a non-object body lands here rather than reaching the subclass.
            onError();
        }
    }

    private void handleTokenInvalid() {
        // Only the first caller wins the compareAndSet. Others inside the window return at once,
        // so their callback gets neither success nor error.
        if (sTokenInvalidHandling.compareAndSet(false, true)) {
            CommonAppConfig.getInstance().clearLoginInfo();
            EventBus.getDefault().post(new LoginInvalidEvent());
            ToastUtil.show("登录已过期，请重新登录");
            // After 2000 ms the flag is cleared, so a later expiry is handled again.
            sMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sTokenInvalidHandling.set(false);
                }
            }, 2000);
        }
    }

    @Override
    public void onError(com.lzy.okgo.model.Response<String> response) {
        Throwable throwable = response.getException();
        L.e("API请求错误---->" + throwable.getClass() + " : " + throwable.getMessage());
        if (response.code() == 401) {
            handleTokenInvalid();
            return;
        }
        // Only network-level failures show the load-failure toast; every other exception is just
        // logged.
        if (throwable instanceof SocketTimeoutException
                || throwable instanceof ConnectException
                || throwable instanceof UnknownHostException
                || throwable instanceof UnknownServiceException
                || throwable instanceof SocketException) {

            ToastUtil.show(R.string.load_failure);
        }
        // Every non-401 transport failure ends in the no-arg hook.
        onError();
    }

    public abstract void onSuccess(int code, String msg, String info);

    /**
     * Default routing: 401 goes to token handling and any other code to onError(). An override
     * that skips super loses this 401 check, though onSuccess already catches body code 401 first.
     */
    public void onError(int code, String msg) {
        if (code == 401) {
            handleTokenInvalid();
            return;
        }
        onError();
    }

    /**
     * Empty by default; it is the final hook for every non-401 failure path.
     */
    public void onError() {

    }
}
