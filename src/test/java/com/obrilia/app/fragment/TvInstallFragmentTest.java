package com.obrilia.app.fragment;

import static com.obrilia.app.testutil.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obrilia.app.R;
import com.obrilia.app.tvinstall.AndroidKeyStoreStandIn;
import com.obrilia.app.tvinstall.TvInstallSession;

import io.github.muntashirakon.adb.PairingSocketFactory;

import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.tv.StandInTv;

/**
 * The TV page against the stand-in TV. The phone's Wi-Fi is 10.0.2.15/16 (a /16 is never swept,
 * so nothing is probed) and, as on an Android emulator, 10.0.2.2 reaches this machine's loopback,
 * where the stand-in TV listens; every other LAN address is unreachable.
 */
@RunWith(RobolectricTestRunner.class)
public class TvInstallFragmentTest {
    /**
     * Shared start of the detail text when a run ends after confirmation; assertions use
     * startsWith with a trailing newline because more text follows it.
     */
    private static final String CHECK_ONLY = "当前版本未配置可信的电视应用包名，只能连接并检查电视";
    private Application app;
    private StandInTv tv;
    private View root;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreStandIn.install();
        // Clearing the static field here as well as in tearDown means a session left over from an
        // earlier test class cannot carry its state into this one.
        resetSession();
        // Tests never hardcode the TV's port; they always read it back through tv.port().
        tv = StandInTv.start(0);
        PairingSocketFactory.setTransport((host, port, timeoutMillis) -> {
            if (!"10.0.2.2".equals(host)) throw new ConnectException("no route to " + host);
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress("127.0.0.1", port), timeoutMillis);
            return socket;
        });
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
            if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
            LinkProperties wifi = new LinkProperties();
            wifi.addLinkAddress(new LinkAddress("10.0.2.15/16"));
            shadowOf(connectivity).setLinkProperties(network, wifi);
        }
        // commitNow adds the fragment synchronously, so requireView can be read on the next line.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TvInstallFragment fragment = new TvInstallFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        root = fragment.requireView();
        // Each test starts only after the initial scan has begun, so later status changes come
        // from the test's own actions.
        waitUntil(() -> "正在扫描中...".equals(text(R.id.tv_tv_install_status)));
    }

    @After public void tearDown() throws Exception {
        // The coordinator is closed while the static instance still refers to this test's session;
        // only then is the field cleared, and the transport is reset before the TV shuts down.
        TvInstallSession.get(app).coordinator().close();
        resetSession();
        PairingSocketFactory.setTransport(null);
        tv.close();
    }

    /**
     * Sets TvInstallSession's private static field instance back to null through reflection;
     * getDeclaredField throws NoSuchFieldException if that field is renamed or removed.
     */
    private static void resetSession() throws Exception {
        Field instance = TvInstallSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Also reads button labels, since Button extends TextView.
     */
    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Idling the main looper after the click runs whatever the click posted there, so assertions
     * see updated views; clicks whose effect must be checked before that call performClick
     * directly.
     */
    private void click(int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the manual-entry form, fills in the IP and the port as a decimal string, then submits
     * it.
     */
    private void addByHand(String ip, int port) {
        click(R.id.btn_tv_manual_toggle);
        ((TextView) root.findViewById(R.id.et_tv_manual_ip)).setText(ip);
        ((TextView) root.findViewById(R.id.et_tv_connect_port)).setText(String.valueOf(port));
        click(R.id.btn_tv_manual);
    }

    private void connectToTheStandInTv() {
        addByHand("10.0.2.2", tv.port());
        click(R.id.btn_tv_install);
        waitUntil(() -> shown(R.id.btn_tv_approve_device));
    }

    @Test public void findsTheTvAnnouncedOverMdns() throws Exception {
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("StandIn TV");
        found.setServiceType("_adb._tcp.");
        NsdManager nsd = app.getSystemService(NsdManager.class);
        shadowOf(nsd).getDiscoveryListeners("_adb._tcp.").get(0).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("StandIn TV");
        resolved.setServiceType("_adb._tcp.");
        resolved.setHost(InetAddress.getByName("10.0.2.2"));
        resolved.setPort(tv.port());
        shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(resolved);
        LinearLayout rows = root.findViewById(R.id.ll_tv_devices);
        // The row can appear after resolution returns, so the test polls for exactly one row
        // before reading its label.
        waitUntil(() -> rows.getChildCount() == 1);
        assertEquals("发现的电视  电视地址 10.0.2.2:" + tv.port(), ((Button) rows.getChildAt(0)).getText().toString());
    }

    /** Nothing answers on the phone's network: once the scan's 8 s are up, the page says so. */
    @Test public void aScanThatFindsNothingSaysSo() throws InterruptedException {
        // Polls the status for up to 30 s, idling the main looper each round so results posted
        // from the scan reach the views; the 200 ms sleeps let background work run in between.
        long deadline = System.currentTimeMillis() + 30_000;
        while ("正在扫描中...".equals(text(R.id.tv_tv_install_status))) {
            assertTrue("the scan did not end within 30 s", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        assertEquals("暂未发现电视", text(R.id.tv_tv_install_status));
        assertEquals("没有发现电视，请检查无线调试和同一 Wi-Fi 后重新扫描", text(R.id.tv_tv_install_empty));
        assertTrue(shown(R.id.tv_tv_install_empty));
    }

    @Test public void addsATvByHand() {
        addByHand("10.0.2.2", tv.port());
        assertEquals("已选择电视", text(R.id.tv_tv_install_status));
        LinearLayout rows = root.findViewById(R.id.ll_tv_devices);
        assertEquals("手动添加的电视  电视地址 10.0.2.2:" + tv.port(), ((Button) rows.getChildAt(0)).getText().toString());
        assertTrue(rows.getChildAt(0).isSelected());
        assertEquals("连接并检查", text(R.id.btn_tv_install));
        assertTrue(root.findViewById(R.id.btn_tv_install).isEnabled());
    }

    @Test public void manualEntryOutsideThePhonesNetworkIsRefused() {
        addByHand("127.0.0.1", tv.port());
        assertEquals("安装失败", text(R.id.tv_tv_install_status));
        assertEquals("请输入与当前网络相同私有网段的 IP:端口", text(R.id.tv_tv_install_detail));
        assertEquals(0, ((LinearLayout) root.findViewById(R.id.ll_tv_devices)).getChildCount());
    }

    @Test public void connectsAndReadsTheDevice() {
        connectToTheStandInTv();
        assertEquals("请确认连接的电视", text(R.id.tv_tv_install_status));
        assertTrue(text(R.id.tv_tv_install_detail).startsWith(
                "StandIn Living Room TV · 电视地址 10.0.2.2:" + tv.port() + " · 识别码 "));
        assertEquals("确认这是我的电视，完成检查", text(R.id.btn_tv_approve_device));
        // One authorized key after one connection shows the phone's key was offered once; the
        // getprop command shows the device characteristics were read.
        assertEquals(1, tv.authorizedKeyCount());
        assertTrue(tv.commands().contains("getprop ro.build.characteristics"));
    }

    @Test public void confirmingTheTvEndsTheCheckWithTheConfigurationMessage() {
        connectToTheStandInTv();
        // No looper idle here: the label is expected to change within the click itself, before the
        // run reports its end.
        root.findViewById(R.id.btn_tv_approve_device).performClick();
        assertEquals("已确认，检查完成", text(R.id.btn_tv_approve_device));
        waitUntil(() -> "安装失败".equals(text(R.id.tv_tv_install_status)));
        assertTrue(text(R.id.tv_tv_install_detail).startsWith(CHECK_ONLY + "\n"));
        assertTrue(shown(R.id.btn_tv_retry));
        // The run ends as a failure carrying the check-only message and never sends dumpsys or pm
        // install, so confirming only completes the check.
        assertFalse(tv.commands().stream().anyMatch(c -> c.startsWith("dumpsys") || c.startsWith("pm install")));
    }

    @Test public void cancelStopsTheRunAndHangsUp() {
        connectToTheStandInTv();
        // One connection stays open while waiting for confirmation; after cancel the count drops
        // to 0 asynchronously, hence waitUntil rather than an immediate assert.
        assertEquals(1, tv.openConnections());
        click(R.id.btn_tv_cancel);
        waitUntil(() -> "已取消".equals(text(R.id.tv_tv_install_status)));
        assertEquals("已停止扫描、下载、发送和连接", text(R.id.tv_tv_install_detail));
        assertTrue(shown(R.id.btn_tv_retry));
        waitUntil(() -> tv.openConnections() == 0);
    }

    @Test public void clearingTheKeyMakesTheTvAskAgain() {
        connectToTheStandInTv();
        click(R.id.btn_tv_cancel);
        waitUntil(() -> "已取消".equals(text(R.id.tv_tv_install_status)));
        // Clearing follows cancellation, when no run is active; the next connection makes the TV
        // record another key, so the count goes from 1 to 2.
        root.findViewById(R.id.btn_tv_clear_auth).performClick();
        assertEquals("电视授权已清除", text(R.id.tv_tv_install_status));
        click(R.id.btn_tv_install);
        waitUntil(() -> shown(R.id.btn_tv_approve_device));
        assertEquals(2, tv.authorizedKeyCount());
    }

    @Test public void aRefusedConnectionFails() throws Exception {
        int closedPort;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = probe.getLocalPort();
        }
        addByHand("10.0.2.2", closedPort);
        click(R.id.btn_tv_install);
        waitUntil(() -> "安装失败".equals(text(R.id.tv_tv_install_status)));
        assertTrue(text(R.id.tv_tv_install_detail).startsWith("电视安装失败，请检查无线调试后重试\n"));
        // The StandInTv listens on its own port, so this attempt never reached it and no key was
        // recorded.
        assertEquals(0, tv.authorizedKeyCount());
    }

    @Test public void aDeviceThatIsNotATvIsRefused() {
        // Characteristics of default plus a telephony feature list make the device fail the TV
        // check, so the run ends before the approve button would show.
        tv.setProp("ro.build.characteristics", "default");
        tv.setFeatures("feature:android.hardware.telephony\n");
        addByHand("10.0.2.2", tv.port());
        click(R.id.btn_tv_install);
        waitUntil(() -> "安装失败".equals(text(R.id.tv_tv_install_status)));
        assertTrue(text(R.id.tv_tv_install_detail).startsWith("连接的设备不是可识别的安卓电视\n"));
        assertFalse(shown(R.id.btn_tv_approve_device));
    }

    /** The run waits two minutes for the member's confirmation, so this test takes that long. */
    @Test public void anUnconfirmedTvTimesOut() throws InterruptedException {
        connectToTheStandInTv();
        // 150 s leaves 30 s of margin over the two-minute wait the run allows for confirmation.
        long deadline = System.currentTimeMillis() + 150_000;
        while (!"安装失败".equals(text(R.id.tv_tv_install_status))) {
            assertTrue("no timeout after 150 s", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        assertTrue(text(R.id.tv_tv_install_detail).startsWith("等待确认电视超时，请重新连接\n"));
    }
}
