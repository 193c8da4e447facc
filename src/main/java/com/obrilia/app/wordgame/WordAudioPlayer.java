/*
 * Plays one audio URL at a time through MediaPlayer: each play stops the current clip, builds a
 * new player, prepares it asynchronously and starts it once it is prepared. The completion and
 * error callbacks release their player, clear mPlayer only if it still points to that player, and
 * notify the caller's listener at most once. stop releases the current player without calling any
 * listener.
 */
package com.obrilia.app.wordgame;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.pelbelia.common.utils.L;

import java.io.IOException;

/**
 * 音频播放（MediaPlayer）。每次播放新建实例并异步准备，
 * 播放结束或出错时释放当前实例，并且只回调一次。
 */
public class WordAudioPlayer {

    public interface OnCompleteListener {
        void onComplete();
    }

    /**
     * Player from the latest play call; null when idle, after stop, or once that clip ended or
     * failed.
     */
    private MediaPlayer mPlayer;

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    public void play(Context context, String url) {
        play(context, url, null);
    }

    public void play(Context context, String url, OnCompleteListener onComplete) {
        // No context, an empty URL or the literal "null" skip playback but still report completion
        // synchronously, so a caller waiting on it moves on.
        if (context == null || TextUtils.isEmpty(url) || "null".equals(url)) {
            if (onComplete != null) {
                onComplete.onComplete();
            }
            return;
        }
        stop();
        final MediaPlayer player = new MediaPlayer();
        try {
            // The array lets the anonymous classes flip the flag; completion and error share it,
            // so the listener fires once.
            final boolean[] finished = new boolean[]{false};
            Runnable notifyOnce = new Runnable() {
                @Override
                public void run() {
                    if (finished[0]) {
                        return;
                    }
                    finished[0] = true;
                    if (onComplete != null) {
                        onComplete.onComplete();
                    }
                }
            };
            player.setDataSource(url);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    release(mp);
                    // A newer play may already have replaced mPlayer; this check keeps the older
                    // player's callback from clearing it.
                    if (mPlayer == mp) {
                        mPlayer = null;
                    }
                    notifyOnce.run();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    L.e("WordAudioPlayer", "播放失败 what=" + what + " extra=" + extra);
                    release(mp);
                    if (mPlayer == mp) {
                        mPlayer = null;
                    }
                    notifyOnce.run();
                    // 返回 true：错误已处理，不再触发 OnCompletionListener
                    return true;
                }
            });
            player.prepareAsync();
            // Assigned only after setup succeeds, so a failing setDataSource leaves mPlayer null,
            // as the earlier stop left it.
            mPlayer = player;
        } catch (IOException e) {
            L.e("WordAudioPlayer", "setDataSource 失败: " + url);
            player.release();
            if (onComplete != null) {
                onComplete.onComplete();
            }
        }
    }

    public void stop() {
        if (mPlayer != null) {
            release(mPlayer);
            mPlayer = null;
        }
    }

    private void release(MediaPlayer player) {
        // Exceptions from isPlaying or stop are swallowed so that release still runs.
        try {
            if (player.isPlaying()) {
                player.stop();
            }
        } catch (Exception ignored) {
        }
        player.release();
    }
}
