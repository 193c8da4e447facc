/*
 * Validates the two build-time trust values with regular expressions. configurationIssue checks
 * the package name first and the certificate digest second, returning the first failure's message
 * or null.
 */
package com.obrilia.app.tvinstall;

import java.util.regex.Pattern;

/**
 * Build-time trust configuration of the TV install: the trusted TV package name and the SHA-256
 * of its signing certificate. Without both, the page can still connect to and check a TV, but the
 * run stops before anything is downloaded.
 */
public final class TvFeatureGate {
    /** Two or more Java identifiers joined by dots, as Android requires of a package name. */
    private static final Pattern PACKAGE =
            Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
    /**
     * Exactly 64 hex digits in either case, the length of a hex-encoded SHA-256 digest; colons or
     * spaces between bytes are rejected.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9A-Fa-f]{64}");

    private TvFeatureGate() {}

    /** Returns null when the trust anchors are usable, else a message for the member. */
    public static String configurationIssue(String trustedPackageName, String trustedCertificateSha256) {
        // Order matters: when both values are missing, only the package-name message is returned.
        if (!isValidPackageName(trustedPackageName)) {
            return "当前版本未配置可信的电视应用包名，只能连接并检查电视";
        }
        if (trustedCertificateSha256 == null || !SHA256.matcher(trustedCertificateSha256).matches()) {
            return "当前版本未配置电视应用签名证书，只能连接并检查电视";
        }
        return null;
    }

    /** Strict package-name syntax; the name is put into shell commands, so nothing else passes. */
    public static boolean isValidPackageName(String name) {
        // Null and names over 255 characters fail before the regex runs; "com.example" passes,
        // "app" fails for lacking a dot, and "1a.b" fails for its leading digit.
        return name != null && name.length() <= 255 && PACKAGE.matcher(name).matches();
    }
}
