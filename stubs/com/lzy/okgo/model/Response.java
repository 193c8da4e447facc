/* Part of the OkGo stand-in (see com.lzy.okgo.OkGo): a finished call, its status, body or failure. */
package com.lzy.okgo.model;

public final class Response<T> {

    private final int mCode;
    private final T mBody;
    private final Throwable mException;

    public Response(int code, T body, Throwable exception) {
        mCode = code;
        mBody = body;
        mException = exception;
    }

    /** The HTTP status, or -1 when no reply came. */
    public int code() {
        return mCode;
    }

    public T body() {
        return mBody;
    }

    public Throwable getException() {
        return mException;
    }
}
