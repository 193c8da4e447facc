/*
 * Checks user-entered TV Wireless Debugging targets against the phone's own IPv4 address and
 * subnet prefix, and allows emulator shortcuts only in debug builds. Each check parses dotted
 * addresses with ipv4 into unsigned 32-bit values held in longs, derives the network from the
 * local address and the prefix mask, and requires private ranges. Failures throw
 * IllegalArgumentException with a Chinese user-facing message. No state is held, so calls may come
 * in any order.
 */
package com.obrilia.app.tvinstall;

import java.util.Locale;

/** Stateless validation policy for the user-selected TV Wireless Debugging target. */
public final class TvTargetPolicy {
    private TvTargetPolicy() {
    }

    /**
     * True only when the prefix gives a nonzero scanHostCount and localIp parses as private; a
     * malformed localIp yields false instead of throwing.
     */
    public static boolean isScannableRoute(String localIp, int prefix) {
        if (scanHostCount(prefix) == 0) return false;
        try {
            return isPrivate(ipv4(localIp));
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    public static String validate(String endpoint, String localIp, int prefix) {
        if (endpoint == null || prefix < 1 || prefix > 30) throw invalid();
        String[] parts = endpoint.split(":", -1);
        // The pattern forbids signs and leading zeros and allows at most five digits, so parseInt
        // cannot overflow; 65536 to 99999 are rejected just below.
        if (parts.length != 2 || !parts[1].matches("[1-9][0-9]{0,4}")) throw invalid();
        int port = Integer.parseInt(parts[1]);
        if (port > 65535) throw invalid();
        long ip = ipv4(parts[0]);
        long local = ipv4(localIp);
        // The 1 to 30 bounds keep the shift between 2 and 31; prefix 24 shifts all ones left by 8
        // and the and trims to 32 bits, giving 0xffffff00.
        long mask = (0xffffffffL << (32 - prefix)) & 0xffffffffL;
        long network = local & mask;
        // Rejects a public target or local address, the phone itself, a host outside the network,
        // and the network and broadcast addresses.
        if (!isPrivate(ip) || !isPrivate(local) || ip == local || (ip & mask) != network
                || ip == network || ip == (network | (~mask & 0xffffffffL))) throw invalid();
        return parts[0] + ":" + port;
    }

    /**
     * Produces a validated manual target whose connect port is mandatory.
     * Pairing requires both fields; partial pairing information is always a
     * conflict. Unless allowEmulatorTarget is set, the host must be a unicast
     * address in the local subnet; with it, any private host other than the
     * local one is accepted.
     */
    public static ManualTarget validateManual(String host, String pairingPort, String connectPort,
            String pairingCode, String localIp, int prefix,
            boolean allowEmulatorTarget) {
        if (prefix < 1 || prefix > 30) throw invalid();
        long target = ipv4(host);
        long local = ipv4(localIp);
        if (!isPrivate(target) || !isPrivate(local) || target == local) throw invalid();
        long mask = (0xffffffffL << (32 - prefix)) & 0xffffffffL;
        long network = local & mask;
        // With allowEmulatorTarget the subnet, network-address and broadcast checks are skipped,
        // leaving only the private and not-local rules.
        if (!allowEmulatorTarget && ((target & mask) != network || target == network
                || target == (network | (~mask & 0xffffffffL)))) {
            throw invalid();
        }
        int connect = parsePort(connectPort, false, "请输入有效的电视连接端口");
        int pairing = parsePort(pairingPort, true, "请输入有效的电视配对端口");
        // Pairing 0 means omitted, so the equality rule applies only when both ports were given.
        if (pairing > 0 && pairing == connect) {
            throw new IllegalArgumentException("电视配对端口和连接端口不能相同");
        }
        String pairingCodeValue = validatePairingCode(pairing, pairingCode);
        return new ManualTarget(host, pairing, connect, pairingCodeValue);
    }

    /** Returns true only for debug builds whose device properties look like an Android emulator. */
    public static boolean isDebugEmulatorManualAllowed(boolean buildDebug, String fingerprint,
            String model, String manufacturer, String brand, String device,
            String product, String hardware) {
        if (!buildDebug) return false;
        String fingerprintValue = lower(fingerprint);
        String modelValue = lower(model);
        String manufacturerValue = lower(manufacturer);
        String brandValue = lower(brand);
        String deviceValue = lower(device);
        String productValue = lower(product);
        String hardwareValue = lower(hardware);
        // && binds tighter than ||, so the brand and device checks form one condition that needs
        // both.
        return fingerprintValue.startsWith("generic")
                || fingerprintValue.contains("/generic:")
                || modelValue.contains("google_sdk")
                || modelValue.contains("emulator")
                || modelValue.contains("android sdk built for")
                || manufacturerValue.contains("genymotion")
                || brandValue.startsWith("generic") && deviceValue.startsWith("generic")
                || productValue.contains("sdk_gphone")
                || productValue.equals("google_sdk")
                || hardwareValue.contains("goldfish")
                || hardwareValue.contains("ranchu");
    }

    /**
     * Builds a scan route from a configured "a.b.c.d/prefix" value in debug builds;
     * returns null when disabled or empty and throws when the value is invalid.
     */
    public static TvNetworkRoute debugEmulatorScanRoute(boolean buildDebug,
            String configuredRoute) {
        if (!buildDebug) return null;
        String value = configuredRoute == null ? "" : configuredRoute.trim();
        if (value.isEmpty()) return null;
        String[] parts = value.split("/", -1);
        // Accepts only prefixes 22 to 30, the range scanHostCount treats as scannable; a malformed
        // address throws the shared invalid message from ipv4, not the debug-route one.
        if (parts.length != 2 || !parts[1].matches("2[2-9]|30")) throw invalidDebugScanRoute();
        int prefix = Integer.parseInt(parts[1]);
        long mask = (0xffffffffL << (32 - prefix)) & 0xffffffffL;
        long network = ipv4(parts[0]) & mask;
        TvNetworkRoute route = TvNetworkRoute.resolve(formatIpv4(network), prefix, 0, 0);
        if (route == null || !isScannableRoute(route.localIp(), route.prefix())) {
            throw invalidDebugScanRoute();
        }
        return route;
    }

    /** Validates pairing fields; omitted pairing input is the only non-conflict. */
    public static String validatePairingCode(int pairingPort, String pairingCode) {
        // A pairing port of 0 or below means pairing was omitted; then any nonblank code is a
        // conflict, and otherwise the empty string is returned.
        String value = pairingCode == null ? "" : pairingCode.trim();
        if (pairingPort <= 0) {
            if (!value.isEmpty()) throw new IllegalArgumentException("请同时填写电视配对端口");
            return "";
        }
        if (!value.matches("[0-9]{6}")) {
            throw new IllegalArgumentException("请输入电视显示的 6 位配对码");
        }
        return value;
    }

    /**
     * Blank optional text gives 0; otherwise the trimmed text must be 1 to 65535 with no leading
     * zero, so 70000 or 080 throw.
     */
    private static int parsePort(String text, boolean optional, String message) {
        String value = text == null ? "" : text.trim();
        if (optional && value.isEmpty()) return 0;
        if (!value.matches("[1-9][0-9]{0,4}")) throw new IllegalArgumentException(message);
        int port = Integer.parseInt(value);
        if (port > 65535) throw new IllegalArgumentException(message);
        return port;
    }

    private static String lower(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    private static long ipv4(String value) {
        if (value == null) throw invalid();
        String[] octets = value.split("\\.", -1);
        if (octets.length != 4) throw invalid();
        long result = 0L;
        for (String octet : octets) {
            if (!octet.matches("0|[1-9][0-9]{0,2}")) throw invalid();
            int number = Integer.parseInt(octet);
            if (number > 255) throw invalid();
            result = (result << 8) | number;
        }
        return result;
    }

    private static String formatIpv4(long value) {
        return ((value >>> 24) & 0xffL) + "." + ((value >>> 16) & 0xffL) + "."
                + ((value >>> 8) & 0xffL) + "." + (value & 0xffL);
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("请输入与当前网络相同私有网段的 IP:端口");
    }

    private static IllegalArgumentException invalidDebugScanRoute() {
        return new IllegalArgumentException("Debug 模拟器扫描网段配置无效");
    }

    private static boolean isPrivate(long value) {
        return (value & 0xff000000L) == 0x0a000000L
                || (value & 0xfff00000L) == 0xac100000L
                || (value & 0xffff0000L) == 0xc0a80000L;
    }

    /**
     * Excludes network and broadcast: prefix 24 gives 256 - 2 = 254 and prefix 30 gives 2; outside
     * 22 to 30 the result is 0, meaning not scannable.
     */
    public static int scanHostCount(int prefix) {
        if (prefix < 22 || prefix > 30) return 0;
        return (1 << (32 - prefix)) - 2;
    }

    /** Normalized manual target; pairing port is 0 when omitted. */
    public static final class ManualTarget {
        public final String host;
        public final int pairingPort;
        public final int connectPort;
        public final String pairingCode;

        private ManualTarget(String host, int pairingPort, int connectPort,
                String pairingCode) {
            this.host = host;
            this.pairingPort = pairingPort;
            this.connectPort = connectPort;
            this.pairingCode = pairingCode;
        }
    }
}
