/*
 * Drives ListeningTimer with a clock that only the test moves, so time passes only when now is
 * advanced. The budget shrinks only while the phase is PLAYING. A start below ten minutes is
 * refused, and so is a start too large to express in milliseconds.
 */
package com.obrilia.app.player.listening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obrilia.app.player.listening.PlaybackContract.PlayerPhase;

import org.junit.Test;

/** The sleep timer counts playing time only and takes at least ten minutes. */
public class ListeningTimerTest {
    private long now;
    /**
     * The lambda reads the field on every call, so each later change to now is seen by the timer
     * at once.
     */
    private final ListeningTimer timer = new ListeningTimer(() -> now);

    @Test
    public void onlyPlayingTimeCountsDown() {
        timer.startForMinutes(10);
        // This minute passes before any PLAYING phase, so it is not charged.
        now += 60_000; // not playing yet
        timer.setPlayerPhase(PlayerPhase.PLAYING);
        now += 4 * 60_000;
        timer.setPlayerPhase(PlayerPhase.PAUSED);
        now += 30 * 60_000;
        // Worked through: 10 minutes is 600000 ms, and only the 4 playing minutes (240000 ms)
        // count, leaving 360000 ms; the 30 paused minutes change nothing.
        assertEquals(6 * 60_000L, timer.getRemainingMilliseconds());
        timer.setPlayerPhase(PlayerPhase.PLAYING);
        // One millisecond past the remaining six minutes expires the timer, clears its schedule
        // and floors the remainder at 0.
        now += 6 * 60_000 + 1;
        assertTrue(timer.isExpired());
        assertEquals(0L, timer.getRemainingMilliseconds());
        assertFalse(timer.isScheduled());
    }

    @Test
    public void lessThanTenMinutesOrAnOverflowIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> timer.startForMinutes(9));
        // Long.MAX_VALUE / 1000 minutes times 60000 ms would not fit in a long, so the start must
        // throw rather than wrap.
        assertThrows(IllegalArgumentException.class, () -> timer.startForMinutes(Long.MAX_VALUE / 1000));
        timer.startForMinutes(10);
        timer.cancel();
        assertFalse(timer.isScheduled());
        assertEquals(0L, timer.getRemainingMilliseconds());
    }
}
