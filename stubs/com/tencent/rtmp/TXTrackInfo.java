/* Stand-in for the LiteAV track descriptor: the name a subtitle source was added under and its index. */
package com.tencent.rtmp;

public class TXTrackInfo {
    private final String name;
    private final int trackIndex;

    public TXTrackInfo(String name, int trackIndex) {
        this.name = name;
        this.trackIndex = trackIndex;
    }

    public String getName() { return name; }

    public int getTrackIndex() { return trackIndex; }
}
