/* Stand-in for JCore's data-collection switch (JPush's core SDK, not served here): the stand-in collects nothing. */
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {

    public static void setAuth(Context context, boolean auth) {
    }
}
