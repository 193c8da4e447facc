/*
 * Derives the local IPv4 address and prefix length used for scanning. It prefers a link address
 * and falls back to DHCP integers. resolveScannable filters each candidate through
 * TvTargetPolicy.isScannableRoute and gives up when the candidates disagree. Every route returned
 * holds a validated dotted quad and a prefix from 1 to 30.
 */
package com.obrilia.app.tvinstall;

public final class TvNetworkRoute {
    private final String localIp;
    private final int prefix;

    private TvNetworkRoute(String localIp, int prefix) {
        this.localIp = localIp;
        this.prefix = prefix;
    }

    /** Resolves an IPv4 address/prefix, falling back to the DHCP address and netmask. */
    public static TvNetworkRoute resolve(
            String linkAddress, int linkPrefix, int dhcpIpAddress, int dhcpNetmask) {
        if (validIpv4(linkAddress) && validPrefix(linkPrefix)) return new TvNetworkRoute(linkAddress, linkPrefix);
        if (dhcpIpAddress == 0 || dhcpNetmask == 0) return null;
        // bitCount gives a meaningful prefix only if the mask bits are contiguous, which the next
        // lines check.
        int prefix = Integer.bitCount(dhcpNetmask);
        if (!validPrefix(prefix)) return null;
        long contiguous = (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
        if ((Integer.reverseBytes(dhcpNetmask) & 0xFFFFFFFFL) != contiguous) return null;
        // The low byte becomes the first octet, so 0x0101A8C0 yields 192.168.1.1.
        String ip = littleEndianIpv4(dhcpIpAddress);
        return validIpv4(ip) ? new TvNetworkRoute(ip, prefix) : null;
    }

    public static TvNetworkRoute resolveScannable(
            String[] linkAddresses, int[] linkPrefixes, int dhcpIpAddress, int dhcpNetmask) {
        if (linkAddresses == null || linkPrefixes == null || linkAddresses.length != linkPrefixes.length) return null;
        TvNetworkRoute first = null;
        for (int i = 0; i < linkAddresses.length; i++) {
            // Zeros stop the DHCP fallback inside resolve, so each link entry is judged on its
            // own.
            TvNetworkRoute route = resolve(linkAddresses[i], linkPrefixes[i], 0, 0);
            if (route == null || !TvTargetPolicy.isScannableRoute(route.localIp, route.prefix)) continue;
            // Later scannable routes must share the first one's prefix and masked network. Any
            // mismatch returns null instead of choosing between networks.
            if (first == null) first = route;
            else if (!sameNetwork(first, route)) return null;
        }
        if (first != null) return first;
        // DHCP is consulted only when no link address produced a scannable route.
        TvNetworkRoute fallback = resolve(null, 0, dhcpIpAddress, dhcpNetmask);
        return fallback != null && TvTargetPolicy.isScannableRoute(fallback.localIp, fallback.prefix)
                ? fallback : null;
    }

    public String localIp() { return localIp; }
    public int prefix() { return prefix; }

    private static boolean validIpv4(String value) {
        if (value == null || value.isEmpty()) return false;
        // A limit of -1 keeps trailing empty parts, so "1.2.3.4." gives five parts and fails.
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            // Rejects leading zeros such as "01" and parts longer than three digits.
            if (part.isEmpty() || part.length() > 3 || (part.length() > 1 && part.charAt(0) == '0')) return false;
            int n = 0;
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (c < '0' || c > '9') return false;
                n = n * 10 + (c - '0');
            }
            if (n > 255) return false;
        }
        return true;
    }

    private static boolean sameNetwork(TvNetworkRoute a, TvNetworkRoute b) {
        if (a.prefix != b.prefix) return false;
        long mask = (0xFFFFFFFFL << (32 - a.prefix)) & 0xFFFFFFFFL;
        return (numericIpv4(a.localIp) & mask) == (numericIpv4(b.localIp) & mask);
    }

    private static long numericIpv4(String value) {
        long result = 0;
        // Only called on addresses that already passed validIpv4, so parseInt gets plain 0 to 255
        // digits. A long keeps a high first octet positive.
        for (String part : value.split("\\.")) result = (result << 8) | Integer.parseInt(part);
        return result;
    }

    private static String littleEndianIpv4(int value) {
        return (value & 0xFF) + "." + ((value >>> 8) & 0xFF)
                + "." + ((value >>> 16) & 0xFF) + "." + ((value >>> 24) & 0xFF);
    }

    private static boolean validPrefix(int prefix) {
        return prefix >= 1 && prefix <= 30;
    }
}
