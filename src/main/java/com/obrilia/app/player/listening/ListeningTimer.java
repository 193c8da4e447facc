/*
 * Counts down a sleep timer against an injected clock, charging only the time spent while the
 * player phase is PLAYING. Every getter and phase change first settles the time since the last
 * clock reading, so expiry is noticed only when one of them runs; nothing fires on its own.
 */
package com.obrilia.app.player.listening;

/**
 * 只累积处于 PLAYING 的时间，暂停间隙不计入倒计时。
 */
public final class ListeningTimer {

    public interface ElapsedClock {
        long elapsedRealtimeMilliseconds();
    }

    private static final long MINIMUM_MINUTES = 10L;
    private static final long MILLIS_PER_MINUTE = 60000L;

    private final ElapsedClock clock;

    private long remainingMilliseconds;
    private boolean scheduled;
    private boolean expired;
    private PlaybackContract.PlayerPhase playerPhase = PlaybackContract.PlayerPhase.IDLE;
    /**
     * Clock reading up to which time has been charged. It is refreshed on every settle outside
     * PLAYING, so paused gaps are never charged later.
     */
    private long lastClockMilliseconds;

    public ListeningTimer(ElapsedClock clock) {
        if (clock == null) {
            throw new IllegalArgumentException("clock must not be null");
        }
        this.clock = clock;
    }

    /**
     * Requires at least ten minutes. Restarting clears an earlier expiry, replaces any remaining
     * time and counts from the current clock reading.
     */
    public synchronized void startForMinutes(long minutes) {
        remainingMilliseconds = minutesToMilliseconds(minutes);
        expired = false;
        scheduled = true;
        lastClockMilliseconds = clock.elapsedRealtimeMilliseconds();
    }

    public synchronized void cancel() {
        scheduled = false;
        expired = false;
        remainingMilliseconds = 0L;
        lastClockMilliseconds = clock.elapsedRealtimeMilliseconds();
    }

    /**
     * Time up to now is charged under the old phase before switching. A 10-minute timer started
     * while PLAYING at 0 and paused at 4 minutes has 6 left; resumed at 9 and queried at 15, it is
     * charged 6 more and expires.
     */
    public synchronized void setPlayerPhase(PlaybackContract.PlayerPhase phase) {
        if (phase == null) {
            throw new IllegalArgumentException("phase must not be null");
        }
        settleElapsedTime();
        playerPhase = phase;
        lastClockMilliseconds = clock.elapsedRealtimeMilliseconds();
    }

    public synchronized long getRemainingMilliseconds() {
        settleElapsedTime();
        return remainingMilliseconds;
    }

    public synchronized boolean isScheduled() {
        settleElapsedTime();
        return scheduled;
    }

    public synchronized boolean isExpired() {
        settleElapsedTime();
        return expired;
    }

    /**
     * Values under ten minutes, and counts whose milliseconds would overflow a long, both become
     * IllegalArgumentException.
     */
    private static long minutesToMilliseconds(long minutes) {
        if (minutes < MINIMUM_MINUTES) {
            throw new IllegalArgumentException("sleep timer must be at least 10 minutes");
        }
        try {
            return Math.multiplyExact(minutes, MILLIS_PER_MINUTE);
        } catch (ArithmeticException error) {
            throw new IllegalArgumentException("sleep timer minutes overflow milliseconds", error);
        }
    }

    private void settleElapsedTime() {
        long now = clock.elapsedRealtimeMilliseconds();
        if (!scheduled || playerPhase != PlaybackContract.PlayerPhase.PLAYING) {
            lastClockMilliseconds = now;
            return;
        }
        // A clock reading that is the same or earlier charges nothing and keeps the older reading,
        // so counting resumes only once the clock passes it.
        if (now <= lastClockMilliseconds) {
            return;
        }

        long elapsed = now - lastClockMilliseconds;
        lastClockMilliseconds = now;
        // Overshoot is clamped to zero. The timer unschedules, and expired stays true until the
        // next start or cancel.
        if (elapsed >= remainingMilliseconds) {
            remainingMilliseconds = 0L;
            scheduled = false;
            expired = true;
        } else {
            remainingMilliseconds -= elapsed;
        }
    }
}
