/* Stand-in for JCore's data-collection switch (JPush's core SDK, not served here): it only keeps the setting. */
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {

    private static volatile boolean sAuth;

    public static void setAuth(Context context, boolean auth) {
        sAuth = auth;
    }
}
