/*
 * Part of the OkGo stand-in (see com.lzy.okgo.OkGo): a request with a tag, parameters and headers,
 * run on OkHttp's dispatcher. HTTP 404 and 5xx go to onError, any other status to onSuccess.
 */
package com.lzy.okgo.request.base;

import android.os.Handler;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;

public abstract class Request<T, R extends Request> {

    protected final String url;
    protected final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private Object tag;

    protected Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(String key, String value) {
        params.put(key, value);
        return (R) this;
    }

    public R params(String key, int value) {
        return params(key, String.valueOf(value));
    }

    @SuppressWarnings("unchecked")
    public R headers(String key, String value) {
        headers.put(key, value);
        return (R) this;
    }

    protected abstract okhttp3.Request.Builder build();

    public void execute(final AbsCallback<T> callback) {
        okhttp3.Request.Builder builder = build().tag(tag);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        final Handler delivery = OkGo.getInstance().getDelivery();
        callback.onStart(this);
        OkGo.getInstance().getOkHttpClient().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(call, delivery, callback, new Response<T>(-1, null, e), false);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                int code = response.code();
                try {
                    if (code == 404 || code >= 500) {
                        deliver(call, delivery, callback, new Response<T>(code, null,
                                new IOException("HTTP " + code + " " + response.message())), false);
                        return;
                    }
                    T body = callback.convertResponse(response);
                    deliver(call, delivery, callback, new Response<>(code, body, null), true);
                } catch (Throwable t) {
                    deliver(call, delivery, callback, new Response<T>(code, null, t), false);
                } finally {
                    response.close();
                }
            }
        });
    }

    /** Posts the outcome to the main thread, unless the call was cancelled before it got there. */
    private static <T> void deliver(final Call call, Handler delivery, final AbsCallback<T> callback,
                                    final Response<T> response, final boolean success) {
        delivery.post(new Runnable() {
            @Override
            public void run() {
                if (call.isCanceled()) {
                    return;
                }
                // No onFinish follows either branch here, unlike OkGo, whose callbacks also get
                // onFinish after success or error.
                if (success) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response);
                }
            }
        });
    }
}
