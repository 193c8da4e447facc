/*
 * Wraps one private preferences file of the application context behind a lazily built singleton.
 * Reads return "" or false for missing keys, and writes are queued with apply(), so the in-memory
 * value changes at once and the disk write follows.
 */
package com.pelbelia.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelbelia.common.CommonAppContext;

/**
 * SharedPreferences 封装。
 */
public class SpUtil {

    private static final String SP_NAME = "SharedPreferences";
    /**
     * Tied to the context it was built from; getInstance replaces it when that context changes.
     */
    private static SpUtil sInstance;

    private final Context mContext;
    private final SharedPreferences mSharedPreferences;

    private SpUtil(Context context) {
        mContext = context;
        mSharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SpUtil getInstance() {
        CommonAppContext context = CommonAppContext.getInstance();
        // Identity check: a new CommonAppContext object, as in a fresh test application, gets a
        // new instance instead of one bound to the old context.
        if (sInstance == null || sInstance.mContext != context) {
            sInstance = new SpUtil(context);
        }
        return sInstance;
    }

    public String getStringValue(String key) {
        return mSharedPreferences.getString(key, "");
    }

    public void setStringValue(String key, String value) {
        mSharedPreferences.edit().putString(key, value).apply();
    }

    public boolean getBooleanValue(String key) {
        return mSharedPreferences.getBoolean(key, false);
    }

    public void setBooleanValue(String key, boolean value) {
        mSharedPreferences.edit().putBoolean(key, value).apply();
    }
}
