/*
 * Robolectric tests of VideoPlayerActivity built on PlaybackTestBase, which supplies login,
 * openPlayer, drag, idle, app, the service, its binder and mediaDurationMs. Each test acts on the
 * player's views and then reads the binder's snapshot, so the assertions check the playback
 * service's state and not only what the views show. The tests cover play and pause, moving the
 * video into the episode strip, gesture seek, brightness and volume, the lock, speed and loop
 * buttons, subtitle language choice and persistence, opaque subtitle colours in LiteAvPlayerHost,
 * and favourites.
 */
package com.obrilia.app.activity;

import static com.obrilia.app.testutil.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obrilia.app.R;
import com.obrilia.app.player.listening.LiteAvPlayerHost;
import com.obrilia.app.player.listening.PlaybackContract;
import com.obrilia.app.player.listening.PlaybackTestBase;
import com.obrilia.app.player.subtitle.SubtitlePreferenceStore;
import com.pelbelia.common.CommonAppConfig;
import com.tencent.rtmp.ui.TXSubtitleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/** The player screen's jobs, through the real playback service and the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest extends PlaybackTestBase {

    private static void tap(View view) {
        // A drag of zero distance at a fixed point acts as a tap. Advancing 400 ms lets delayed
        // tap handling run before the caller asserts.
        drag(view, 160, 200, 0, 0);
        idle(Duration.ofMillis(400));
    }

    @Test
    public void playsTheCollectionSwitchesEpisodesAndBackClosesTheSession() {
        login("13800000032", 1);
        // Opens collection 101 at episode 1002, so the title shows that episode and not the first
        // one.
        ActivityController<VideoPlayerActivity> controller = openPlayer(101, 1002);
        VideoPlayerActivity activity = controller.get();
        assertEquals("第2集 去野餐", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        FrameLayout videoHost = activity.findViewById(R.id.fl_video_host);
        assertTrue(videoHost.getChildCount() > 0);

        // Each click toggles whether playback is requested in the service snapshot.
        activity.findViewById(R.id.iv_play_pause).performClick();
        assertFalse(binder.getSnapshot().isPlaybackRequested());
        activity.findViewById(R.id.iv_play_pause).performClick();
        assertTrue(binder.getSnapshot().isPlaybackRequested());

        // A tap on the picture switches to small mode, where the episode strip is.
        View zone = activity.findViewById(R.id.v_player_pan_gesture);
        // In small mode the video view moves from fl_video_host into fl_small_video, which leaves
        // the host empty.
        tap(zone);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_small_mode).getVisibility());
        assertTrue(((ViewGroup) activity.findViewById(R.id.fl_small_video)).getChildCount() > 0);
        assertEquals(0, videoHost.getChildCount());
        // Lets the episode list lay out; without this, findViewHolderForAdapterPosition(2) could
        // return null.
        idle(Duration.ofMillis(100));
        RecyclerView episodes = activity.findViewById(R.id.rv_episodes);
        assertEquals(3, episodes.getAdapter().getItemCount());
        episodes.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("1003", currentId());
        tap(zone);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_small_mode).getVisibility());
        assertTrue(videoHost.getChildCount() > 0);

        // Back followed by destroy must empty the service's queue and make it stop itself.
        activity.onBackPressed();
        controller.pause().stop().destroy();
        assertTrue(binder.getSnapshot().getItems().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void dragsSeekAndSetBrightnessAndVolume() {
        login("13800000033", 1);
        VideoPlayerActivity activity = openPlayer(103, 0).get();
        View zone = activity.findViewById(R.id.v_player_pan_gesture);
        // The width and height are read from the laid-out views, so the drags scale with the
        // screen.
        float width = zone.getWidth();
        float height = activity.findViewById(R.id.fl_video_host).getHeight();

        // A horizontal drag of half the width is expected to seek to about half of
        // mediaDurationMs, within 2 s.
        drag(zone, width * 0.25f, height * 0.45f, width / 2, 0);
        long position = binder.getSnapshot().getPositionMilliseconds();
        assertTrue("seek to about half: " + position, Math.abs(position - mediaDurationMs / 2) < 2_000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_seek_hint).getVisibility());
        // The seek hint hides itself after a second.
        idle(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_seek_hint).getVisibility());

        // Vertical drags in the left half set brightness. An upward drag of a quarter of the
        // height is expected to give about 0.75.
        drag(zone, width * 0.25f, height * 0.6f, 0, -height / 4);
        assertEquals(0.75f, activity.getWindow().getAttributes().screenBrightness, 0.02f);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 0, so the result depends only on the drag. On the right half, an upward
        // drag of half the height gives round(max / 2); with a max of 15, that is round(7.5) = 8.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        drag(zone, width * 0.75f, height * 0.6f, 0, -height / 2);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(Math.round(max / 2f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void lockSpeedAndLoopControls() {
        login("13800000034", 1);
        VideoPlayerActivity activity = openPlayer(103, 0).get();
        View lock = activity.findViewById(R.id.iv_unlock);
        View zone = activity.findViewById(R.id.v_player_pan_gesture);

        // Locking hides the controls. A tap then hides the lock icon without entering small mode,
        // and a second tap shows the icon again so it can be unlocked.
        lock.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.fl_controls).getVisibility());
        tap(zone);
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_small_mode).getVisibility());
        tap(zone);
        lock.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_controls).getVisibility());

        // The speed popup's mask shows while choosing. Picking 1.5 sets the service speed and
        // closes the popup.
        activity.findViewById(R.id.iv_beisu).performClick();
        View mask = activity.findViewById(R.id.fl_speed_popup_mask);
        assertEquals(View.VISIBLE, mask.getVisibility());
        activity.findViewById(R.id.speed_1_5).performClick();
        assertEquals(1.5f, binder.getSnapshot().getPlaybackSpeed(), 0.001f);
        assertEquals(View.GONE, mask.getVisibility());

        // Both loop buttons change one shared mode: the full-screen button sets REPEAT_ONE and the
        // small-mode button sets it back to SEQUENTIAL.
        activity.findViewById(R.id.iv_xunhuan).performClick();
        assertEquals(PlaybackContract.ListeningPlayMode.REPEAT_ONE, binder.getSnapshot().getListeningPlayMode());
        activity.findViewById(R.id.iv_xunhuan_small).performClick();
        assertEquals(PlaybackContract.ListeningPlayMode.SEQUENTIAL, binder.getSnapshot().getListeningPlayMode());
    }

    @Test
    public void subtitleLanguageIsChosenFromTheTracksOfTheEpisode() {
        login("13800000035", 1);
        VideoPlayerActivity activity = openPlayer(101, 1001).get();
        activity.findViewById(R.id.tv_subtitle_mode).performClick();
        View mask = activity.findViewById(R.id.fl_subtitle_selector_mask);
        assertEquals(View.VISIBLE, mask.getVisibility());
        // For this episode's tracks the bilingual choice is disabled.
        assertFalse(activity.findViewById(R.id.tv_subtitle_bilingual).isEnabled());

        // Choosing English closes the selector, updates the label and stores the mode in
        // SubtitlePreferenceStore.
        activity.findViewById(R.id.tv_subtitle_english).performClick();
        assertEquals(View.GONE, mask.getVisibility());
        waitUntil(() -> binder.getSnapshot().getEffectiveSubtitleMode() == PlaybackContract.SubtitleMode.ENGLISH);
        assertEquals("英文字幕", ((TextView) activity.findViewById(R.id.tv_subtitle_mode)).getText().toString());
        assertEquals(PlaybackContract.SubtitleMode.ENGLISH, SubtitlePreferenceStore.read());
        TXSubtitleView subtitles = findSubtitleView(activity.findViewById(R.id.fl_video_host));
        // Each check advances 500 ms, so playback moves on until the expected cue text is drawn.
        waitUntil(() -> {
            idle(Duration.ofMillis(500));
            return "We have a new home!".contentEquals(subtitles.getText());
        });
    }

    @Test
    public void subtitlesWithUnsetColoursAreDrawnOpaque() {
        // Drives LiteAvPlayerHost directly, with a SubtitleStyle built from zero and null values.
        // Its text and shadow colours must still come out with full alpha.
        LiteAvPlayerHost player = new LiteAvPlayerHost(app, null);
        FrameLayout box = new FrameLayout(app);
        player.attachTo(box);
        player.start("http://127.0.0.1/e1.mp4", 0L, 1f, Collections.emptyList(),
                new PlaybackContract.SubtitleStyle(0, 0.8f, false, null, 0, null), PlaybackContract.SubtitleMode.OFF);
        TXSubtitleView subtitles = findSubtitleView(box);
        assertEquals(0xFF, Color.alpha(subtitles.getCurrentTextColor()));
        assertEquals(0xFF, Color.alpha(subtitles.getShadowColor()));
        player.release();
    }

    /**
     * Only direct children are searched. The AssertionError turns a missing view into a test
     * failure.
     */
    private static TXSubtitleView findSubtitleView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TXSubtitleView) return (TXSubtitleView) group.getChildAt(i);
        }
        throw new AssertionError("no subtitle view");
    }

    @Test
    public void favouriteFromThePlayerTogglesOnTheServer() {
        login("13800000036", 1);
        VideoPlayerActivity activity = openPlayer(104, 0).get();
        // Both favourite buttons toggle one server-side state: the first adds the favourite and
        // the small one removes it.
        activity.findViewById(R.id.iv_favorite).performClick();
        waitUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.iv_favorite_small).performClick();
        waitUntil(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));

        // With the login cleared, a favourite tap shows the login toast and starts another
        // activity instead of calling the server.
        CommonAppConfig.getInstance().clearLoginInfo();
        activity.findViewById(R.id.iv_favorite).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
