/*
 * Hosts one TXVodPlayer with its video view and subtitle view, built once and reused for every
 * video until release. Each start call increments a generation number and tags the listener it
 * installs with it. SDK callbacks and outgoing Listener calls carry that number, and
 * handlePlayEvent drops any event from an older generation. Play events then drive the rest: they
 * apply the pending start seek, the speed and a paused state, select the requested WebVTT subtitle
 * track once the player is prepared, and confirm the effective subtitle mode when the selection
 * succeeds. The subtitle canvas is fitted from the video size and the view size, and the style is
 * re-sent whenever that canvas changes. Most public methods must run on the main thread, and after
 * release they do nothing.
 */
package com.obrilia.app.player.listening;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.liteav.txcplayer.model.TXSubtitleRenderModel;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXTrackInfo;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.ui.TXSubtitleView;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class LiteAvPlayerHost {
    private static final String TAG = "ListeningPlayerHost";

    /**
     * Every callback carries the generation that produced it, so a receiver can ignore reports
     * that belong to a video it has already replaced.
     */
    public interface Listener {
        void onPhaseChanged(long generation, PlaybackContract.PlayerPhase phase, String message);

        void onProgress(long generation, long progressMs, long durationMs, long playableMs);

        void onEnded(long generation);

        void onSubtitleModeChanged(long generation, PlaybackContract.SubtitleMode effectiveMode);
    }

    private final Listener listener;
    private final TXCloudVideoView videoView;
    private final TXSubtitleView subtitleView;
    private final TXVodPlayer player;
    private String currentUrl;
    /**
     * Incremented only by start. Events whose captured generation differs from this value are
     * discarded.
     */
    private long playbackGeneration;
    /**
     * Start position waiting for the first ready event (2004 or 2014), or -1 when none is pending.
     * That event applies it and resets it to -1.
     */
    private long pendingSeekMs = -1L;
    private float speed = 1f;
    /**
     * Set by pause and cleared by play and start. While set, ready and loading events report
     * PAUSED instead of PLAYING or BUFFERING.
     */
    private boolean pausedByCommand;
    /**
     * Set when the end event arrives during a user pause, so that the next play reports ENDED
     * instead of resuming.
     */
    private boolean endedWhilePaused;
    /**
     * True from start or play until pause, the end event, stop, a fatal error or release. play
     * returns early while it is set.
     */
    private boolean playbackRequested;
    private boolean released;
    /**
     * Maps each subtitle mode to the unique source name registered for it in the current
     * generation. applySubtitleMode matches track names against these values.
     */
    private final Map<PlaybackContract.SubtitleMode, String> subtitleSourceNames = new EnumMap<>(PlaybackContract.SubtitleMode.class);
    private PlaybackContract.SubtitleMode requestedSubtitleMode = PlaybackContract.SubtitleMode.OFF;
    private PlaybackContract.SubtitleMode effectiveSubtitleMode = PlaybackContract.SubtitleMode.OFF;
    /**
     * SDK index of the track most recently passed to selectTrack, or -1. Only selection results
     * for this index are acted on.
     */
    private int selectedSubtitleTrackIndex = -1;
    private boolean subtitlePrepared;
    private boolean subtitleFailed;
    private PlaybackContract.SubtitleStyle activeSubtitleStyle = PlaybackContract.SubtitleStyle.defaults();
    /**
     * Generation whose style and canvas are current, or -1 after clearing. Canvas updates from any
     * other generation are ignored.
     */
    private long subtitleStyleGeneration = -1L;
    private int subtitleSourceWidth;
    private int subtitleSourceHeight;
    private int subtitleCanvasWidth;
    private int subtitleCanvasHeight;

    public LiteAvPlayerHost(Context context, Listener listener) {
        assertMainThread();
        if (context == null) throw new IllegalArgumentException("context == null");
        this.listener = listener;
        Context app = context.getApplicationContext();
        videoView = new TXCloudVideoView(app);
        videoView.setKeepScreenOn(false);
        subtitleView = new TXSubtitleView(app);
        subtitleView.setBackgroundColor(0);
        subtitleView.setClickable(false);
        subtitleView.setFocusable(false);
        // Refits the canvas only when the subtitle view's size actually changes. Position-only
        // moves do not trigger it.
        subtitleView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) {
                updateSubtitleCanvasForViewport(playbackGeneration, r - l, b - t);
            }
        });
        player = new TXVodPlayer(app);
        player.setPlayerView(videoView);
        player.setSubtitleView(subtitleView);
        // Video view, subtitle view and player all use the application context, so the host does
        // not hold on to the Activity or other Context that was passed in.
        player.setRenderMode(1);
        player.setRequestAudioFocus(false);
        Log.i(TAG, "created stable player=" + System.identityHashCode(player)
                + ", view=" + System.identityHashCode(videoView));
    }

    /**
     * Convenience form that starts with no subtitle sources, default style and subtitles off.
     */
    public long start(String url, long startMs, float requestedSpeed) {
        return start(url, startMs, requestedSpeed, Collections.emptyList(), PlaybackContract.SubtitleStyle.defaults(), PlaybackContract.SubtitleMode.OFF);
    }

    /**
     * Returns the new generation, or -1 on failure. An early failure (released, empty URL) is
     * reported with the previous generation and consumes none. A startVodPlay failure consumes the
     * new one.
     */
    public long start(String url, long startMs, float requestedSpeed,
                      List<PlaybackContract.SubtitleTrack> tracks,
                      PlaybackContract.SubtitleStyle subtitleStyle,
                      PlaybackContract.SubtitleMode subtitleMode) {
        assertMainThread();
        if (released) {
            notifyPhase(playbackGeneration, PlaybackContract.PlayerPhase.ERROR, "播放器已释放");
            return -1L;
        }
        if (TextUtils.isEmpty(url)) {
            notifyPhase(playbackGeneration, PlaybackContract.PlayerPhase.ERROR, "视频地址为空");
            return -1L;
        }
        // Tears down the previous video first. The listener is detached before stopPlay, so events
        // from the old video no longer reach handlePlayEvent.
        if (!TextUtils.isEmpty(currentUrl)) {
            player.setVodListener(null);
            deselectAllSubtitleTracks();
            player.stopPlay(true);
            currentUrl = null;
        }
        // The generation is bumped before subtitle setup because the source names and the forced
        // OFF report both embed it.
        long generation = ++playbackGeneration;
        // Clears the canvas first, so the style applied next has no viewport sizing. It is refined
        // once the video size is known.
        beginSubtitleRendering(generation, subtitleStyle);
        applySubtitleStyle(subtitleStyle);
        prepareSubtitleSources(generation, tracks, subtitleMode);
        // Installed before startVodPlay, so the earliest events of this video are caught under the
        // new generation.
        installListener(generation);
        speed = normalizeSpeed(requestedSpeed);
        pendingSeekMs = Math.max(0L, startMs);
        pausedByCommand = false;
        endedWhilePaused = false;
        playbackRequested = true;
        notifyPhase(generation, PlaybackContract.PlayerPhase.PREPARING, null);
        currentUrl = url;
        // A negative result aborts the start. The fatal-error reset clears the flags and subtitle
        // state set just above.
        int result = player.startVodPlay(url);
        if (result < 0) {
            resetAfterFatalPlaybackError(generation);
            notifyPhase(generation, PlaybackContract.PlayerPhase.ERROR, "视频启动失败（" + result + "）");
            return -1L;
        }
        // The rate is set right after the start here, and set again on each ready event.
        player.setRate(speed);
        return generation;
    }

    /**
     * Falls back to the default style if the SDK throws on this one, and only logs if the default
     * is rejected too. Styling never stops playback.
     */
    private void applySubtitleStyle(PlaybackContract.SubtitleStyle style) {
        try {
            player.setSubtitleStyle(toRenderModel(style, subtitleCanvasWidth, subtitleCanvasHeight));
        } catch (RuntimeException failure) {
            Log.w(TAG, "subtitle style rejected, using defaults", failure);
            try {
                player.setSubtitleStyle(toRenderModel(PlaybackContract.SubtitleStyle.defaults(),
                        subtitleCanvasWidth, subtitleCanvasHeight));
            } catch (RuntimeException defaultFailure) {
                Log.w(TAG, "default subtitle style rejected", defaultFailure);
            }
        }
    }

    /**
     * Builds the SDK style. Sizes that depend on the viewport are filled only for a positive
     * canvas. For example, a 1080x608 canvas with font scale 1.25 gives fontSize 1080*36/1334*1.25
     * ≈ 36.4 and a default outline of 1080*0.6/912 ≈ 0.71.
     */
    private static TXSubtitleRenderModel toRenderModel(PlaybackContract.SubtitleStyle style,
                                                      int viewportWidth,
                                                      int viewportHeight) {
        PlaybackContract.SubtitleStyle source = style == null ? PlaybackContract.SubtitleStyle.defaults() : style;
        TXSubtitleRenderModel model = new TXSubtitleRenderModel();
        model.fontColor = sdkColor(source.getFontColor());
        model.fontScale = source.getFontScale();
        model.familyName = "sans-serif-medium";
        model.isBondFontStyle = source.isBold();
        Float appOutlineWidth = source.getOutlineWidth();
        model.outlineColor = sdkColor(source.getOutlineColor());
        boolean hasViewport = viewportWidth > 0 && viewportHeight > 0;
        if (hasViewport) {
            model.canvasWidth = viewportWidth;
            model.canvasHeight = viewportHeight;
            // A scale of exactly 1 leaves fontSize unset, keeping the SDK's own size. A
            // non-positive, NaN or infinite result is also skipped.
            if (source.getFontScale() != 1f) {
                float font = viewportWidth * 36f / 1334f * source.getFontScale();
                if (font > 0f && !Float.isNaN(font) && !Float.isInfinite(font)) {
                    model.fontSize = font;
                }
            }
            model.outlineWidth = appOutlineWidth != null
                    ? appOutlineWidth
                    : viewportWidth * 0.6f / 912f;
        }
        float appMargin = source.getVerticalMargin() != null
                ? source.getVerticalMargin()
                : 0f;
        if (viewportHeight > 0) {
            // The margin is a fraction of the canvas height. At 1080x608 it is 1080*68/912/608 ≈
            // 0.132, and it is used only if larger than the style's own margin.
            float viewportMargin = viewportWidth * 68f / 912f / viewportHeight;
            // Minimum margin scales with the fitted canvas and is recomputed when it changes.
            model.verticalMargin = Math.max(appMargin, viewportMargin);
        } else {
            model.verticalMargin = appMargin;
        }
        return model;
    }

    /**
     * Records which generation owns the style and which style to re-apply on later canvas changes.
     * A null style becomes the defaults.
     */
    private void beginSubtitleRendering(long generation, PlaybackContract.SubtitleStyle style) {
        clearSubtitleRendering();
        subtitleStyleGeneration = generation;
        activeSubtitleStyle = style == null
                ? PlaybackContract.SubtitleStyle.defaults()
                : style;
    }

    /**
     * Stores the video's pixel size and then refits against the view's current size. It drops
     * calls for a stale generation, after stop, or with a missing (zero) dimension.
     */
    private void updateSubtitleCanvas(long generation, int sourceWidth, int sourceHeight) {
        if (released || currentUrl == null || generation != playbackGeneration
                || generation != subtitleStyleGeneration
                || sourceWidth <= 0 || sourceHeight <= 0) return;
        subtitleSourceWidth = sourceWidth;
        subtitleSourceHeight = sourceHeight;
        updateSubtitleCanvasForViewport(generation,
                subtitleView.getWidth(),
                subtitleView.getHeight());
    }

    private void updateSubtitleCanvasForViewport(long generation, int viewportWidth, int viewportHeight) {
        if (released || currentUrl == null || generation != playbackGeneration
                || generation != subtitleStyleGeneration
                || subtitleSourceWidth <= 0 || subtitleSourceHeight <= 0
                || viewportWidth <= 0 || viewportHeight <= 0) return;
        // Fit the video's aspect ratio inside the viewport; restyle only when the canvas changes.
        int[] bounds = fitSubtitleCanvas(subtitleSourceWidth, subtitleSourceHeight,
                viewportWidth, viewportHeight);
        // An unchanged canvas skips the restyle, so repeated status callbacks with the same size
        // cost nothing.
        if (bounds[0] == subtitleCanvasWidth && bounds[1] == subtitleCanvasHeight) return;
        subtitleCanvasWidth = bounds[0];
        subtitleCanvasHeight = bounds[1];
        applySubtitleStyle(activeSubtitleStyle);
    }

    /**
     * Returns the largest box with the video's aspect ratio inside the viewport, or {0, 0} for any
     * non-positive input. The products are taken as long so large sizes cannot overflow int.
     */
    private static int[] fitSubtitleCanvas(int videoWidth, int videoHeight,
                                          int viewportWidth, int viewportHeight) {
        if (videoWidth <= 0 || videoHeight <= 0 || viewportWidth <= 0 || viewportHeight <= 0) {
            return new int[]{0, 0};
        }
        // Here the viewport is proportionally narrower than the video, so the width fills it. For
        // a 1920x1080 video in a 1080x1920 viewport: 1080*1080 ≤ 1920*1920, giving {1080,
        // round(607.5)=608}.
        if ((long) viewportWidth * videoHeight <= (long) viewportHeight * videoWidth) {
            return new int[]{
                    viewportWidth,
                    Math.max(1, (int) Math.round((double) viewportWidth * videoHeight / videoWidth))
            };
        }
        // Otherwise the height fills it. For the same video in a 2400x1080 viewport this gives
        // {1920, 1080}. A result of at least 1 keeps extreme ratios from producing a zero side.
        return new int[]{
                Math.max(1, (int) Math.round((double) viewportHeight * videoWidth / videoHeight)),
                viewportHeight
        };
    }

    /**
     * Resetting the owning generation to -1 disables all canvas updates until the next
     * beginSubtitleRendering.
     */
    private void clearSubtitleRendering() {
        subtitleStyleGeneration = -1L;
        subtitleCanvasWidth = 0;
        subtitleCanvasHeight = 0;
        subtitleSourceWidth = 0;
        subtitleSourceHeight = 0;
        activeSubtitleStyle = PlaybackContract.SubtitleStyle.defaults();
    }

    public void play() {
        assertMainThread();
        if (released || TextUtils.isEmpty(currentUrl)) return;
        // Returns early while playback is already requested, so a repeated play does not resume
        // twice or emit another PREPARING.
        if (playbackRequested) return;
        pausedByCommand = false;
        // The video finished during a user pause. Instead of resuming, play delivers the ENDED
        // report and onEnded that were held back.
        if (endedWhilePaused) {
            endedWhilePaused = false;
            playbackRequested = false;
            notifyPhase(playbackGeneration, PlaybackContract.PlayerPhase.ENDED, null);
            if (listener != null) listener.onEnded(playbackGeneration);
            return;
        }
        playbackRequested = true;
        // PREPARING here is followed by PLAYING on the next ready event from the SDK.
        notifyPhase(playbackGeneration, PlaybackContract.PlayerPhase.PREPARING, null);
        player.resume();
        player.setRate(speed);
    }

    /**
     * Always reports PAUSED and sets both flags, even when playback was not requested, so a later
     * ready event keeps the player paused.
     */
    public void pause() {
        assertMainThread();
        if (released || TextUtils.isEmpty(currentUrl)) return;
        pausedByCommand = true;
        playbackRequested = false;
        player.pause();
        notifyPhase(playbackGeneration, PlaybackContract.PlayerPhase.PAUSED, null);
    }

    public void seekTo(long positionMs) {
        assertMainThread();
        if (released || TextUtils.isEmpty(currentUrl)) return;
        // Any seek cancels a held-back end, so the next play resumes from the new position.
        endedWhilePaused = false;
        // Before the first ready event, the seek replaces the start position that event applies.
        if (pendingSeekMs >= 0L) pendingSeekMs = Math.max(0L, positionMs);
        // The SDK seek takes seconds. Negative positions are clamped to 0.
        player.seek(Math.max(0f, positionMs / 1000f));
    }

    /**
     * Unsupported speeds become 1. The speed is stored so every ready event and play call
     * re-applies it.
     */
    public void setSpeed(float newSpeed) {
        assertMainThread();
        if (released) return;
        speed = normalizeSpeed(newSpeed);
        player.setRate(speed);
    }

    /**
     * Clears subtitleFailed so a new request retries after an earlier failure. Before the prepared
     * event (2013) the mode is only stored, and that event applies it.
     */
    public void setSubtitleMode(PlaybackContract.SubtitleMode mode) {
        assertMainThread();
        if (released) return;
        requestedSubtitleMode = mode != null ? mode : PlaybackContract.SubtitleMode.OFF;
        subtitleFailed = false;
        if (subtitlePrepared && !TextUtils.isEmpty(currentUrl)) {
            applySubtitleMode();
        }
    }

    /**
     * Does not bump the generation. Callbacks already in flight are still rejected, because canvas
     * updates require a URL and the listener is detached.
     */
    public void stop() {
        assertMainThread();
        if (released) return;
        player.setVodListener(null);
        deselectAllSubtitleTracks();
        // Reports OFF before the subtitle state is cleared, using the generation that just ended.
        updateEffectiveSubtitleMode(playbackGeneration, PlaybackContract.SubtitleMode.OFF, false);
        player.stopPlay(true);
        currentUrl = null;
        playbackRequested = false;
        pendingSeekMs = -1L;
        pausedByCommand = false;
        endedWhilePaused = false;
        clearSubtitleState();
        clearSubtitleRendering();
    }

    /**
     * The SDK reports seconds. They are converted to milliseconds, truncated and clamped at 0.
     * This method and the next three do not check the thread.
     */
    public long getPositionMs() {
        return released ? 0L : Math.max(0L, (long) (player.getCurrentPlaybackTime() * 1000f));
    }

    public long getDurationMs() {
        return released ? 0L : Math.max(0L, (long) (player.getDuration() * 1000f));
    }

    public boolean isPlaying() {
        return !released && player.isPlaying();
    }

    public boolean isPlaybackRequested() {
        return !released && playbackRequested;
    }

    /**
     * The value the next successful start will return, provided nothing else starts playback in
     * between.
     */
    public long getNextPlaybackGeneration() {
        assertMainThread();
        return playbackGeneration + 1L;
    }

    /**
     * Moves both views into the container, video at index 0 and subtitles above it, each filling
     * the parent. It does nothing if both are already there.
     */
    public void attachTo(FrameLayout container) {
        assertMainThread();
        if (released || container == null) return;
        ViewGroup videoParent = videoView.getParent() instanceof ViewGroup
                ? (ViewGroup) videoView.getParent() : null;
        ViewGroup subtitleParent = subtitleView.getParent() instanceof ViewGroup
                ? (ViewGroup) subtitleView.getParent() : null;
        if (videoParent == container && subtitleParent == container) return;
        if (videoParent != null) videoParent.removeView(videoView);
        if (subtitleParent != null) subtitleParent.removeView(subtitleView);
        container.addView(videoView, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(subtitleView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Refits the canvas from the container's size at once. If the container is not laid out
        // yet, the zero size is ignored and the layout listener handles the first real size.
        updateSubtitleCanvasForViewport(playbackGeneration, container.getWidth(),
                container.getHeight());
        Log.d(TAG, "attached stable view=" + System.identityHashCode(videoView)
                + " to container=" + System.identityHashCode(container));
    }

    public void detachFrom(FrameLayout container) {
        assertMainThread();
        if (released || container == null) return;
        if (videoView.getParent() == container) container.removeView(videoView);
        if (subtitleView.getParent() == container) container.removeView(subtitleView);
    }

    /**
     * Final and idempotent. The views are unparented and the listener and subtitle view are
     * detached before stopPlay and onDestroy. Afterwards every public method returns early or
     * reports zero/false, and start reports ERROR.
     */
    public void release() {
        assertMainThread();
        if (released) return;
        released = true;
        playbackRequested = false;
        ViewGroup videoParent = videoView.getParent() instanceof ViewGroup
                ? (ViewGroup) videoView.getParent() : null;
        ViewGroup subtitleParent = subtitleView.getParent() instanceof ViewGroup
                ? (ViewGroup) subtitleView.getParent() : null;
        if (videoParent != null) videoParent.removeView(videoView);
        if (subtitleParent != null) subtitleParent.removeView(subtitleView);
        player.setVodListener(null);
        deselectAllSubtitleTracks();
        player.setSubtitleView(null);
        player.stopPlay(true);
        videoView.onDestroy();
        currentUrl = null;
        pendingSeekMs = -1L;
        clearSubtitleState();
        clearSubtitleRendering();
        Log.i(TAG, "released stable player=" + System.identityHashCode(player));
    }

    private void installListener(long generation) {
        // Each listener captures its own generation. A callback from a replaced video therefore
        // fails the generation checks further down.
        player.setVodListener(new ITXVodPlayListener() {
            @Override public void onPlayEvent(TXVodPlayer callbackPlayer, int event, Bundle bundle) {
                handlePlayEvent(generation, event, bundle);
            }

            // Status bundles carry the current video size. Missing keys read as 0 and are ignored
            // by updateSubtitleCanvas.
            @Override public void onNetStatus(TXVodPlayer callbackPlayer, Bundle bundle) {
                assertMainThread();
                updateSubtitleCanvas(generation,
                        value(bundle, "VIDEO_WIDTH"),
                        value(bundle, "VIDEO_HEIGHT"));
            }
        });
    }

    private void handlePlayEvent(long generation, int event, Bundle bundle) {
        assertMainThread();
        if (released || generation != playbackGeneration) return;
        // This negative code is handled before the generic negative branch. It only turns
        // subtitles off and leaves the video playing.
        if (event == -6008) {
            fallbackToNoSubtitle("字幕解码失败");
            return;
        }
        // Subtitle track selection finished.
        if (event == 2020) {
            int trackIndex = value(bundle, "EVT_KEY_SELECT_TRACK_INDEX");
            int errorCode = value(bundle, "EVT_KEY_SELECT_TRACK_ERROR_CODE");
            // Only the result for the index chosen by applySubtitleMode counts. Results for other
            // indexes, such as deselections, are ignored.
            if (errorCode != 0 && trackIndex == selectedSubtitleTrackIndex) {
                fallbackToNoSubtitle("字幕轨道选择失败（" + errorCode + "）");
            } else if (errorCode == 0 && trackIndex == selectedSubtitleTrackIndex && !subtitleFailed) {
                updateEffectiveSubtitleMode(generation, requestedSubtitleMode, false);
            }
            return;
        }
        // Playback prepared.
        if (event == 2013) {
            // Fits the canvas from the player's own size before selecting the track, so the first
            // styled cue uses the fitted canvas.
            updateSubtitleCanvas(generation, player.getWidth(), player.getHeight());
            subtitlePrepared = true;
            applySubtitleMode();
            return;
        }
        // Resolution changed.
        if (event == 2009) {
            updateSubtitleCanvas(generation,
                    value(bundle, "EVT_PARAM1"),
                    value(bundle, "EVT_PARAM2"));
            return;
        }
        // Progress update.
        if (event == 2005) {
            int progress = value(bundle, "EVT_PLAY_PROGRESS_MS");
            int duration = value(bundle, "EVT_PLAY_DURATION_MS");
            int playable = value(bundle, "EVT_PLAYABLE_DURATION_MS");
            if (listener != null) {
                // Negative SDK values are clamped to 0 before they reach the listener.
                listener.onProgress(generation, Math.max(0, progress), Math.max(0, duration), Math.max(0, playable));
            }
            return;
        }
        // Either ready event consumes the pending start seek exactly once. It then re-applies the
        // speed and reports PLAYING, or pauses again and reports PAUSED if a pause was requested
        // while loading.
        if (event == 2004 || event == 2014) {
            if (pendingSeekMs >= 0L) {
                player.seek(pendingSeekMs / 1000f);
                pendingSeekMs = -1L;
            }
            player.setRate(speed);
            if (pausedByCommand) {
                player.pause();
                notifyPhase(generation, PlaybackContract.PlayerPhase.PAUSED, null);
            } else {
                notifyPhase(generation, PlaybackContract.PlayerPhase.PLAYING, null);
            }
            return;
        }
        // Loading.
        if (event == 2007) {
            notifyPhase(generation, pausedByCommand
                    ? PlaybackContract.PlayerPhase.PAUSED
                    : PlaybackContract.PlayerPhase.BUFFERING, null);
            return;
        }
        // Playback reached the end.
        if (event == 2006) {
            // The end is not reported while paused. endedWhilePaused makes the next play report it
            // instead.
            playbackRequested = false;
            if (pausedByCommand) {
                endedWhilePaused = true;
                notifyPhase(generation, PlaybackContract.PlayerPhase.PAUSED, null);
            } else {
                notifyPhase(generation, PlaybackContract.PlayerPhase.ENDED, null);
                if (listener != null) listener.onEnded(generation);
            }
            return;
        }
        // Any other negative event is treated as fatal. It tears down playback and reports ERROR
        // with the SDK message, or a generic one when EVT_MSG is missing or empty.
        if (event < 0) {
            String message = bundle != null ? bundle.getString("EVT_MSG") : null;
            if (TextUtils.isEmpty(message)) message = "视频播放失败，请稍后重试";
            resetAfterFatalPlaybackError(generation);
            notifyPhase(generation, PlaybackContract.PlayerPhase.ERROR, message);
        }
    }

    /**
     * Registers each non-OFF track as a WebVTT source named from the generation, mode and track
     * id, so applySubtitleMode can find it again by name. A later track with the same mode
     * overwrites the earlier map entry, and a source the SDK rejects is skipped.
     */
    private void prepareSubtitleSources(long generation,
                                        List<PlaybackContract.SubtitleTrack> tracks,
                                        PlaybackContract.SubtitleMode initialMode) {
        clearSubtitleState();
        // Set after clearSubtitleState, which resets the requested mode to OFF.
        requestedSubtitleMode = initialMode != null ? initialMode : PlaybackContract.SubtitleMode.OFF;
        // Forced, so the listener hears OFF for every new generation even when the mode was
        // already OFF.
        updateEffectiveSubtitleMode(generation, PlaybackContract.SubtitleMode.OFF, true);
        if (tracks == null) return;
        for (PlaybackContract.SubtitleTrack track : tracks) {
            if (track == null || track.getMode() == PlaybackContract.SubtitleMode.OFF) continue;
            String sourceName = "qpt-subtitle-" + generation + "-"
                    + track.getMode().getStoredValue() + "-" + track.getId();
            try {
                player.addSubtitleSource(track.getUrl(), sourceName, "text/vtt");
                subtitleSourceNames.put(track.getMode(), sourceName);
            } catch (RuntimeException failure) {
                Log.w(TAG, "subtitle source rejected for mode=" + track.getMode(), failure);
            }
        }
    }

    /**
     * Always clears the current selection and reports OFF first. The requested mode becomes
     * effective only through the later selection result. If there is no registered source or no
     * matching track, it stays OFF without an error.
     */
    private void applySubtitleMode() {
        deselectAllSubtitleTracks();
        selectedSubtitleTrackIndex = -1;
        updateEffectiveSubtitleMode(playbackGeneration, PlaybackContract.SubtitleMode.OFF, false);

        if (subtitleFailed || requestedSubtitleMode == PlaybackContract.SubtitleMode.OFF) return;
        String sourceName = subtitleSourceNames.get(requestedSubtitleMode);
        if (TextUtils.isEmpty(sourceName)) return;
        try {
            List<TXTrackInfo> tracks = player.getSubtitleTrackInfo();
            if (tracks == null) return;
            for (TXTrackInfo track : tracks) {
                if (track != null && sourceName.equals(track.getName())) {
                    selectedSubtitleTrackIndex = track.getTrackIndex();
                    player.selectTrack(selectedSubtitleTrackIndex);
                    return;
                }
            }
        } catch (RuntimeException failure) {
            fallbackToNoSubtitle("字幕轨道不可用");
        }
    }

    /**
     * The finally block blanks the displayed cue even when listing or deselecting the tracks
     * throws.
     */
    private void deselectAllSubtitleTracks() {
        try {
            List<TXTrackInfo> tracks = player.getSubtitleTrackInfo();
            if (tracks == null) return;
            for (TXTrackInfo track : tracks) {
                if (track != null) {
                    player.deselectTrack(track.getTrackIndex());
                }
            }
        } catch (RuntimeException failure) {
            Log.w(TAG, "subtitle tracks could not be cleared", failure);
        } finally {
            subtitleView.show(null);
        }
    }

    /**
     * subtitleFailed blocks applySubtitleMode until setSubtitleMode or the next start clears it.
     */
    private void fallbackToNoSubtitle(String reason) {
        subtitleFailed = true;
        deselectAllSubtitleTracks();
        selectedSubtitleTrackIndex = -1;
        updateEffectiveSubtitleMode(playbackGeneration, PlaybackContract.SubtitleMode.OFF, false);
        Log.w(TAG, reason + "，已回退无字，视频继续播放");
    }

    /**
     * Performs the same teardown as stop, but reports OFF with the failing generation.
     */
    private void resetAfterFatalPlaybackError(long generation) {
        player.setVodListener(null);
        deselectAllSubtitleTracks();
        updateEffectiveSubtitleMode(generation, PlaybackContract.SubtitleMode.OFF, false);
        player.stopPlay(true);
        currentUrl = null;
        playbackRequested = false;
        pendingSeekMs = -1L;
        pausedByCommand = false;
        endedWhilePaused = false;
        clearSubtitleState();
        clearSubtitleRendering();
    }

    private void clearSubtitleState() {
        subtitleSourceNames.clear();
        requestedSubtitleMode = PlaybackContract.SubtitleMode.OFF;
        effectiveSubtitleMode = PlaybackContract.SubtitleMode.OFF;
        selectedSubtitleTrackIndex = -1;
        subtitlePrepared = false;
        subtitleFailed = false;
    }

    /**
     * A null bundle or missing key reads as 0. Every caller treats 0 as absent.
     */
    private static int value(Bundle bundle, String key) {
        return bundle != null ? bundle.getInt(key, 0) : 0;
    }

    private void notifyPhase(long generation, PlaybackContract.PlayerPhase phase, String error) {
        if (listener != null) listener.onPhaseChanged(generation, phase, error);
    }

    /**
     * Listener calls are de-duplicated unless force is set. A null mode counts as OFF.
     */
    private void updateEffectiveSubtitleMode(long generation,
                                             PlaybackContract.SubtitleMode mode,
                                             boolean force) {
        if (mode == null) mode = PlaybackContract.SubtitleMode.OFF;
        if (!force && effectiveSubtitleMode == mode) return;
        effectiveSubtitleMode = mode;
        if (listener != null) listener.onSubtitleModeChanged(generation, mode);
    }

    /**
     * Accepts 0.5, 0.75, 1, 1.25, 1.5 and 2 within ±0.01 and returns the input unchanged, so 1.26
     * stays 1.26. Anything else, including NaN, becomes 1.
     */
    private static float normalizeSpeed(float value) {
        if (Math.abs(value - 0.5f) < 0.01f || Math.abs(value - 0.75f) < 0.01f
                || Math.abs(value - 1f) < 0.01f || Math.abs(value - 1.25f) < 0.01f
                || Math.abs(value - 1.5f) < 0.01f || Math.abs(value - 2f) < 0.01f) return value;
        return 1f;
    }

    private static void assertMainThread() {
        // Throws IllegalStateException off the main thread, so calling from the wrong thread fails
        // loudly.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("播放器只能在主线程访问");
        }
    }

    /**
     * For example, 0x00FF0000 becomes 0xFFFFFFFF, while 0x80FF0000 is passed through.
     */
    private static int sdkColor(int logicalColor) {
        // A color whose top byte is zero is replaced by opaque white. Any other color passes
        // through unchanged.
        return logicalColor >>> 24 == 0 ? 0xFFFFFFFF : logicalColor;
    }
}
