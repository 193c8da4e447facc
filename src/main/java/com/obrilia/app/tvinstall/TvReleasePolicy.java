/*
 * Static checks applied to TV release data: URLs must be https and name a host from a whitelist
 * made of the server's host plus a comma-separated extra list, and release metadata and expiry
 * must fall in allowed ranges. Every failure is an IllegalArgumentException carrying a user-facing
 * message.
 */
package com.obrilia.app.tvinstall;

import java.net.URI;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class TvReleasePolicy {
    /**
     * 100 MiB, i.e. 104,857,600 bytes; download and TvShellCommandPolicy.streamInstall use the
     * same limit.
     */
    public static final long MAX_APK_BYTES = 100L * 1024L * 1024L;

    private TvReleasePolicy() {}

    /**
     * Returns the URI's ASCII form when accepted. Only the lower-cased host is compared; port and
     * path are not matched against the server's. IllegalArgumentException, including one from
     * allowedHosts, passes through unchanged, while URISyntaxException and other exceptions become
     * the format-error message.
     */
    public static String requireAllowedHttpsUrl(String value, String serverUrl, String extraHosts) {
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getFragment() != null) {
                throw invalid("下载地址必须是可信 HTTPS 地址");
            }
            if (!allowedHosts(serverUrl, extraHosts).contains(uri.getHost().toLowerCase(Locale.US))) {
                throw invalid("下载主机不在构建白名单中");
            }
            return uri.toASCIIString();
        } catch (IllegalArgumentException error) {
            throw error;
        } catch (Exception error) {
            throw invalid("下载地址格式错误");
        }
    }

    public static void validateMetadata(long sizeBytes, String sha256, String packageName,
                                        String versionName, int versionCode, int minSdk) {
        // Zero or null inputs fail the lower bounds and null checks, so an absent size, digest,
        // version code or minimum SDK is rejected.
        if (sizeBytes <= 0 || sizeBytes > MAX_APK_BYTES || sha256 == null
                || !sha256.matches("(?i)[0-9a-f]{64}") || !TvFeatureGate.isValidPackageName(packageName)
                || versionName == null || versionName.trim().isEmpty()
                || versionCode <= 0 || minSdk < 1) {
            throw invalid("电视应用发布信息不完整或不可信");
        }
    }

    public static void validateExpiration(long expiresAtEpochSeconds, long nowEpochSeconds) {
        // Both values are epoch seconds; an expiry equal to now counts as expired, and a clock
        // reading at or below zero is rejected too.
        if (expiresAtEpochSeconds <= nowEpochSeconds || nowEpochSeconds <= 0) {
            throw invalid("电视应用下载地址已过期");
        }
    }

    private static Set<String> allowedHosts(String serverUrl, String extraHosts) throws Exception {
        Set<String> hosts = new HashSet<>();
        URI server = new URI(serverUrl);
        if (!"https".equalsIgnoreCase(server.getScheme()) || server.getHost() == null) throw invalid("服务主机不是 HTTPS");
        hosts.add(server.getHost().toLowerCase(Locale.US));
        if (extraHosts == null) return hosts;
        // Example: extraHosts " A.B , ,c-d.e" adds a.b and c-d.e after trimming and lower-casing;
        // the blank entry is skipped, while an entry with a port, an inner space or a leading dot
        // throws.
        for (String entry : extraHosts.split(",")) {
            String host = entry.trim().toLowerCase(Locale.US);
            if (host.isEmpty()) continue;
            if (!host.matches("[a-z0-9.-]+") || host.startsWith(".") || host.endsWith(".")) {
                throw invalid("下载主机白名单格式错误");
            }
            hosts.add(host);
        }
        return hosts;
    }

    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }
}
