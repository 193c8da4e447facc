/*
 * Reads the CHANNEL meta-data from the app's manifest once, caches it in a static field, and falls
 * back to "unknown".
 */
package com.pelbelia.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 渠道标识工具类，用于获取应用渠道标识
 */
public class ChannelUtil {

    /**
     * Stays null until the first lookup, then holds either the manifest value or the fallback.
     */
    private static String sChannel;

    /**
     * 获取渠道标识
     * @param context 上下文
     * @return 渠道标识，取自 meta-data CHANNEL，未配置时为 unknown
     */
    public static String getChannel(Context context) {
        // A cached value skips the PackageManager lookup on every later call.
        if (sChannel != null) {
            return sChannel;
        }
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                String channel = appInfo.metaData.getString("CHANNEL");
                // An empty value counts as missing and falls through to the fallback.
                if (channel != null && !channel.isEmpty()) {
                    sChannel = channel;
                    return sChannel;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Missing meta-data, an empty value and NameNotFoundException all end here; "unknown" is
        // cached too, so there is no retry.
        sChannel = "unknown";
        return sChannel;
    }
}
