/*
 * Checks DlnaPlaybackTracker as a state machine that is fed timestamped samples. observePosition
 * reports whether a position sample for a URI was accepted, and observeTransport reports true only
 * on the sample that signals completion. Each test starts from reset with URI and a 600 s
 * duration. Times are passed in milliseconds by the test, so every guard and every gap between
 * samples comes from the numbers written here.
 */
package com.obrilia.app.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class DlnaPlaybackTrackerTest {
    private static final String URI = "http://127.0.0.1/e1.mp4";
    private final DlnaPlaybackTracker t = new DlnaPlaybackTracker();

    @Before
    public void setUp() {
        t.reset(URI, 600);
    }

    /** Plays to near the end, then reports STOPPED. */
    private void playToEnd(long now) {
        assertTrue(t.observePosition(URI, 0, 600, now));
        assertFalse(t.observeTransport("PLAYING", now));
        assertTrue(t.observePosition(URI, 597, 600, now + 3000));
        assertFalse(t.observeTransport("PLAYING", now + 3000));
    }

    @Test
    public void completesOnceAfterTwoStoppedSamplesNearTheEnd() {
        playToEnd(0);
        // Reading 0 after playback does not erase the near-end evidence, as the next asserts show.
        t.observePosition(URI, 0, 600, 6000);
        // The first STOPPED only arms completion, the second reports it, and a third stays false
        // because completion is reported once.
        assertFalse(t.observeTransport("STOPPED", 6000));
        assertTrue(t.observeTransport("STOPPED", 9000));
        assertFalse(t.observeTransport("STOPPED", 12000));
    }

    @Test
    public void stoppedIsNotCompletionBeforeTheEndWhilePausedOrWithoutPlaying() {
        assertTrue(t.observePosition(URI, 0, 600, 0));
        // No PLAYING seen yet.
        assertFalse(t.observeTransport("STOPPED", 1000));
        assertFalse(t.observeTransport("STOPPED", 2000));
        t.observeTransport("PLAYING", 3000);
        t.observePosition(URI, 100, 600, 4000);
        // Far from the end.
        assertFalse(t.observeTransport("STOPPED", 5000));
        assertFalse(t.observeTransport("STOPPED", 6000));
        t.observePosition(URI, 598, 600, 7000);
        // 598 is near the end, but the paused flag alone holds off completion.
        t.setPaused(true);
        assertFalse(t.observeTransport("STOPPED", 8000));
        assertFalse(t.observeTransport("STOPPED", 9000));
    }

    @Test
    public void seekGuardHoldsOffStoppedAndSeekClearsCompletion() {
        playToEnd(0);
        t.observeTransport("STOPPED", 6000);
        assertTrue(t.observeTransport("STOPPED", 9000));
        // The seek clears the earlier completion and starts a 6 s guard that lasts until 16000, so
        // STOPPED at 12000 and 13000 is ignored.
        t.seek(590, 10_000);
        t.observePosition(URI, 599, 600, 11_000);
        assertFalse(t.observeTransport("STOPPED", 12_000));
        assertFalse(t.observeTransport("STOPPED", 13_000));
        // After the 6 s guard the same evidence completes again.
        t.observeTransport("PLAYING", 16_500);
        assertFalse(t.observeTransport("STOPPED", 17_000));
        assertTrue(t.observeTransport("STOPPED", 18_000));
    }

    @Test
    public void positionsForOtherMediaOrPastTheEndAreDropped() {
        assertFalse(t.observePosition("http://127.0.0.1/other.mp4", 10, 600, 0));
        // With a duration of 600, 605 is kept and 606 is dropped, so up to 5 s past the duration
        // is tolerated.
        assertFalse(t.observePosition(URI, 606, 600, 0));
        assertTrue(t.observePosition(URI, 605, 600, 0));
        assertEquals(605, t.getPosition());
    }

    @Test
    public void withoutUriTheFirstPositionNeedsAPlausibleSecondSample() {
        // With no URI, a lone sample is not trusted. At 2000 ms the jump of 3 is within 2 + 2 = 4,
        // so it is accepted.
        assertFalse(t.observePosition("", 100, 0, 0));
        // 3 s later at 2 s elapsed: within elapsed + 2.
        assertTrue(t.observePosition("", 103, 0, 2000));
        DlnaPlaybackTracker jump = new DlnaPlaybackTracker();
        jump.reset(URI, 600);
        // A null URI behaves the same way. A jump of 100 in 1 s exceeds 1 + 2, so neither sample
        // is accepted.
        assertFalse(jump.observePosition(null, 100, 0, 0));
        assertFalse(jump.observePosition(null, 200, 0, 1000));
    }

    @Test
    public void withoutTransportStateCompletionNeedsProgressAndReturnsToZero() {
        // Duration 0 leaves no end to compare against, so transportUnavailable judges completion
        // from positions alone. One return to 0 after progressing to 20 is not enough, the
        // following sample confirms it, and it is reported once.
        t.reset(URI, 0);
        t.observePosition(URI, 0, 0, 0);
        t.observePosition(URI, 20, 0, 3000);
        t.observePosition(URI, 0, 0, 6000);
        assertFalse(t.transportUnavailable(6000));
        t.observePosition(URI, 1, 0, 9000);
        assertTrue(t.transportUnavailable(9000));
        assertFalse(t.transportUnavailable(12_000));
    }
}
