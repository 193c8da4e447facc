/*
 * Application subclass that stores itself in a static field in onCreate, so code without a Context
 * can reach it; getInstance returns null before that.
 */
package com.pelbelia.common;

import android.app.Application;

/**
 * Application 基类，提供全局 Context。
 */
public class CommonAppContext extends Application {

    private static CommonAppContext sInstance;

    public static CommonAppContext getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }
}
