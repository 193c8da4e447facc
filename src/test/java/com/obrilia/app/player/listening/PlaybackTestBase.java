/*
 * Gives each test the real VideoPlaybackService, created through Robolectric. The binder that its
 * onBind returns is registered, so any bindService to that component, including the one the player
 * activity makes, gets the same instance. ShadowMediaPlayer reports every source as lasting
 * mediaDurationMs. The API stub server starts once per class and stops after the last test.
 * Helpers log in, open the player and wait for PLAYING, advance the main looper's clock and send a
 * drag gesture.
 */
package com.obrilia.app.player.listening;

import static com.obrilia.app.testutil.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.obrilia.app.activity.VideoPlayerActivity;
import com.pelbelia.common.CommonAppConfig;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import stub.api.ApiStubServer;

/**
 * The real playback service, bound by whoever binds it (Robolectric hands out its binder), with
 * the API stand-in and the LiteAV stand-in over a shadowed MediaPlayer (every medium lasts
 * {@link #mediaDurationMs}).
 */
public abstract class PlaybackTestBase {
    protected static ApiStubServer server;
    /**
     * Static because the media-info lambda reads it each time a source is prepared; a test may
     * change it after setUp, and sessions opened afterwards take the new duration.
     */
    protected static int mediaDurationMs;
    protected ServiceController<VideoPlaybackService> serviceController;
    protected VideoPlaybackService service;
    protected VideoPlaybackService.LocalBinder binder;
    protected Application app;

    @BeforeClass
    public static void startServer() {
        server = ApiStubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUpPlayback() {
        app = RuntimeEnvironment.getApplication();
        // Reset before every test because the static field keeps whatever a previous test set.
        mediaDurationMs = 60_000;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(mediaDurationMs, 0));
        serviceController = Robolectric.buildService(VideoPlaybackService.class).create();
        service = serviceController.get();
        binder = (VideoPlaybackService.LocalBinder) service.onBind(new Intent());
        // From here on a bindService to VideoPlaybackService delivers this binder, so the activity
        // and the test act on one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VideoPlaybackService.class), binder);
    }

    protected void login(String mobile, int level) {
        String[] member = server.login(mobile);
        // A level of 0 or below leaves the member as the server created it; only a positive level
        // is written.
        if (level > 0) server.setMemberLevel(mobile, level, 0L);
        CommonAppConfig.getInstance().setLoginInfo(member[0], member[1]);
    }

    protected ActivityController<VideoPlayerActivity> openPlayer(int collectId, int videoId) {
        Intent intent = new Intent(app, VideoPlayerActivity.class)
                .putExtra(VideoPlayerActivity.EXTRA_VIDEO_TITLE, "合集")
                .putExtra(VideoPlayerActivity.EXTRA_COLLECT_ID, collectId)
                .putExtra(VideoPlayerActivity.EXTRA_VIDEO_ID, videoId);
        ActivityController<VideoPlayerActivity> controller =
                Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        // setup() returns before the asynchronous load completes, so this waits until the service
        // reports PLAYING and callers always start from a playing item.
        waitUntil(() -> binder.getSnapshot().getPlayerPhase() == PlaybackContract.PlayerPhase.PLAYING);
        return controller;
    }

    protected String currentId() {
        return binder.getSnapshot().getCurrentItemId();
    }

    protected static void idle(Duration duration) {
        // idleFor moves the main looper's clock forward by the duration and runs everything that
        // falls due, which lets media reach its end and timers fire.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** A touch sequence on the view: down at (x, y), a move and up at (x + dx, y + dy). */
    protected static void drag(View view, float x, float y, float dx, float dy) {
        // All four events share the down time t and are 20 ms apart. For example, drag(v, 100,
        // 200, 0, -80) sends down at (100, 200), moves to (100, 160) and (100, 120), and lifts at
        // (100, 120).
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
