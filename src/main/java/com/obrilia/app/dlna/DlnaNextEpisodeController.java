/*
 * Drives one next-episode handoff over a Transport: set the URI, play it, then probe the TV until
 * playback is confirmed. Each step is bounded by a timeout posted on the Scheduler. Every command,
 * delay and probe captures requestId and a fresh operationId. claim accepts a report only while
 * both still match, so the first of result, timeout or dispatch exception wins. Play is retried
 * within an attempt and whole attempts are restarted after a delay. onFailed fires once the
 * attempt limit is reached, and cancel voids all pending callbacks.
 */
package com.obrilia.app.dlna;

import java.util.Locale;

/**
 * DLNA-only next-episode transaction.
 *
 * One command is delivered to the TV at a time. Every dispatch has an owner-local
 * completion that is accepted exactly once and ignored after a newer
 * attempt/phase or cancellation. Retries are delayed instead of stacking commands.
 */
public final class DlnaNextEpisodeController {

    /**
     * MAX_ATTEMPTS counts full setUri, play and probe cycles, while MAX_PLAY_CALLS and MAX_PROBES
     * are limits within a single attempt.
     */
    private static final int MAX_ATTEMPTS = 3;
    private static final int MAX_PLAY_CALLS = 3;
    private static final int MAX_PROBES = 12;
    private static final long ACTION_TIMEOUT_MS = 8_000L;
    private static final long RETRY_DELAY_MS = 1_000L;
    /**
     * Overall confirmation budget for one probing phase, separate from each probe's own
     * ACTION_TIMEOUT_MS.
     */
    private static final long PROBE_DEADLINE_MS = 15_000L;

    /**
     * Posted tasks cannot be withdrawn through this interface, so stale timeouts and delays are
     * discarded by the id checks when they run.
     */
    public interface Scheduler {
        void postDelayed(Runnable task, long delayMs);
    }

    public interface Completion {
        void success();
        void failure(String reason);
    }

    /**
     * A negative positionSeconds is never taken as evidence of playback.
     */
    public interface ProbeCallback {
        void received(String transportState, String absoluteUri, long positionSeconds);
        void failure(String reason);
    }

    public interface Transport {
        void setUri(String uri, String metadata, Completion completion);
        void stop(Completion completion);
        void play(Completion completion);
        void probe(ProbeCallback callback);
    }

    public interface Listener {
        void onStarted();
        void onFailed(String reason);
    }

    private interface Command {
        void execute(Completion completion);
    }

    private final Transport transport;
    private final Scheduler scheduler;

    private Listener listener;
    private String targetUri;
    private String metadata;
    private boolean running;
    private int attempt;
    private int playCalls;
    private int probes;
    private boolean stopRecoveryUsed;
    /**
     * operationId names the single callback currently allowed to act, requestId changes only on
     * cancel to separate whole runs, and probePhaseId ties each confirmation deadline to its own
     * probing phase.
     */
    private long operationId;
    private long probePhaseId;
    private long requestId;
    /**
     * Position from the last qualifying probe, or -1 after the chain of advancing samples was
     * broken.
     */
    private long previousProgressPosition = -1L;

    public DlnaNextEpisodeController(Transport transport, Scheduler scheduler) {
        if (transport == null || scheduler == null) {
            throw new IllegalArgumentException("transport and scheduler are required");
        }
        this.transport = transport;
        this.scheduler = scheduler;
    }

    public void start(String uri, String uriMetadata, Listener listener) {
        if (listener == null) throw new IllegalArgumentException("listener is required");
        // Cancelling first makes every callback of an earlier run fail claim.
        cancel();
        this.listener = listener;
        targetUri = uri;
        metadata = uriMetadata != null ? uriMetadata : "";
        running = true;
        attempt = 0;
        // attempt and stopRecoveryUsed reset once per start, not per attempt, so the
        // stop-then-setUri recovery happens at most once per run.
        stopRecoveryUsed = false;
        // A blank URI fails at once, and the listener is called before start returns.
        if (targetUri == null || targetUri.trim().isEmpty()) {
            finish(false, "empty media uri");
            return;
        }
        beginAttempt();
    }

    public void cancel() {
        running = false;
        // Bumping all three ids turns every outstanding completion, delay, probe callback and
        // deadline task into a no-op; cancel itself never notifies the listener.
        requestId++;
        operationId++;
        probePhaseId++;
        listener = null;
        targetUri = null;
        metadata = null;
    }

    public boolean isRunning() { return running; }

    private void beginAttempt() {
        // attempt keeps climbing toward MAX_ATTEMPTS while the per-attempt counters below start
        // over.
        attempt++;
        playCalls = 0;
        probes = 0;
        previousProgressPosition = -1L;
        setTargetUri();
    }

    private void setTargetUri() {
        execute(new Command() {
            @Override
            public void execute(Completion completion) {
                transport.setUri(targetUri, metadata, completion);
            }
        }, new Runnable() {
            @Override
            public void run() {
                playTarget();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The first setUri failure of a run sends stop and then setUri again without
                // spending an attempt; any later failure goes to retryAttempt.
                if (!stopRecoveryUsed) {
                    stopRecoveryUsed = true;
                    recoverRejectedSetUri();
                } else {
                    retryAttempt("set uri failed or timed out");
                }
            }
        });
    }

    private void recoverRejectedSetUri() {
        // The same runnable handles both outcomes of stop, so setUri is resent whether stop
        // succeeds or fails.
        Runnable setUriAgain = new Runnable() {
            @Override
            public void run() {
                setTargetUri();
            }
        };
        execute(new Command() {
            @Override
            public void execute(Completion completion) {
                transport.stop(completion);
            }
        }, setUriAgain, setUriAgain);
    }

    private void playTarget() {
        playCalls++;
        execute(new Command() {
            @Override
            public void execute(Completion completion) {
                transport.play(completion);
            }
        }, new Runnable() {
            @Override
            public void run() {
                beginProbing();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Play is sent at most three times per attempt, one second apart, before the
                // attempt is abandoned.
                if (playCalls < MAX_PLAY_CALLS) {
                    delay(new Runnable() {
                        @Override
                        public void run() {
                            playTarget();
                        }
                    });
                } else {
                    retryAttempt("play failed or timed out");
                }
            }
        });
    }

    private void beginProbing() {
        // The deadline checks probePhaseId rather than operationId, so it fires even while a probe
        // or delay is pending; it bumps operationId itself to void that pending step before
        // retrying.
        final long request = requestId;
        final long phase = ++probePhaseId;
        scheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (running && requestId == request && probePhaseId == phase) {
                    operationId++;
                    retryAttempt("playback confirmation timed out");
                }
            }
        }, PROBE_DEADLINE_MS);
        probe();
    }

    private void probe() {
        // Probes are counted as dispatched, allowing up to twelve per attempt, but the 15-second
        // phase deadline usually ends the phase first.
        probes++;
        final long request = requestId;
        final long operation = ++operationId;
        final ProbeCallback callback = new ProbeCallback() {
            @Override
            public void received(String state, String uri, long position) {
                if (!claim(request, operation)) return;
                if (hasPlaybackEvidence(state, uri, position)) {
                    finish(true, null);
                } else {
                    continueProbing();
                }
            }

            @Override
            public void failure(String reason) {
                if (!claim(request, operation)) return;
                // A failed probe breaks the progress chain, so two consecutive good samples are
                // needed again.
                previousProgressPosition = -1L;
                continueProbing();
            }
        };
        // This timeout and the transport's callback race through claim, and whichever arrives
        // first decides the step.
        scheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.failure("probe timed out");
            }
        }, ACTION_TIMEOUT_MS);
        try {
            transport.probe(callback);
        } catch (RuntimeException e) {
            callback.failure("probe dispatch failed");
        }
    }

    /**
     * A reported URI equal to the target while PLAYING is enough, and a different URI is never
     * evidence. Otherwise the state must be PLAYING or unknown and the position must advance
     * between consecutive samples. For example, positions 10 then 12 give false then true, while
     * 10 then 10 stays false.
     */
    private boolean hasPlaybackEvidence(String state, String uri, long position) {
        String normalized = state == null ? "UNKNOWN" : state.trim().toUpperCase(Locale.US);
        boolean playing = "PLAYING".equals(normalized);
        if (uri != null && !uri.trim().isEmpty()) {
            if (!targetUri.equals(uri)) {
                previousProgressPosition = -1L;
                return false;
            }
            if (playing) return true;
        }
        // A definite non-playing state such as a transition or pause, or a negative position,
        // resets the chain.
        if ((!playing && !"UNKNOWN".equals(normalized)) || position < 0L) {
            previousProgressPosition = -1L;
            return false;
        }
        boolean advanced = previousProgressPosition >= 0L && position > previousProgressPosition;
        previousProgressPosition = position;
        return advanced;
    }

    private void continueProbing() {
        if (probes >= MAX_PROBES) {
            retryAttempt("playback not confirmed");
        } else {
            delay(new Runnable() {
                @Override
                public void run() {
                    probe();
                }
            });
        }
    }

    private void retryAttempt(String reason) {
        // Voiding the current phase keeps a pending confirmation deadline from starting a second
        // retry.
        probePhaseId++;
        // attempt is 1-based after beginAttempt, so the third failing attempt ends the run.
        if (attempt >= MAX_ATTEMPTS) {
            finish(false, reason);
        } else {
            delay(new Runnable() {
                @Override
                public void run() {
                    beginAttempt();
                }
            });
        }
    }

    /**
     * Dispatches one command with an 8-second timeout. The first of success, failure, timeout or a
     * thrown RuntimeException to pass claim picks the runnable, and later reports are ignored.
     */
    private void execute(Command command, final Runnable onSuccess, final Runnable onFailure) {
        final long request = requestId;
        final long operation = ++operationId;
        final Completion callback = new Completion() {
            @Override public void success() {
                if (claim(request, operation)) onSuccess.run();
            }

            @Override public void failure(String reason) {
                if (claim(request, operation)) onFailure.run();
            }
        };
        scheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.failure("action timed out");
            }
        }, ACTION_TIMEOUT_MS);
        try {
            command.execute(callback);
        } catch (RuntimeException e) {
            // If the transport already reported before throwing, this extra failure fails claim
            // and is dropped.
            callback.failure("command dispatch failed");
        }
    }

    private void delay(final Runnable task) {
        final long request = requestId;
        // The delayed task holds its own operationId, so any step dispatched meanwhile, or a
        // cancel, voids it.
        final long operation = ++operationId;
        scheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (claim(request, operation)) task.run();
            }
        }, RETRY_DELAY_MS);
    }

    private boolean claim(long request, long operation) {
        if (!running || request != requestId || operation != operationId) return false;
        // Incrementing on success consumes the token, so a second report with the same ids returns
        // false.
        operationId++;
        return true;
    }

    private void finish(boolean success, String reason) {
        // The listener is captured before cancel clears it, so it runs after all state is reset,
        // and a listener that calls start again begins from clean state.
        Listener finishedListener = listener;
        cancel();
        if (success) finishedListener.onStarted();
        else finishedListener.onFailed(reason);
    }
}
