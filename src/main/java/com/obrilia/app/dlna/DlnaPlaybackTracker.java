/*
 * Decides when cast playback has ended. It combines position samples with transport states, or
 * uses positions alone when the TV has never reported a transport state. reset must be called for
 * each item. seek, confirmSeek and setPaused clear counters so that user actions are not mistaken
 * for the end. finishOnce reports completion at most once until the next reset or seek.
 */
package com.obrilia.app.dlna;

/**
 * Converts noisy TV position/transport reports into a single completion result.
 */
public final class DlnaPlaybackTracker {
    /**
     * Stop reports and position-only end checks are ignored for this long after a seek or
     * confirmed seek.
     */
    private static final long SEEK_GUARD_MS = 6_000L;

    private String expectedUri;
    private long duration;
    private long position;
    /**
     * Last unconfirmed position received without a URI before the tracker was ready, or -1 when
     * there is none.
     */
    private long candidatePosition = -1L;
    private long candidateTime;
    private long seekGuardUntil;
    private long maximumPosition;
    private int stoppedSamples;
    private int tailSamples;
    private int zeroSamples;
    private boolean completed;
    private boolean paused;
    private boolean hasTransportState;
    private boolean sawPlaying;
    private boolean progressed;
    private boolean ready;

    public void reset(String uri, long durationSeconds) {
        expectedUri = uri != null ? uri : "";
        duration = Math.max(0L, durationSeconds);
        seekGuardUntil = 0L;
        candidateTime = 0L;
        maximumPosition = 0L;
        position = 0L;
        candidatePosition = -1L;
        stoppedSamples = 0;
        tailSamples = 0;
        zeroSamples = 0;
        completed = false;
        paused = false;
        hasTransportState = false;
        sawPlaying = false;
        progressed = false;
        ready = false;
    }

    public boolean observePosition(String uri, long uriPosition, long uriDuration, long now) {
        // Rejects foreign URIs, negative positions and positions more than five seconds past the
        // known duration, such as 106 against a 100-second item.
        if (!matchesMedia(uri) || uriPosition < 0L) return false;
        long knownDuration = uriDuration > 0L ? uriDuration : duration;
        if (knownDuration > 0L && uriPosition > knownDuration + 5L) return false;
        // Without a URI, the first position is only trusted once two samples advance plausibly.
        if (!ready && (uri == null || uri.isEmpty()) && uriPosition > 1L) {
            // Candidate 30 at 0 ms then 33 at 2000 ms is accepted because 3 <= 2 + 2; a jump to 50
            // is rejected and becomes the new candidate.
            boolean plausible = candidatePosition >= 0L
                    && uriPosition >= candidatePosition
                    && uriPosition - candidatePosition <= Math.max(0L, now - candidateTime) / 1_000L + 2L;
            candidatePosition = uriPosition;
            candidateTime = now;
            if (!plausible) return false;
        }
        if (uriDuration > 0L) duration = uriDuration;
        // progressed turns true only for a rise after the first accepted sample.
        if (ready && uriPosition > position) progressed = true;
        position = uriPosition;
        maximumPosition = Math.max(maximumPosition, uriPosition);
        // zeroSamples counts consecutive positions at 0 or 1 after playback reached 3 seconds,
        // while tailSamples counts consecutive samples at or past the duration.
        zeroSamples = uriPosition <= 1L && maximumPosition >= 3L ? zeroSamples + 1 : 0;
        tailSamples = duration > 0L && uriPosition >= duration ? tailSamples + 1 : 0;
        ready = true;
        return true;
    }

    public boolean matchesMedia(String uri) {
        // A null or empty URI on either side counts as a match.
        return uri == null || uri.isEmpty() || expectedUri.isEmpty() || expectedUri.equals(uri);
    }

    public void updateDuration(long value) {
        if (value > 0L) duration = value;
    }

    public boolean observeTransport(String state, long now) {
        if (state != null && !"UNKNOWN".equals(state)) hasTransportState = true;
        if ("PLAYING".equals(state)) {
            if (ready) sawPlaying = true;
            stoppedSamples = 0;
            return false;
        }
        if ("STOPPED".equals(state) || "NO_MEDIA_PRESENT".equals(state)) {
            // Stops are ignored while paused, before the first accepted position, inside the seek
            // guard, or before PLAYING was seen once ready.
            if (paused || !ready || now < seekGuardUntil || !sawPlaying) {
                stoppedSamples = 0;
                return false;
            }
            stoppedSamples++;
            // Two consecutive stops are required. With a known duration the peak must be near the
            // end; otherwise playback must have progressed and then fallen back to zero twice.
            boolean endReached = duration > 0L ? nearEnd() : progressed && zeroSamples >= 2;
            return finishOnce(stoppedSamples >= 2 && endReached);
        }
        stoppedSamples = 0;
        return false;
    }

    public boolean transportUnavailable(long now) {
        if (hasTransportState || paused || now < seekGuardUntil || !progressed) return false;
        boolean endReached = duration > 0L
                ? tailSamples >= 2 || nearEnd() && zeroSamples >= 2
                : maximumPosition >= 15L && zeroSamples >= 2;
        return finishOnce(endReached);
    }

    private boolean nearEnd() {
        // The tolerance is duration/20 clamped to 3 to 5 seconds: 40 s gives 3, 80 s gives 4 and
        // 600 s gives 5, so a 600-second item counts as ended from 595.
        long endTolerance = Math.min(5L, Math.max(3L, duration / 20L));
        return maximumPosition >= Math.max(1L, duration - endTolerance);
    }

    private boolean finishOnce(boolean finished) {
        if (!finished || completed) return false;
        completed = true;
        return true;
    }

    public void seek(long seconds, long now) {
        // Clearing the peak and completed means the end must be seen again from fresh samples;
        // confirmSeek instead sets the peak and leaves completed unchanged.
        position = Math.max(0L, seconds);
        maximumPosition = 0L;
        stoppedSamples = 0;
        tailSamples = 0;
        zeroSamples = 0;
        seekGuardUntil = now + SEEK_GUARD_MS;
        completed = false;
    }

    public void confirmSeek(long confirmedPosition, long now) {
        position = maximumPosition = Math.max(0L, confirmedPosition);
        stoppedSamples = 0;
        tailSamples = 0;
        zeroSamples = 0;
        seekGuardUntil = now + SEEK_GUARD_MS;
    }

    public void setPaused(boolean value) {
        paused = value;
        stoppedSamples = 0;
    }

    public long getPosition() { return position; }
    public long getDuration() { return duration; }
    public boolean isReady() { return ready; }
}
