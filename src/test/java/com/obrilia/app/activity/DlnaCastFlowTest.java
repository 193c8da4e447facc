/*
 * Drives casting from the device dialog through to DlnaCastActivity against StandInRenderer,
 * asserting on both the screens and what renderer.transport() holds. Each test logs in its own
 * phone number on ApiStubServer, opens DlnaDeviceDialogFragment on a bare AppCompatActivity, waits
 * for the TV to be listed and taps it. Both servers live for the whole class, while DlnaService is
 * created per test and wired in as the bound service. await is the only place where the main
 * looper and the UPnP threads are synchronised.
 */
package com.obrilia.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.obrilia.app.R;
import com.obrilia.app.dialog.DlnaDeviceDialogFragment;
import com.obrilia.app.dlna.DlnaCastSession;
import com.obrilia.app.service.DlnaService;
import com.pelbelia.common.CommonAppConfig;

import org.jupnp.support.model.TransportState;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stub.api.ApiStubServer;
import stub.dlna.StandInAVTransport;
import stub.dlna.StandInRenderer;

/**
 * The cast jobs against the stand-in TV, discovered over SSDP on the loopback interface only
 * (surefire sets obrilia.dlna.loopback=true for DlnaService).
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaCastFlowTest {
    /**
     * The name the renderer announces, expected both in the device list and on the remote screen.
     */
    private static final String TV = "客厅电视";
    private static ApiStubServer server;
    private static StandInRenderer renderer;

    /**
     * Created fresh per test; its binder is what every bindService call for DlnaService receives.
     */
    private ServiceController<DlnaService> service;
    private AppCompatActivity host;
    /**
     * Kept so that tests can check or dismiss the dialog after openDeviceList.
     */
    private DlnaDeviceDialogFragment dialog;

    @BeforeClass
    public static void startServers() {
        // Without the loopback property the whole class stops here, before any server starts.
        assertTrue(Boolean.getBoolean(DlnaService.PROP_LOOPBACK));
        server = ApiStubServer.start();
        renderer = StandInRenderer.start(TV);
    }

    @AfterClass
    public static void stopServers() {
        renderer.stop();
        server.stop();
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Only create() is run; handing its onBind result to the shadow makes the dialog and the
        // remote bind to this same instance.
        service = Robolectric.buildService(DlnaService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DlnaService.class), service.get().onBind(null));
        // As on a device, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // A bare host activity, so the dialog's startActivity calls can be read back from its
        // shadow.
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The cast session is static, so a cast a test leaves running would otherwise make
        // isCastActive true in the next test.
        DlnaCastSession.endCast();
        service.destroy();
    }

    /** Idles the main looper with its clock moving while the UPnP threads answer. */
    private static void await(BooleanSupplier condition) {
        // The 20 s limit is wall-clock time. Each round moves the looper clock 50 ms but sleeps
        // only 20 ms, so the full 1,000 or so rounds advance the looper clock about 50 s.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("not reached within 20 s");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /** The remote ignores a tap until the TV has answered the previous Play or Pause. */
    private static void awaitControlAnswered(DlnaCastActivity remote) {
        await(() -> {
            try {
                // Reads the private flag by name, so renaming mPlaybackControlPending makes every
                // caller fail with an AssertionError.
                Field pending = DlnaCastActivity.class.getDeclaredField("mPlaybackControlPending");
                pending.setAccessible(true);
                return !pending.getBoolean(remote);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    private void login(String mobile, int level) {
        // The first two entries of the login result become the app's login info; the first is the
        // member id, as LoginTest compares it with getUid().
        String[] m = server.login(mobile);
        // Level 0 skips the call and leaves the member level the server starts with.
        if (level > 0) server.setMemberLevel(mobile, level, 0);
        CommonAppConfig.getInstance().setLoginInfo(m[0], m[1]);
    }

    /** Opens the device dialog from a host screen, as the player does, and waits for the TV. */
    private RecyclerView openDeviceList(ArrayList<String> urls, int index) {
        dialog = new DlnaDeviceDialogFragment();
        ArrayList<String> titles = new ArrayList<>();
        // Titles are numbered from 1, so index 1 gets the second title.
        for (int i = 1; i <= urls.size(); i++) titles.add("第" + i + "集");
        dialog.setVideoInfo(urls.get(index), titles.get(index));
        // The lists of zeros and durations hold three entries each, which matches the three URLs
        // of playlist().
        dialog.setPlaylistInfo(titles, urls, new ArrayList<>(Arrays.asList(0, 0, 0)), index);
        dialog.setPlaylistDurations(new ArrayList<>(Arrays.asList(600, 600, 600)));
        // 600 s is what the remote later shows as 10:00.
        dialog.setInitialDurationSeconds(600);
        dialog.show(host.getSupportFragmentManager(), "DlnaDeviceDialog");
        // Runs the show transaction, so the dialog and its views exist before findViewById.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = dialog.getDialog().findViewById(R.id.rv_devices);
        // Waits for discovery to add at least one device to the adapter.
        await(() -> rv.getAdapter().getItemCount() > 0);
        // The RecyclerView creates no child rows until it is measured and laid out; without this,
        // getChildAt(0) would be null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 800, 800);
        return rv;
    }

    /** Picks the TV in the dialog and opens the remote screen it starts. */
    private DlnaCastActivity cast(ArrayList<String> urls, int index) {
        RecyclerView rv = openDeviceList(urls, index);
        // The first row is the only device, as deviceListShowsTheStandInRenderer asserts.
        rv.getChildAt(0).performClick();
        // The remote is started only once the session is active, so the started-activity intent is
        // read after this wait.
        await(() -> DlnaCastSession.isCastActive());
        Intent remote = shadowOf(host).getNextStartedActivity();
        assertEquals(DlnaCastActivity.class.getName(), remote.getComponent().getClassName());
        // Robolectric records the start without launching it, so the remote is built from the
        // recorded intent.
        return Robolectric.buildActivity(DlnaCastActivity.class, remote).setup().get();
    }

    private static ArrayList<String> playlist() {
        return new ArrayList<>(Arrays.asList("https://127.0.0.1:18480/media/e1.mp4",
                "https://127.0.0.1:18480/media/e2.mp4", "https://127.0.0.1:18480/media/e3.mp4"));
    }

    private static String text(DlnaCastActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void deviceListShowsTheStandInRenderer() {
        RecyclerView rv = openDeviceList(playlist(), 0);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals(TV, ((TextView) rv.getChildAt(0).findViewById(R.id.tv_device_name)).getText().toString());
        // The searching indicator is gone once a device has been found.
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.ll_searching).getVisibility());
    }

    @Test
    public void castingAPlaylistReachesTheRemoteWithTheChosenUrlPlaying() {
        login("13800000061", 1);
        DlnaCastActivity remote = cast(playlist(), 1);
        StandInAVTransport tv = renderer.transport();
        // Index 1 picked the second URL, and its title travels in the DIDL metadata.
        assertEquals("http://127.0.0.1:18480/media/e2.mp4", tv.getUri());
        assertEquals(TransportState.PLAYING, tv.getState());
        assertTrue(tv.getMetadata().contains("第2集"));
        assertEquals(TV, text(remote, R.id.tv_device_name));
        assertEquals("第2集", text(remote, R.id.tv_video_title));
        assertEquals("正在投屏中", text(remote, R.id.tv_cast_status));
        assertEquals("10:00", text(remote, R.id.tv_total_time));
        // Starting the cast closes the dialog; this accepts both a removal still under way and one
        // already finished.
        assertTrue(dialog.isRemoving() || !dialog.isAdded());
    }

    @Test
    public void closingTheDialogBeforeTheTvAnswersStartsNoCast() {
        login("13800000066", 1);
        RecyclerView rv = openDeviceList(playlist(), 2);
        // The dialog is dismissed right after the tap, before any answer from the TV has come
        // back.
        rv.getChildAt(0).performClick();
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        StandInAVTransport tv = renderer.transport();
        // The TV still receives and plays the third URL; what is tested is that the app does not
        // adopt that cast.
        await(() -> tv.getUri().endsWith("e3.mp4") && tv.getState() == TransportState.PLAYING);
        // Lets the Play answer reach the main thread.
        long settled = System.currentTimeMillis() + 1_000;
        await(() -> System.currentTimeMillis() > settled);
        assertFalse(DlnaCastSession.isCastActive());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void seekPauseResumeAndExitReachTheRenderer() {
        login("13800000062", 1);
        DlnaCastActivity remote = cast(playlist(), 0);
        StandInAVTransport tv = renderer.transport();

        SeekBar bar = remote.findViewById(R.id.seek_bar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(50);
        drag.onStopTrackingTouch(bar);
        // With the 600 s duration, progress 50 lands at 300 s, so the bar's progress is read as a
        // percentage.
        await(() -> tv.getPosition() == 300);

        // Before each tap, the test waits for the answer to the previous Play (from the cast) or
        // Pause, since an earlier tap would be ignored.
        awaitControlAnswered(remote);
        remote.findViewById(R.id.iv_play_pause).performClick();
        await(() -> tv.getState() == TransportState.PAUSED_PLAYBACK);
        awaitControlAnswered(remote);
        remote.findViewById(R.id.iv_play_pause).performClick();
        await(() -> tv.getState() == TransportState.PLAYING);

        remote.findViewById(R.id.btn_exit_cast).performClick();
        await(remote::isFinishing);
        // Leaving the cast must stop the TV and clear its URI, not just close the screen.
        assertEquals("", tv.getUri());
        assertEquals(TransportState.NO_MEDIA_PRESENT, tv.getState());
        assertFalse(DlnaCastSession.isCastActive());
    }

    @Test
    public void nextEpisodeIsCastAtTheEnd() {
        login("13800000063", 1);
        DlnaCastActivity remote = cast(playlist(), 0);
        StandInAVTransport tv = renderer.transport();
        tv.setDuration(600);
        // At 598 of 600 s the remote should show 09:58; the string comparison works because mm:ss
        // has a fixed width, so "09:59" also passes.
        tv.advance(598);
        await(() -> text(remote, R.id.tv_current_time).compareTo("09:58") >= 0);
        // Five more seconds passes the 600 s end, after which the remote must cast the second
        // episode by itself.
        tv.advance(5);
        await(() -> "第2集".equals(text(remote, R.id.tv_video_title)));
        assertEquals("http://127.0.0.1:18480/media/e2.mp4", tv.getUri());
        assertEquals(TransportState.PLAYING, tv.getState());
        assertEquals("正在投屏中", text(remote, R.id.tv_cast_status));
    }

    @Test
    public void levelZeroMemberIsStoppedByTheMembershipCheck() {
        // With level 0 no member level is set, so the membership check on the remote fails.
        login("13800000064", 0);
        DlnaCastActivity remote = cast(playlist(), 0);
        await(remote::isFinishing);
        assertEquals("会员资格已失效，请开通会员", ShadowToast.getTextOfLatestToast());
        // Ending the cast on that failure leaves the TV with no media.
        assertEquals(TransportState.NO_MEDIA_PRESENT, renderer.transport().getState());
    }

    @Test
    public void systemBackAlsoStopsTheTv() {
        login("13800000065", 1);
        DlnaCastActivity remote = cast(playlist(), 0);
        // Back must stop the TV just as the exit button does.
        remote.onBackPressed();
        await(remote::isFinishing);
        assertEquals(TransportState.NO_MEDIA_PRESENT, renderer.transport().getState());
    }
}
