/*
 * Turns a raw OkGo string response into business callbacks. convertResponse reads the whole body
 * as a string, or an empty string when there is none, and onSuccess parses it with fastjson.
 * success=true goes to onSuccess(data, message); anything else goes to onError(code, message).
 * Blank bodies, parse exceptions and HTTP or network failures all end in the no-argument
 * onError(), which does nothing unless a subclass overrides it.
 */
package com.obrilia.app.wordgame.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.callback.AbsCallback;
import com.pelbelia.common.utils.L;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * UXA 接口统一响应回调基类。
 * <p>
 * 按 {@code {code, message, data, success}} 结构解析返回值：
 * - {@code success=true} → onSuccess(dataJson, message)
 * - {@code success=false} → onError(code, message)
 * - 返回体为空或解析异常 → onError()
 * - HTTP 错误（4xx/5xx/网络异常）→ onError()
 */
public abstract class UxaApiCallback extends AbsCallback<String> {

    /**
     * 业务成功回调。调用方再根据 data 字段自行解析业务数据。
     *
     * @param data    data 字段对应的 JSON 字符串
     * @param message 接口返回的 message
     */
    public abstract void onSuccess(String data, String message);

    /**
     * 业务失败回调（success=false），默认转发到 {@link #onError()}。
     */
    public void onError(String code, String message) {
        onError();
    }

    /**
     * 网络/解析异常等无业务语义的失败。
     */
    public void onError() {
    }

    @Override
    public String convertResponse(Response response) throws Throwable {
        // A missing body becomes an empty string, which onSuccess below treats as a failure.
        ResponseBody body = response.body();
        if (body == null) {
            return "";
        }
        // string() reads the entire body into memory and can be consumed only once per response.
        return body.string();
    }

    @Override
    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
        String body = response.body();
        if (body == null || body.trim().isEmpty()) {
            L.e("UXA返回值异常--->body = null or empty");
            onError();
            return;
        }
        try {
            JSONObject json = JSON.parseObject(body);
            // getBooleanValue yields false when "success" is absent or null, so such a body takes
            // the failure branch.
            boolean success = json.getBooleanValue("success");
            String message = json.getString("message");
            if (success) {
                // data is handed over as raw JSON text, or null if the field is absent; parsing it
                // is up to the subclass.
                String data = json.getString("data");
                onSuccess(data, message);
            } else {
                String code = json.getString("code");
                L.e("UXA返回值异常--->code: " + code + " message: " + message);
                onError(code, message);
            }
        } catch (Exception e) {
            // This also catches exceptions thrown inside the subclass's own onSuccess or
            // onError(code, message), which then end in onError() as well.
            L.e("UXA解析异常--->" + e.getMessage());
            onError();
        }
    }

    @Override
    public void onError(com.lzy.okgo.model.Response<String> response) {
        Throwable e = response.getException();
        L.e("UXA请求错误---->" + (e != null ? (e.getClass() + " : " + e.getMessage()) : "unknown error"));
        onError();
    }
}
