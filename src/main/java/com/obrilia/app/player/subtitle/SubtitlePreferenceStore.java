/*
 * Saves the chosen subtitle mode under one string preference key and reads it back; turning the
 * stored string into a mode is left to the mode's fromStoredValue.
 */
package com.obrilia.app.player.subtitle;

import com.obrilia.app.player.listening.PlaybackContract;
import com.pelbelia.common.utils.SpUtil;

public final class SubtitlePreferenceStore {
    private static final String KEY_SUBTITLE_MODE = "video_subtitle_mode";

    private SubtitlePreferenceStore() {}

    public static PlaybackContract.SubtitleMode read() {
        return PlaybackContract.SubtitleMode.fromStoredValue(
                SpUtil.getInstance().getStringValue(KEY_SUBTITLE_MODE));
    }

    public static void write(PlaybackContract.SubtitleMode mode) {
        // A null mode is saved as OFF.
        PlaybackContract.SubtitleMode nonNull =
                mode == null ? PlaybackContract.SubtitleMode.OFF : mode;
        SpUtil.getInstance().setStringValue(KEY_SUBTITLE_MODE, nonNull.getStoredValue());
    }
}
