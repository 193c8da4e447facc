/*
 * Exercises the playback service through its binder alone. A member at level 1 is logged in before
 * each test. A session is opened, the test waits for PLAYING, and then it issues next, previous,
 * loop, timer and queue calls while reading the published snapshots. Advancing the looper's clock
 * makes media end naturally or lets the sleep timer fire.
 */
package com.obrilia.app.player.listening;

import static com.obrilia.app.testutil.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrilia.app.player.listening.PlaybackContract.ListeningPlayMode;
import com.obrilia.app.player.listening.PlaybackContract.PlaybackSnapshot;
import com.obrilia.app.player.listening.PlaybackContract.PlayerPhase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The playback service on its own: the snapshots it publishes and the rules behind them. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackServiceTest extends PlaybackTestBase {

    @Before
    public void logIn() {
        login("13800000021", 1);
    }

    /**
     * Item ids in queue order, so that queue order can be compared as a list.
     */
    static List<String> ids(PlaybackSnapshot snapshot) {
        List<String> ids = new ArrayList<>();
        for (PlaybackContract.Item item : snapshot.getItems()) ids.add(item.getId());
        return ids;
    }

    private PlaybackSnapshot openAndPlay(int collectId, int videoId) {
        binder.openSession(new PlaybackContract.PlaybackSessionRequest(collectId, videoId, null, "合集"));
        // openSession marks the snapshot loading at once, before the server reply arrives on the
        // main looper.
        assertTrue(binder.getSnapshot().isLoading());
        waitUntil(() -> binder.getSnapshot().getPlayerPhase() == PlayerPhase.PLAYING);
        return binder.getSnapshot();
    }

    @Test
    public void openNextPreviousAndNaturalEndMoveThroughTheCollection() {
        List<PlaybackSnapshot> seen = new ArrayList<>();
        binder.observe(seen::add);
        // observe delivers the current snapshot immediately, so one entry exists before any
        // session is opened.
        assertEquals(1, seen.size());

        PlaybackSnapshot opened = openAndPlay(101, 1002);
        // Opening video 1002 loads all of collection 101 and places the cursor on 1002.
        assertEquals(List.of("1001", "1002", "1003"), ids(opened));
        assertEquals("1002", opened.getCurrentItemId());
        assertEquals(101, opened.getCollectId());
        assertFalse(opened.isLoading());
        assertTrue(opened.isPlaybackRequested());
        assertFalse(opened.isListeningActive());
        // The duration comes from the shadowed media info set up in the base class.
        assertEquals(mediaDurationMs, opened.getDurationMilliseconds());

        binder.next();
        assertEquals("1003", binder.getSnapshot().getCurrentItemId());
        binder.previous();
        // Two steps back from 1003 pass through 1002 and reach 1001.
        binder.previous();
        assertEquals("1001", binder.getSnapshot().getCurrentItemId());
        // Each item switch prepares new media, so this waits for PLAYING before letting time run.
        waitUntil(() -> binder.getSnapshot().getPlayerPhase() == PlayerPhase.PLAYING);

        // Natural end moves on in order, then stops at the end of the queue.
        idle(Duration.ofMillis(mediaDurationMs + 1_000));
        // One media length plus a second carries 1001 to its end and on to 1002, which starts
        // playing without any call.
        assertEquals("1002", binder.getSnapshot().getCurrentItemId());
        assertEquals(PlayerPhase.PLAYING, binder.getSnapshot().getPlayerPhase());
        // Two more lengths plus margin: 1002 ends, 1003 plays and ends, and with nothing after
        // 1003 the phase is ENDED and playback is no longer requested.
        idle(Duration.ofMillis(2L * mediaDurationMs + 2_000));
        PlaybackSnapshot ended = binder.getSnapshot();
        assertEquals("1003", ended.getCurrentItemId());
        assertEquals(PlayerPhase.ENDED, ended.getPlayerPhase());
        assertFalse(ended.isPlaybackRequested());
        // Identity, not equality: observers receive the very snapshot object that getSnapshot
        // returns.
        assertTrue(seen.get(seen.size() - 1) == ended);

        // Single-episode loop replays the same item.
        binder.setVideoLoopSingle(true);
        // Looping a single video is reported as the REPEAT_ONE listening mode.
        assertEquals(ListeningPlayMode.REPEAT_ONE, binder.getSnapshot().getListeningPlayMode());
        binder.play();
        // After a full media length the item is still 1003 and playback is still requested, so the
        // end replays the item instead of stopping.
        idle(Duration.ofMillis(mediaDurationMs + 1_000));
        assertEquals("1003", binder.getSnapshot().getCurrentItemId());
        assertTrue(binder.getSnapshot().isPlaybackRequested());
    }

    @Test
    public void sleepTimerPausesAfterTenMinutesOfPlaying() {
        // Set before the session opens, so 30-minute media outlasts the 10-minute timer; with the
        // default 60 s the queue would end before the timer fired.
        mediaDurationMs = 30 * 60_000;
        openAndPlay(103, 0);
        binder.setTimerMinutes(10);
        // 10 minutes is 600000 ms.
        assertEquals(600_000L, binder.getSnapshot().getTimerRemainingMilliseconds());

        idle(Duration.ofMinutes(9));
        assertTrue(binder.getSnapshot().isPlaybackRequested());
        // Nine minutes plus one minute and one second passes the 600000 ms budget, so the service
        // pauses and reports 0 remaining.
        idle(Duration.ofMinutes(1).plusSeconds(1));
        PlaybackSnapshot stopped = binder.getSnapshot();
        assertFalse(stopped.isPlaybackRequested());
        assertEquals(PlayerPhase.PAUSED, stopped.getPlayerPhase());
        assertEquals(0L, stopped.getTimerRemainingMilliseconds());
    }

    @Test
    public void queueMoveTakesTheVideoIdAndDeleteKeepsTheCurrentItem() {
        openAndPlay(101, 1001);
        // The first argument is the video id 1003, not a queue position; it moves to index 0.
        binder.moveQueueItem(1003, 0);
        assertEquals(List.of("1003", "1001", "1002"), ids(binder.getSnapshot()));

        // 1001 is the current item, so removing it is ignored and the queue is unchanged.
        binder.removeQueueItems(Collections.singleton(1001));
        assertEquals(List.of("1003", "1001", "1002"), ids(binder.getSnapshot()));
        // Removing the two other items leaves only the current one, which stays current.
        binder.removeQueueItems(new HashSet<>(List.of(1003, 1002)));
        assertEquals(List.of("1001"), ids(binder.getSnapshot()));
        assertEquals("1001", binder.getSnapshot().getCurrentItemId());
    }

    @Test
    public void emptyCollectionReportsAnErrorWithNoQueue() {
        binder.openSession(new PlaybackContract.PlaybackSessionRequest(106, 0, null, "空合集"));
        // Waits for loading to clear rather than for PLAYING, because an empty collection never
        // plays.
        waitUntil(() -> !binder.getSnapshot().isLoading());
        PlaybackSnapshot snapshot = binder.getSnapshot();
        assertTrue(snapshot.getItems().isEmpty());
        assertEquals(PlayerPhase.ERROR, snapshot.getPlayerPhase());
        assertEquals("该视频暂时没有内容，请稍后再试", snapshot.getErrorMessage());
    }
}
