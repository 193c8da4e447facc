/*
 * Checks the value rules of PlaybackContract. The effective subtitle mode needs a track in the
 * requested mode and otherwise falls to OFF. Stored and wire names are looked up separately.
 * Items, requests and snapshots refuse blank ids, negative numbers, a zero speed and a current id
 * that is absent from the queue.
 */
package com.obrilia.app.player.listening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.obrilia.app.player.listening.PlaybackContract.SubtitleMode;

import org.junit.Test;

import java.util.List;

/** The rules the playback contract enforces on its values. */
public class PlaybackContractTest {

    /**
     * Builds an item with one subtitle track per given mode, each with the id "s" plus the mode
     * name; with no modes the item has an empty track list.
     */
    private static PlaybackContract.Item itemWith(SubtitleMode... modes) {
        List<PlaybackContract.SubtitleTrack> tracks = new java.util.ArrayList<>();
        for (SubtitleMode mode : modes) {
            tracks.add(new PlaybackContract.SubtitleTrack("s" + mode, mode, "name", "http://127.0.0.1/s.vtt", "text/vtt"));
        }
        return new PlaybackContract.Item("1", "t", null, "http://127.0.0.1/v.mp4", "http://127.0.0.1/v.mp4", 0L, false, tracks);
    }

    @Test
    public void effectiveSubtitleModeNeedsATrackOfThatLanguage() {
        PlaybackContract.Item english = itemWith(SubtitleMode.ENGLISH);
        assertEquals(SubtitleMode.ENGLISH, PlaybackContract.resolveEffectiveSubtitleMode(english, SubtitleMode.ENGLISH));
        // BILINGUAL is asked for but only an ENGLISH track exists, so the result is OFF, not a
        // fallback to ENGLISH.
        assertEquals(SubtitleMode.OFF, PlaybackContract.resolveEffectiveSubtitleMode(english, SubtitleMode.BILINGUAL));
        // A null item always resolves to OFF, whatever mode is requested.
        assertEquals(SubtitleMode.OFF, PlaybackContract.resolveEffectiveSubtitleMode(null, SubtitleMode.ENGLISH));
        // "EN" is not a known stored value and maps to OFF, while "zh_en" maps to BILINGUAL.
        assertEquals(SubtitleMode.OFF, SubtitleMode.fromStoredValue("EN"));
        assertEquals(SubtitleMode.BILINGUAL, SubtitleMode.fromStoredValue("zh_en"));
        // The wire lookup returns null for "off" instead of OFF, so callers must handle null.
        assertNull(SubtitleMode.fromWireMode("off"));
        // A track whose mode is OFF is refused when the item is built.
        assertThrows(IllegalArgumentException.class, () -> itemWith(SubtitleMode.OFF));
    }

    @Test
    public void invalidValuesAreRefused() {
        PlaybackContract.PlaybackSnapshot.Builder builder = PlaybackContract.PlaybackSnapshot.builder()
                .setItems(List.of(itemWith())).setCurrentItemId("2");
        assertThrows(IllegalArgumentException.class, builder::build);
        // A zero speed is refused by the setter itself, before build() is ever called.
        assertThrows(IllegalArgumentException.class, () -> builder.setPlaybackSpeed(0f));
        // A blank request id and a negative number are each refused on their own.
        assertThrows(IllegalArgumentException.class, () -> new PlaybackContract.MutationRequest(" ", 0L));
        assertThrows(IllegalArgumentException.class, () -> new PlaybackContract.MutationRequest("r", -1L));
        // A blank id is refused, and so is a blank value in the third position.
        assertThrows(IllegalArgumentException.class, () -> new PlaybackContract.Item(" ", "t", "u", 0L));
        assertThrows(IllegalArgumentException.class, () -> new PlaybackContract.Item("1", "t", " ", 0L));
        assertThrows(IllegalArgumentException.class, () -> new PlaybackContract.PlaybackSessionRequest(-1, 0, null, null));
    }
}
