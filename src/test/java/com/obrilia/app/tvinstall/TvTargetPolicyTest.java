package com.obrilia.app.tvinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TvTargetPolicyTest {
    private static final String LOCAL = "192.168.1.10";

    /**
     * Returns the message of the IllegalArgumentException the check must throw, and fails the test
     * if nothing is thrown.
     */
    private static String refused(Runnable check) {
        try {
            check.run();
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        fail("accepted");
        return null;
    }

    @Test public void acceptsAnotherHostOfTheSamePrivateSubnet() {
        // A valid endpoint comes back as the same string it was given.
        assertEquals("192.168.1.20:5555", TvTargetPolicy.validate("192.168.1.20:5555", LOCAL, 24));
    }

    /**
     * The refused cases are: another subnet, a public address, loopback, the phone's own address,
     * the network and broadcast addresses of the /24, and an octet written with a leading zero.
     */
    @Test public void refusesAddressesOutsideThePhonesPrivateSubnet() {
        String message = "请输入与当前网络相同私有网段的 IP:端口";
        for (String endpoint : new String[] {"192.168.2.20:5555", "8.8.8.8:5555", "127.0.0.1:5555",
                LOCAL + ":5555", "192.168.1.0:5555", "192.168.1.255:5555", "192.168.01.20:5555"}) {
            assertEquals(endpoint, message, refused(() -> TvTargetPolicy.validate(endpoint, LOCAL, 24)));
        }
    }

    /**
     * Only the port varies here. Zero, a leading zero, 65536, an empty port and non-digits all
     * fail, leaving 1 to 65535 written without padding.
     */
    @Test public void refusesPortsOutOfRangeOrWithLeadingZero() {
        for (String port : new String[] {"0", "05555", "65536", "", "55a"}) {
            refused(() -> TvTargetPolicy.validate("192.168.1.20:" + port, LOCAL, 24));
        }
    }

    /**
     * The arguments are host, pairing port, connect port, pairing code, local IP, prefix and the
     * emulator flag. An empty pairing port becomes 0 and the code is trimmed. The connect port is
     * mandatory, and the pairing and connect ports must differ.
     */
    @Test public void manualTargetNeedsAConnectPortAndOptionalPairing() {
        TvTargetPolicy.ManualTarget plain = TvTargetPolicy.validateManual(
                "192.168.1.20", "", "5555", "", LOCAL, 24, false);
        assertEquals(5555, plain.connectPort);
        assertEquals(0, plain.pairingPort);
        TvTargetPolicy.ManualTarget paired = TvTargetPolicy.validateManual(
                "192.168.1.20", "37000", "41000", " 123456 ", LOCAL, 24, false);
        assertEquals(37000, paired.pairingPort);
        assertEquals("123456", paired.pairingCode);
        assertEquals("请输入有效的电视连接端口", refused(() -> TvTargetPolicy.validateManual(
                "192.168.1.20", "", "", "", LOCAL, 24, false)));
        assertEquals("电视配对端口和连接端口不能相同", refused(() -> TvTargetPolicy.validateManual(
                "192.168.1.20", "5555", "5555", "123456", LOCAL, 24, false)));
    }

    /**
     * A blank code with no pairing port normalises to the empty string. A code without a port, or
     * a port with a code shorter than six digits, is refused.
     */
    @Test public void pairingCodeAndPairingPortGoTogether() {
        assertEquals("", TvTargetPolicy.validatePairingCode(0, "  "));
        assertEquals("请同时填写电视配对端口", refused(() -> TvTargetPolicy.validatePairingCode(0, "123456")));
        assertEquals("请输入电视显示的 6 位配对码", refused(() -> TvTargetPolicy.validatePairingCode(37000, "12345")));
    }

    @Test public void emulatorModeSkipsOnlyTheSubnetCheck() {
        assertEquals("10.0.2.2", TvTargetPolicy.validateManual(
                "10.0.2.2", "", "5555", "", LOCAL, 24, true).host);
        refused(() -> TvTargetPolicy.validateManual("127.0.0.1", "", "5555", "", LOCAL, 24, true));
    }

    /**
     * The first argument is the debug-build flag; false refuses even with emulator-like values.
     * With debug on, a single emulator marker in the last argument is enough, while a real TV's
     * values are refused.
     */
    @Test public void emulatorAllowanceNeedsADebugBuildOnAnEmulator() {
        assertFalse(TvTargetPolicy.isDebugEmulatorManualAllowed(false, "generic/sdk", "sdk", "Google",
                "generic", "generic", "ranchu", "goldfish"));
        assertTrue(TvTargetPolicy.isDebugEmulatorManualAllowed(true, "x", "x", "x", "x", "x", "x", "goldfish"));
        assertFalse(TvTargetPolicy.isDebugEmulatorManualAllowed(true, "xiaomi/tv", "MiTV", "Xiaomi",
                "tv", "tv", "mt5", "mt5"));
    }

    @Test public void debugScanRouteIsOffUnlessConfiguredWithAPrefixOf22To30() {
        assertNull(TvTargetPolicy.debugEmulatorScanRoute(false, "10.0.2.0/24"));
        assertNull(TvTargetPolicy.debugEmulatorScanRoute(true, " "));
        TvNetworkRoute route = TvTargetPolicy.debugEmulatorScanRoute(true, "10.0.2.77/24");
        assertEquals("10.0.2.0", route.localIp());
        assertEquals(24, route.prefix());
        assertEquals("Debug 模拟器扫描网段配置无效",
                refused(() -> TvTargetPolicy.debugEmulatorScanRoute(true, "10.0.0.0/16")));
    }

    @Test public void onlyPrivateSubnetsOf22To30BitsAreSwept() {
        assertEquals(254, TvTargetPolicy.scanHostCount(24));
        assertEquals(1022, TvTargetPolicy.scanHostCount(22));
        assertEquals(0, TvTargetPolicy.scanHostCount(21));
        assertTrue(TvTargetPolicy.isScannableRoute("172.16.5.4", 24));
        assertFalse(TvTargetPolicy.isScannableRoute("100.64.0.1", 24));
        assertFalse(TvTargetPolicy.isScannableRoute("10.0.2.15", 16));
    }
}
