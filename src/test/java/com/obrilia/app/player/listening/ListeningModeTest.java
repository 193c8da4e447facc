/*
 * Runs VideoPlayerActivity's listening mode end to end under Robolectric, using PlaybackTestBase's
 * login, openPlayer, binder, service and idle to reach the playback service and read its
 * PlaybackSnapshot after each UI action. The tests cover entering listening mode with its
 * foreground notification, minimising to MainActivity's mini player and coming back, editing the
 * queue, play modes and the sleep timer, and commands arriving through service intents, audio
 * focus and the noisy-audio broadcast. Each test logs in with its own phone number before opening
 * the player.
 */
package com.obrilia.app.player.listening;

import static com.obrilia.app.testutil.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obrilia.app.R;
import com.obrilia.app.activity.MainActivity;
import com.obrilia.app.activity.VideoPlayerActivity;
import com.pelbelia.common.utils.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Listening (audio-only) mode: its panel, the home mini player and the system controls. */
@RunWith(RobolectricTestRunner.class)
public class ListeningModeTest extends PlaybackTestBase {

    /**
     * Opens the player on a collection and video, clicks iv_xunting to enter listening mode, then
     * idles 100 ms so the panel and its queue are laid out before rows are read.
     */
    private VideoPlayerActivity openListening(int collectId, int videoId) {
        VideoPlayerActivity activity = openPlayer(collectId, videoId).get();
        activity.findViewById(R.id.iv_xunting).performClick();
        idle(Duration.ofMillis(100));
        return activity;
    }

    /**
     * findViewHolderForAdapterPosition returns null for an unbound position, so rows are read only
     * after the queue has been idled.
     */
    private static RecyclerView.ViewHolder row(VideoPlayerActivity activity, int position) {
        RecyclerView queue = activity.findViewById(R.id.listening_queue_recycler);
        return queue.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void listeningRunsInTheForegroundMinimisesToTheMiniPlayerAndComesBack() {
        login("13800000041", 1);
        ActivityController<VideoPlayerActivity> controller = openPlayer(101, 1001);
        VideoPlayerActivity activity = controller.get();
        // Entering listening mode hides the video controls and shows the panel; the service then
        // reports LOCAL_LISTENING output and a foreground notification with three actions, titled
        // with the current episode.
        activity.findViewById(R.id.iv_xunting).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listening_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fl_controls).getVisibility());
        PlaybackContract.PlaybackSnapshot listening = binder.getSnapshot();
        assertTrue(listening.isListeningActive());
        assertEquals(PlaybackContract.OutputMode.LOCAL_LISTENING, listening.getOutputMode());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(3, notification.actions.length);
        assertEquals("第1集 搬新家", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));

        // Minimising starts MainActivity with from_listening_minimize and finishes the player;
        // destroying the player's controller afterwards must leave the session minimised and still
        // requested to play.
        activity.findViewById(R.id.listening_minimize).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("from_listening_minimize", false));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(binder.getSnapshot().isListeningMinimized());
        assertTrue(binder.getSnapshot().isPlaybackRequested());

        // The home screen's mini player shows the session and returns to it.
        SpUtil.getInstance().setBooleanValue("privacy_agreement_accepted", true);
        // MainActivity is built from the intent the player started, so it receives the minimise
        // extra.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, home).setup();
        idle(Duration.ofMillis(100));
        View panel = ((FrameLayout) main.get().findViewById(R.id.listening_mini_host)).getChildAt(0);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("第1集 搬新家", ((TextView) panel.findViewById(R.id.listening_mini_title)).getText().toString());
        // The mini player's toggle pauses the shared session, and a tap on the panel starts
        // VideoPlayerActivity with EXTRA_REUSE_SESSION, which is then built as the restored
        // player.
        panel.findViewById(R.id.listening_mini_toggle).performClick();
        assertFalse(binder.getSnapshot().isPlaybackRequested());
        panel.performClick();
        Intent back = shadowOf(main.get()).getNextStartedActivity();
        assertTrue(back.getBooleanExtra(VideoPlayerActivity.EXTRA_REUSE_SESSION, false));

        VideoPlayerActivity restored = Robolectric.buildActivity(VideoPlayerActivity.class, back).setup().get();
        idle(Duration.ofMillis(100));
        // The restored player reopens the listening panel, the session stops being minimised, and
        // the mini panel in MainActivity hides.
        assertEquals(View.VISIBLE, restored.findViewById(R.id.listening_panel).getVisibility());
        assertFalse(binder.getSnapshot().isListeningMinimized());
        assertEquals(View.GONE, panel.getVisibility());
        main.pause().stop().destroy();

        // Returning to video ends listening and takes the service out of the foreground.
        restored.findViewById(R.id.listening_return_video).performClick();
        assertFalse(binder.getSnapshot().isListeningActive());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void queueRowsSelectDeleteAndReorder() {
        login("13800000042", 1);
        VideoPlayerActivity activity = openListening(101, 1001);
        // Clicking the second row makes 1002 current; waiting for PLAYING lets edit mode start
        // from a settled player.
        row(activity, 1).itemView.performClick();
        assertEquals("1002", currentId());
        waitUntil(() -> binder.getSnapshot().getPlayerPhase() == PlaybackContract.PlayerPhase.PLAYING);

        // Drag: the adapter commits the moved row's video id and its new position.
        RecyclerView queue = activity.findViewById(R.id.listening_queue_recycler);
        ListeningQueueAdapter adapter = (ListeningQueueAdapter) queue.getAdapter();
        activity.findViewById(R.id.listening_edit).performClick();
        idle(Duration.ofMillis(100));
        // These three calls mirror a drag: the row at position 2 (1003) goes to position 0, and
        // the commit sends its id and new position to the service, giving [1003, 1001, 1002].
        adapter.beginDrag();
        adapter.moveItem(2, 0);
        adapter.endDragAndCommit();
        assertEquals(List.of("1003", "1001", "1002"), VideoPlaybackServiceTest.ids(binder.getSnapshot()));

        idle(Duration.ofMillis(100));
        TextView number = row(activity, 0).itemView.findViewById(R.id.listening_item_number);
        // Row numbers are one-based and zero-padded to two digits, so position 0 shows 01.
        assertEquals("01", number.getText().toString());
        // In edit mode clicks select rows; picking 1003 and 1001 already checks select-all with
        // 1002, the current item, left out, and deleting leaves [1002] with 1002 still current.
        row(activity, 0).itemView.performClick();
        row(activity, 1).itemView.performClick();
        assertTrue(((CheckBox) activity.findViewById(R.id.listening_select_all)).isChecked());
        activity.findViewById(R.id.listening_delete).performClick();
        assertEquals(List.of("1002"), VideoPlaybackServiceTest.ids(binder.getSnapshot()));
        assertEquals("1002", currentId());
    }

    @Test
    public void playModesCycleAndTheSleepTimerNeedsTenMinutes() {
        login("13800000043", 1);
        VideoPlayerActivity activity = openListening(103, 0);
        // One click moves from the opening mode to REPEAT_ALL and shows its toast; two more clicks
        // reach SHUFFLE.
        activity.findViewById(R.id.listening_mode_button).performClick();
        assertEquals(PlaybackContract.ListeningPlayMode.REPEAT_ALL, binder.getSnapshot().getListeningPlayMode());
        assertEquals("列表循环", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.listening_mode_button).performClick();
        activity.findViewById(R.id.listening_mode_button).performClick();
        assertEquals(PlaybackContract.ListeningPlayMode.SHUFFLE, binder.getSnapshot().getListeningPlayMode());

        activity.findViewById(R.id.listening_timer_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The custom entry takes minutes as text; 5 is under the 10-minute minimum, so a toast
        // appears and the dialog stays open for a second try.
        dialog.findViewById(R.id.listening_timer_custom).performClick();
        EditText minutes = dialog.findViewById(R.id.listening_timer_minutes_input);
        minutes.setText("5");
        dialog.findViewById(R.id.listening_timer_confirm).performClick();
        assertEquals("最少设置 10 分钟", ShadowToast.getTextOfLatestToast());
        minutes.setText("15");
        dialog.findViewById(R.id.listening_timer_confirm).performClick();
        assertFalse(dialog.isShowing());
        // 15 minutes is stored in milliseconds: 15 * 60,000 = 900,000.
        assertEquals(15 * 60_000L, binder.getSnapshot().getTimerRemainingMilliseconds());
    }

    @Test
    public void notificationButtonsAudioFocusAndUnpluggingDrivePlayback() {
        login("13800000044", 1);
        openListening(101, 1001);
        // Commands carry the session generation read here; the service applies only those that
        // match it.
        long generation = binder.getSnapshot().getSessionGeneration();
        Intent next = new Intent(VideoPlaybackService.ACTION_NEXT)
                .putExtra(VideoPlaybackService.EXTRA_COMMAND_GENERATION, generation);
        // onStartCommand is called directly, with distinct start ids 1 to 4, in place of
        // notification button presses.
        service.onStartCommand(next, 0, 1);
        assertEquals("1002", currentId());
        // PREVIOUS with generation - 1 does not match the current session and is ignored, so 1002
        // stays current.
        service.onStartCommand(new Intent(VideoPlaybackService.ACTION_PREVIOUS)
                .putExtra(VideoPlaybackService.EXTRA_COMMAND_GENERATION, generation - 1), 0, 2);
        assertEquals("1002", currentId());
        service.onStartCommand(new Intent(VideoPlaybackService.ACTION_PAUSE)
                .putExtra(VideoPlaybackService.EXTRA_COMMAND_GENERATION, generation), 0, 3);
        assertFalse(binder.getSnapshot().isPlaybackRequested());
        service.onStartCommand(new Intent(VideoPlaybackService.ACTION_PLAY)
                .putExtra(VideoPlaybackService.EXTRA_COMMAND_GENERATION, generation), 0, 4);
        assertTrue(binder.getSnapshot().isPlaybackRequested());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        assertNotNull(focus);
        // A transient focus loss pauses and a later gain resumes, both seen through
        // isPlaybackRequested.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(binder.getSnapshot().isPlaybackRequested());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(binder.getSnapshot().isPlaybackRequested());

        // The broadcast is handled asynchronously, so the pause is awaited rather than asserted at
        // once.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitUntil(() -> !binder.getSnapshot().isPlaybackRequested());
    }
}
