package com.obrilia.app.tvinstall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** Device kind and identity, the stored key blob, shell output and the run's state rules. */
public class TvDevicePoliciesTest {
    private static final String FEATURES = "feature:android.software.leanback\nfeature:android.hardware.wifi";

    @Test public void aTvIsKnownByItsCharacteristicsOrItsFeatures() {
        assertTrue(TvDeviceKindPolicy.isTelevision("nosdcard, TV", null));
        assertTrue(TvDeviceKindPolicy.isTelevision("default", " FEATURE:android.hardware.type.television \r\n"));
        assertFalse(TvDeviceKindPolicy.isTelevision("default,phone", "feature:android.hardware.telephony"));
    }

    @Test public void approvalCoversEndpointAndDeviceButTheShortCodeOnlyTheFirmware() {
        TvDeviceApprovalSnapshot approved = TvDeviceApprovalSnapshot.create(
                "10.0.0.5:5555", "Acme", "TV1", "acme/tv1:11/user", "tv", FEATURES);
        assertTrue(approved.matches("10.0.0.5:5555", "Acme", "TV1", "acme/tv1:11/user", "TV",
                "feature:android.hardware.wifi\nfeature:android.software.leanback"));
        assertFalse(approved.matches("10.0.0.5:5555", "Acme", "TV2", "acme/tv1:11/user", "tv", FEATURES));
        assertFalse(approved.matches("10.0.0.6:5555", "Acme", "TV1", "acme/tv1:11/user", "tv", FEATURES));
        assertEquals(approved.shortCode(), TvDeviceApprovalSnapshot.create(
                "10.0.0.9:5555", "Other", "X", "acme/tv1:11/user", "tv", "").shortCode());
        assertTrue(approved.shortCode().matches("[0-9A-F]{8}"));
        try {
            TvDeviceApprovalSnapshot.create("10.0.0.5:5555", "Acme", "Phone", "f", "default", "");
            fail("a phone was approved as a TV");
        } catch (IllegalArgumentException expected) {
            assertEquals("连接的设备不是可识别的安卓电视", expected.getMessage());
        }
    }

    @Test public void identityBlobRoundTripsAndRefusesAnythingElse() {
        byte[] iv = new byte[12], secret = new byte[40], cert = {1, 2, 3};
        Arrays.fill(secret, (byte) 7);
        byte[] blob = TvIdentityBlob.encode(iv, secret, cert);
        TvIdentityBlob decoded = TvIdentityBlob.decode(blob);
        assertArrayEquals(iv, decoded.iv());
        assertArrayEquals(secret, decoded.ciphertext());
        assertArrayEquals(cert, decoded.certificate());
        byte[] longer = Arrays.copyOf(blob, blob.length + 1);
        byte[] badMagic = blob.clone();
        badMagic[0] ^= 1;
        for (byte[] bad : new byte[][] {longer, badMagic, Arrays.copyOf(blob, blob.length - 1), null}) {
            try {
                TvIdentityBlob.decode(bad);
                fail("decoded a damaged blob");
            } catch (IllegalArgumentException expected) {
                assertEquals("电视授权文件已损坏，请清除后重新授权", expected.getMessage());
            }
        }
        try {
            TvIdentityBlob.encode(new byte[8], secret, cert);
            fail("encoded a short iv");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test public void installSucceedsOnlyWhenTheLastLineIsSuccess() {
        assertTrue(TvInstallOutputPolicy.isSuccessful("Performing Streamed Install\r\nSuccess \n\n"));
        assertFalse(TvInstallOutputPolicy.isSuccessful("Success\nFailure [INSTALL_FAILED_VERSION_DOWNGRADE]"));
        assertFalse(TvInstallOutputPolicy.isSuccessful(null));
    }

    @Test public void installedVersionMustMatchCodeAndName() {
        assertTrue(TvInstalledVersionPolicy.matches(true, 7, "1.2", 7, "1.2"));
        assertFalse(TvInstalledVersionPolicy.matches(true, 7, "1.2", 7, "1.3"));
        assertFalse(TvInstalledVersionPolicy.matches(false, 7, "1.2", 7, "1.2"));
        assertFalse(TvInstalledVersionPolicy.matches(true, 0, "", 0, ""));
    }

    @Test public void userMessagesKeepChineseTextOnly() {
        assertEquals("电视安装失败，请检查无线调试后重试",
                TvUserMessagePolicy.safeError(new java.net.ConnectException("Connection refused")));
        assertEquals("连接失败\n请重试", TvUserMessagePolicy.safeError(new IOException(" 连接失败\r\n\r\n\t请重试\u0007 ")));
        assertEquals(160, TvUserMessagePolicy.safeError(new IOException("电".repeat(400))).length());
    }

    @Test public void boundedInputAllowsExactlyTheLimit() throws IOException {
        byte[] body = "电视".getBytes(StandardCharsets.UTF_8);
        assertEquals("电视", TvBoundedInput.readUtf8(new ByteArrayInputStream(body), body.length));
        try {
            TvBoundedInput.readUtf8(new ByteArrayInputStream(body), body.length - 1);
            fail("read past the limit");
        } catch (IOException expected) {
            assertEquals("电视服务返回内容超过安全上限", expected.getMessage());
        }
    }

    @Test public void runStateMovesOnlyAlongTheInstallPath() {
        TvInstallState state = new TvInstallState();
        state.move("DEVICE_SELECTED");
        state.move("AUTHORIZING");
        try {
            state.move("DOWNLOADING");
            fail("skipped the connection");
        } catch (IllegalStateException expected) {
            assertEquals("AUTHORIZING", state.current());
        }
        state.move("FAILED");
        try {
            state.move("CANCELLED");
            fail("a failed run was cancelled");
        } catch (IllegalStateException expected) {
        }
        state.move("IDLE");
    }

    @Test public void aCancelledRunHoldsTheGateUntilItFinishes() {
        TvInstallRunGate gate = new TvInstallRunGate();
        TvInstallRunGate.Token first = gate.tryStart();
        assertTrue(gate.cancelActive());
        assertNull(gate.tryStart());
        gate.finish(first);
        assertFalse(gate.isCurrent(first));
        TvInstallRunGate.Token second = gate.tryStart();
        assertTrue(gate.isCurrent(second));
        assertTrue(second.generation() > first.generation());
    }

    @Test public void connectPortPrefersTlsOnlyOncePairingWasSeen() {
        TvDevice device = new TvDevice("10.0.0.5", 5555, 0, null);
        device.markDirectAdbService();
        TvDevice tls = new TvDevice("10.0.0.5", 40000, 0, "发现的电视");
        tls.markTlsConnectService();
        device.mergeFrom(tls, true);
        assertEquals(5555, device.connectPort);
        assertTrue(device.needsMoreDiscovery());
        TvDevice pairing = new TvDevice("10.0.0.5", 0, 37000, "发现的电视");
        pairing.markTlsPairingService();
        device.mergeFrom(pairing, true);
        assertEquals(40000, device.connectPort);
        assertFalse(device.needsMoreDiscovery());
        assertEquals("地址尾号 0.5:40000", device.maskedAddress());
    }

    @Test public void routeFallsBackToDhcpOnlyWithAContiguousMask() {
        TvNetworkRoute dhcp = TvNetworkRoute.resolve(null, 0, 0x0a01a8c0, 0x00ffffff);
        assertEquals("192.168.1.10", dhcp.localIp());
        assertEquals(24, dhcp.prefix());
        assertNull(TvNetworkRoute.resolve(null, 0, 0x0a01a8c0, 0x00ff00ff));
        assertNull(TvNetworkRoute.resolveScannable(new String[] {"10.0.0.2", "10.0.1.2"},
                new int[] {24, 24}, 0, 0));
    }

    @Test public void menuStateKeepsTheCurrentTabOrFallsBack() {
        java.util.List<String> tags = Arrays.asList("account", "tv");
        assertEquals(1, TvMenuState.resolveIndex(tags, "gone", "tv"));
        assertEquals(0, TvMenuState.resolveIndex(tags, null, "gone"));
        assertTrue(TvMenuState.shouldKeepFragmentTag(tags, "menu_", "menu_tv"));
        assertFalse(TvMenuState.shouldKeepFragmentTag(tags, "menu_", "menu_"));
        assertTrue(TvMenuState.needsRefresh(tags, Arrays.asList("account")));
    }
}
