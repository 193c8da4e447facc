/*
 * Plain JUnit tests of DlnaNextEpisodeController with a scripted Transport and a virtual clock, so
 * no device, network or real time is involved. Each Transport call records its name in calls and
 * answers from its own queue. An empty queue means no answer, which leaves the controller's
 * timeouts to fire. The scheduler lambda stores each task with its due time, and advance runs due
 * tasks in time order. This lets tests step through timeouts, retries and probes exactly. The
 * Listener writes its outcome into result, which stays null while the controller is still working.
 */
package com.obrilia.app.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class DlnaNextEpisodeControllerTest {
    private static final String URI = "http://127.0.0.1/e2.mp4";

    /** Virtual clock: tasks run when advance() passes their time. */
    private long now;
    /**
     * Each entry is {due time as Long, Runnable}.
     */
    private final List<Object[]> tasks = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    /** Scripted replies, one per call of that kind; none left = no reply (times out). */
    private final Deque<Boolean> setReplies = new ArrayDeque<>();
    private final Deque<Boolean> playReplies = new ArrayDeque<>();
    /**
     * Each entry is {transport state, current URI, position as Long}.
     */
    private final Deque<Object[]> probeReplies = new ArrayDeque<>();
    private String result;
    private DlnaNextEpisodeController controller;

    @Before
    public void setUp() {
        controller = new DlnaNextEpisodeController(new DlnaNextEpisodeController.Transport() {
            @Override public void setUri(String uri, String metadata, DlnaNextEpisodeController.Completion c) {
                calls.add("set");
                reply(setReplies, c);
            }
            // Stop always succeeds at once, so stop recovery never waits.
            @Override public void stop(DlnaNextEpisodeController.Completion c) {
                calls.add("stop");
                c.success();
            }
            @Override public void play(DlnaNextEpisodeController.Completion c) {
                calls.add("play");
                reply(playReplies, c);
            }
            @Override public void probe(DlnaNextEpisodeController.ProbeCallback cb) {
                calls.add("probe");
                Object[] r = probeReplies.poll();
                // With no scripted reply, the callback is never invoked, just as a device that
                // does not answer.
                if (r != null) cb.received((String) r[0], (String) r[1], (Long) r[2]);
            }
        }, (task, delay) -> tasks.add(new Object[]{now + delay, task}));
    }

    private static void reply(Deque<Boolean> replies, DlnaNextEpisodeController.Completion c) {
        Boolean ok = replies.poll();
        // A null reply means the Completion is never called, which leaves the step to its timeout.
        if (ok == null) return;
        if (ok) c.success(); else c.failure("rejected");
    }

    /**
     * Repeatedly picks the earliest task due by end; the strict comparison keeps the first added
     * on ties. Setting now to the task's time before running it means tasks it schedules get
     * correct due times and still run within this advance if they are due by end. For example,
     * advance(1000) from 0 runs a probe due at 1000 and then stops at 1000.
     */
    private void advance(long ms) {
        long end = now + ms;
        while (true) {
            Object[] next = null;
            for (Object[] t : tasks) if ((Long) t[0] <= end && (next == null || (Long) t[0] < (Long) next[0])) next = t;
            if (next == null) break;
            tasks.remove(next);
            now = (Long) next[0];
            ((Runnable) next[1]).run();
        }
        now = end;
    }

    private void start(String uri) {
        controller.start(uri, "<DIDL-Lite/>", new DlnaNextEpisodeController.Listener() {
            @Override public void onStarted() { result = "started"; }
            @Override public void onFailed(String reason) { result = "failed: " + reason; }
        });
    }

    @Test
    public void playingTargetUriConfirmsAtOnce() {
        setReplies.add(true);
        playReplies.add(true);
        probeReplies.add(new Object[]{"PLAYING", URI, 0L});
        start(URI);
        assertEquals("started", result);
        assertEquals(List.of("set", "play", "probe"), calls);
    }

    @Test
    public void firstSetUriRejectionIsAnsweredWithStopAndOneMoreSet() {
        setReplies.add(false);
        setReplies.add(true);
        playReplies.add(true);
        probeReplies.add(new Object[]{"PLAYING", URI, 0L});
        start(URI);
        assertEquals("started", result);
        assertEquals(List.of("set", "stop", "set", "play", "probe"), calls);
    }

    @Test
    public void otherUriIsNoEvidenceButAdvancingPositionWithUnknownStateIs() {
        setReplies.add(true);
        playReplies.add(true);
        probeReplies.add(new Object[]{"PLAYING", "http://127.0.0.1/e1.mp4", 50L});
        probeReplies.add(new Object[]{null, "", 10L});
        probeReplies.add(new Object[]{"UNKNOWN", "", 11L});
        start(URI);
        assertNull(result);
        advance(1000);
        assertNull(result);
        advance(1000);
        assertEquals("started", result);
    }

    @Test
    public void playIsTriedThreeTimesPerAttemptAndThreeAttemptsThenFail() {
        // Three attempts, each trying play three times, give 3 set-URI calls and 9 play calls. 60
        // s is enough for all of them to fail.
        for (int i = 0; i < 3; i++) setReplies.add(true);
        for (int i = 0; i < 9; i++) playReplies.add(false);
        start(URI);
        advance(60_000);
        assertEquals("failed: play failed or timed out", result);
        assertEquals(3, calls.stream().filter("set"::equals).count());
        assertEquals(9, calls.stream().filter("play"::equals).count());
    }

    @Test
    public void unansweredStepsTimeOutAndUnconfirmedPlaybackRetriesUntilTheDeadline() {
        // No replies at all: each set-URI times out after 8 s (first one with stop recovery).
        start(URI);
        // At 7999 ms the first 8 s timeout has not fired yet, so only the first set-URI has been
        // sent.
        advance(7_999);
        assertEquals(List.of("set"), calls);
        // Long enough for every attempt's set-URI to time out.
        advance(200_000);
        assertEquals("failed: set uri failed or timed out", result);
        // Played but never confirmed: the 15 s probe deadline ends the attempt.
        calls.clear();
        result = null;
        setReplies.add(true);
        playReplies.add(true);
        start(URI);
        // With no probe reply, only two probes are sent by 15 s. One more second ends the attempt
        // and starts the next set-URI.
        advance(15_000);
        assertEquals(List.of("set", "play", "probe", "probe"), calls);
        assertNull(result);
        advance(1_000);
        assertEquals(List.of("set", "play", "probe", "probe", "set"), calls);
    }

    @Test
    public void emptyUriFailsAtOnceAndCancelDropsLateReplies() {
        // A URI of only whitespace counts as empty and fails before any transport call; calls
        // later holds only the second start's set.
        start(" ");
        assertEquals("failed: empty media uri", result);
        result = null;
        start(URI);
        // After cancel, the pending timeouts run but cause no listener call and no further
        // transport calls.
        controller.cancel();
        advance(100_000);
        assertNull(result);
        assertEquals(List.of("set"), calls);
    }
}
