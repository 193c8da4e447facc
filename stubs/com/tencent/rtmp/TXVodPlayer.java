/*
 * Stand-in for the Tencent LiteAV VOD player (a native decoder/renderer not served here), with only
 * the members LiteAvPlayerHost calls. android.media.MediaPlayer does the playing; its callbacks are
 * turned into the SDK's events on the main thread: 2013 prepared, 2004 playing, 2007/2014 loading
 * start/end, 2005 progress (every 500 ms), 2009 resolution, 2006 end, -2301 failure, 2020 subtitle
 * track selected. WebVTT subtitle sources are listed as tracks; a selected track is fetched, parsed
 * and its cues shown in the TXSubtitleView as playback moves.
 */
package com.tencent.rtmp;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.liteav.txcplayer.model.TXSubtitleRenderModel;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.ui.TXSubtitleView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TXVodPlayer {
    private static final int EVT_PLAY_BEGIN = 2004;
    private static final int EVT_PLAY_PROGRESS = 2005;
    private static final int EVT_PLAY_END = 2006;
    private static final int EVT_PLAY_LOADING = 2007;
    private static final int EVT_CHANGE_RESOLUTION = 2009;
    private static final int EVT_PREPARED = 2013;
    private static final int EVT_LOADING_END = 2014;
    private static final int EVT_SELECT_TRACK = 2020;
    private static final int ERR_PLAY_FAILED = -2301;
    private static final long PROGRESS_INTERVAL_MS = 500L;
    private static final Pattern CUE_TIME = Pattern.compile(
            "((?:\\d+:)?\\d+:\\d+\\.\\d+)\\s+-->\\s+((?:\\d+:)?\\d+:\\d+\\.\\d+)");

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private ITXVodPlayListener listener;
    private TXCloudVideoView playerView;
    private TXSubtitleView subtitleView;
    /** Bumped by every start and stop, so events posted for an earlier play are dropped. */
    private int session;
    private boolean prepared;
    private boolean startWhenPrepared;
    private float rate = 1f;
    private final List<TXTrackInfo> subtitleTracks = new ArrayList<>();
    private final List<String> subtitleUrls = new ArrayList<>();
    private int selectedTrack = -1;
    private List<long[]> cueTimes = new ArrayList<>();
    private List<String> cueTexts = new ArrayList<>();

    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            if (mediaPlayer == null || !prepared) return;
            Bundle bundle = new Bundle();
            int position = safePosition();
            bundle.putInt("EVT_PLAY_PROGRESS_MS", position);
            bundle.putInt("EVT_PLAY_DURATION_MS", safeDuration());
            bundle.putInt("EVT_PLAYABLE_DURATION_MS", safeDuration());
            fire(session, EVT_PLAY_PROGRESS, bundle);
            showCueAt(position);
            if (mediaPlayer.isPlaying()) handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public TXVodPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setPlayerView(TXCloudVideoView view) {
        playerView = view;
        if (view != null) view.setSurfaceListener(this::applySurface);
        applySurface();
    }

    public void setSubtitleView(TXSubtitleView view) {
        subtitleView = view;
    }

    /**
     * Every mode is ignored here, including filling the view with cropping, while the SDK switches
     * between filling and fitting.
     */
    public void setRenderMode(int mode) {
        // Only mode 1 (fit inside, letterbox) is used; TXCloudVideoView always does that.
    }

    /**
     * Passing true takes no audio focus here either, unlike the SDK, which requests focus when
     * asked.
     */
    public void setRequestAudioFocus(boolean request) {
        // MediaPlayer never takes audio focus by itself, so there is nothing to switch off.
    }

    public void setVodListener(ITXVodPlayListener listener) {
        this.listener = listener;
    }

    public int startVodPlay(String url) {
        // Subtitle sources added before this call belong to the new play, so they are kept.
        releasePlayer();
        final int current = ++session;
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
            player.setDataSource(url);
        } catch (Exception e) {
            player.release();
            return -1;
        }
        mediaPlayer = player;
        startWhenPrepared = true;
        applySurface();
        player.setOnPreparedListener(mp -> {
            if (current != session) return;
            prepared = true;
            fire(current, EVT_PREPARED, null);
            if (startWhenPrepared) startPlayback();
        });
        player.setOnCompletionListener(mp -> {
            if (current != session) return;
            handler.removeCallbacks(progressTick);
            fire(current, EVT_PLAY_END, null);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (current != session) return true;
            Bundle bundle = new Bundle();
            bundle.putString("EVT_MSG", "视频播放失败（" + what + "," + extra + "）");
            fire(current, ERR_PLAY_FAILED, bundle);
            return true;
        });
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) fire(current, EVT_PLAY_LOADING, null);
            else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) fire(current, EVT_LOADING_END, null);
            return false;
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (current != session || width <= 0 || height <= 0) return;
            if (playerView != null) playerView.setVideoSize(width, height);
            Bundle bundle = new Bundle();
            bundle.putInt("EVT_PARAM1", width);
            bundle.putInt("EVT_PARAM2", height);
            fire(current, EVT_CHANGE_RESOLUTION, bundle);
            Bundle status = new Bundle();
            status.putInt("VIDEO_WIDTH", width);
            status.putInt("VIDEO_HEIGHT", height);
            handler.post(() -> {
                if (current == session && listener != null) listener.onNetStatus(this, status);
            });
        });
        try {
            player.prepareAsync();
        } catch (IllegalStateException e) {
            releasePlayer();
            return -2;
        }
        return 0;
    }

    public int stopPlay(boolean clearLastFrame) {
        releasePlayer();
        subtitleTracks.clear();
        subtitleUrls.clear();
        selectedTrack = -1;
        cueTimes = new ArrayList<>();
        cueTexts = new ArrayList<>();
        if (clearLastFrame && subtitleView != null) subtitleView.show(null);
        return 0;
    }

    public void resume() {
        if (mediaPlayer == null) return;
        if (!prepared) { startWhenPrepared = true; return; }
        if (!mediaPlayer.isPlaying()) startPlayback();
    }

    public void pause() {
        if (mediaPlayer == null) return;
        startWhenPrepared = false;
        handler.removeCallbacks(progressTick);
        if (prepared && mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    public void seek(float seconds) {
        if (mediaPlayer == null || !prepared) return;
        mediaPlayer.seekTo(Math.max(0, Math.round(seconds * 1000f)));
        showCueAt(safePosition());
    }

    public void setRate(float rate) {
        this.rate = rate;
        // Setting a non-zero speed on a paused MediaPlayer starts it, so it is applied only while
        // playing and again on every start.
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) applyRate();
    }

    public float getCurrentPlaybackTime() {
        return prepared ? safePosition() / 1000f : 0f;
    }

    public float getDuration() {
        return prepared ? safeDuration() / 1000f : 0f;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    public int getWidth() {
        return mediaPlayer != null && prepared ? mediaPlayer.getVideoWidth() : 0;
    }

    public int getHeight() {
        return mediaPlayer != null && prepared ? mediaPlayer.getVideoHeight() : 0;
    }

    public void setSubtitleStyle(TXSubtitleRenderModel model) {
        if (subtitleView != null) subtitleView.applyStyle(model);
    }

    public void addSubtitleSource(String url, String name, String mimeType) {
        // Anything but text/vtt throws here, while the SDK also takes SRT subtitle sources.
        if (url == null || name == null || !"text/vtt".equals(mimeType)) {
            throw new IllegalArgumentException("only WebVTT sources are supported");
        }
        subtitleTracks.add(new TXTrackInfo(name, subtitleTracks.size()));
        subtitleUrls.add(url);
    }

    public List<TXTrackInfo> getSubtitleTrackInfo() {
        return new ArrayList<>(subtitleTracks);
    }

    public void selectTrack(int trackIndex) {
        final int current = session;
        int error = trackIndex >= 0 && trackIndex < subtitleTracks.size() ? 0 : -1;
        if (error == 0) {
            selectedTrack = trackIndex;
            loadCues(current, trackIndex, subtitleUrls.get(trackIndex));
        }
        Bundle bundle = new Bundle();
        bundle.putInt("EVT_KEY_SELECT_TRACK_INDEX", trackIndex);
        bundle.putInt("EVT_KEY_SELECT_TRACK_ERROR_CODE", error);
        fire(current, EVT_SELECT_TRACK, bundle);
    }

    public void deselectTrack(int trackIndex) {
        if (trackIndex != selectedTrack) return;
        selectedTrack = -1;
        cueTimes = new ArrayList<>();
        cueTexts = new ArrayList<>();
        if (subtitleView != null) subtitleView.show(null);
    }

    private void releasePlayer() {
        session++;
        handler.removeCallbacks(progressTick);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private void startPlayback() {
        mediaPlayer.start();
        applyRate();
        fire(session, EVT_PLAY_BEGIN, null);
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
    }

    private void applyRate() {
        try {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(rate));
        } catch (RuntimeException ignored) {
            // Some decoders refuse other speeds; playback goes on at the current one.
        }
    }

    private void applySurface() {
        if (mediaPlayer == null) return;
        mediaPlayer.setSurface(playerView == null ? null : playerView.getSurface());
    }

    private int safePosition() {
        try { return Math.max(0, mediaPlayer.getCurrentPosition()); } catch (RuntimeException e) { return 0; }
    }

    private int safeDuration() {
        try { return Math.max(0, mediaPlayer.getDuration()); } catch (RuntimeException e) { return 0; }
    }

    private void fire(int forSession, int event, Bundle bundle) {
        handler.post(() -> {
            if (forSession == session && listener != null) listener.onPlayEvent(this, event, bundle);
        });
    }

    /** Fetches and parses a WebVTT file off the main thread; the cues are installed if still wanted. */
    private void loadCues(int forSession, int trackIndex, String url) {
        new Thread(() -> {
            List<long[]> times = new ArrayList<>();
            List<String> texts = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new URL(url).openStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher m = CUE_TIME.matcher(line);
                    if (!m.find()) continue;
                    StringBuilder text = new StringBuilder();
                    while ((line = reader.readLine()) != null && !line.trim().isEmpty()) {
                        if (text.length() > 0) text.append('\n');
                        text.append(line.replaceAll("<[^>]*>", ""));
                    }
                    times.add(new long[]{vttMillis(m.group(1)), vttMillis(m.group(2))});
                    texts.add(text.toString());
                }
            } catch (Exception e) {
                handler.post(() -> {
                    if (forSession == session && selectedTrack == trackIndex) fire(session, -6008, null);
                });
                return;
            }
            handler.post(() -> {
                if (forSession != session || selectedTrack != trackIndex) return;
                cueTimes = times;
                cueTexts = texts;
                if (mediaPlayer != null && prepared) showCueAt(safePosition());
            });
        }, "vtt-loader").start();
    }

    private static long vttMillis(String value) {
        String[] parts = value.split(":");
        long millis = 0;
        for (int i = 0; i < parts.length - 1; i++) millis = millis * 60 + Long.parseLong(parts[i]);
        return millis * 60000 + Math.round(Double.parseDouble(parts[parts.length - 1]) * 1000);
    }

    private void showCueAt(int positionMs) {
        if (subtitleView == null || selectedTrack < 0) return;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < cueTimes.size(); i++) {
            long[] t = cueTimes.get(i);
            if (positionMs >= t[0] && positionMs < t[1]) {
                if (text.length() > 0) text.append('\n');
                text.append(cueTexts.get(i));
            }
        }
        subtitleView.show(text.length() == 0 ? null : text);
    }
}
