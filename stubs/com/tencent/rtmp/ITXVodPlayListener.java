/*
 * Stand-in for the Tencent LiteAV player listener (the SDK is not served here): the two callbacks
 * LiteAvPlayerHost implements. TXVodPlayer (stand-in) calls them on the main thread.
 */
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXVodPlayListener {
    void onPlayEvent(TXVodPlayer player, int event, Bundle param);

    void onNetStatus(TXVodPlayer player, Bundle status);
}
