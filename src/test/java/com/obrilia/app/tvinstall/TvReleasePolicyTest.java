/*
 * Exercises the TV-install policies as pure static checks. TvReleasePolicy judges a download URL
 * against the server's host and a comma-separated host list, and also checks release metadata and
 * link expiry. TvArtifactSelectionPolicy picks an artifact index from ABI strings and minimum SDK
 * levels, and TvShellCommandPolicy turns a package name or byte count into a command string.
 * TvFeatureGate reports a configuration problem as a non-null value. Every refusal is expected as
 * an IllegalArgumentException whose message is compared exactly, so changing a message text breaks
 * these assertions; no state is shared between tests.
 */
package com.obrilia.app.tvinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Release metadata, download hosts, artifact choice and the shell commands built from them. */
public class TvReleasePolicyTest {
    private static final String SERVER = "https://api.example.com/base";

    /**
     * Runs a check that must throw IllegalArgumentException and returns that exception's message.
     * Any other exception propagates, and a normal return fails the test, so the trailing return
     * null is never reached.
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

    /**
     * The host comparison ignores case: API.example.com matches the server's api.example.com, and
     * the URL comes back unchanged. A listed host may use a non-default port, and blanks around
     * entries and an empty trailing entry in the list are tolerated.
     */
    @Test public void downloadsComeOnlyFromTheServerOrListedHostsOverHttps() {
        assertEquals("https://API.example.com/tv.apk",
                TvReleasePolicy.requireAllowedHttpsUrl("https://API.example.com/tv.apk", SERVER, ""));
        assertEquals("https://cdn.example.net:8443/a.apk", TvReleasePolicy.requireAllowedHttpsUrl(
                "https://cdn.example.net:8443/a.apk", SERVER, " cdn.example.net , "));
        assertEquals("下载主机不在构建白名单中", refused(() ->
                TvReleasePolicy.requireAllowedHttpsUrl("https://evil.example.org/a.apk", SERVER, "")));
        // Plain http, user info before the host and a fragment each fail with one shared message,
        // which differs from the message for an unlisted host.
        for (String url : new String[] {"http://api.example.com/a.apk",
                "https://user@api.example.com/a.apk", "https://api.example.com/a.apk#x"}) {
            assertEquals(url, "下载地址必须是可信 HTTPS 地址",
                    refused(() -> TvReleasePolicy.requireAllowedHttpsUrl(url, SERVER, "")));
        }
    }

    /**
     * A server base URL that is not https fails the check even when the download itself is https.
     * A wildcard entry in the host list is rejected as malformed rather than matched against cdn
     * hosts.
     */
    @Test public void aPlainHttpServerOrABadHostListFailsTheCheck() {
        assertEquals("服务主机不是 HTTPS", refused(() -> TvReleasePolicy.requireAllowedHttpsUrl(
                "https://api.example.com/a.apk", "http://api.example.com", "")));
        assertEquals("下载主机白名单格式错误", refused(() -> TvReleasePolicy.requireAllowedHttpsUrl(
                "https://api.example.com/a.apk", SERVER, "*.example.net")));
    }

    /**
     * A size of exactly MAX_APK_BYTES passes and one byte more fails. The hash must be 64 hex
     * characters, so 62 fails. A package name without a dot and a blank version also fail, all
     * with the same message.
     */
    @Test public void metadataNeedsSizeHashPackageAndVersion() {
        String sha = "0f".repeat(32);
        TvReleasePolicy.validateMetadata(TvReleasePolicy.MAX_APK_BYTES, sha, "com.example.tv", "1.0", 1, 1);
        String message = "电视应用发布信息不完整或不可信";
        assertEquals(message, refused(() -> TvReleasePolicy.validateMetadata(
                TvReleasePolicy.MAX_APK_BYTES + 1, sha, "com.example.tv", "1.0", 1, 1)));
        assertEquals(message, refused(() -> TvReleasePolicy.validateMetadata(
                10, "0f".repeat(31), "com.example.tv", "1.0", 1, 1)));
        assertEquals(message, refused(() -> TvReleasePolicy.validateMetadata(
                10, sha, "tv", "1.0", 1, 1)));
        assertEquals(message, refused(() -> TvReleasePolicy.validateMetadata(
                10, sha, "com.example.tv", " ", 1, 1)));
    }

    /**
     * The arguments are expiry, then current time. A link is valid only while expiry is strictly
     * greater, so 1000 against 1000 already counts as expired.
     */
    @Test public void aDownloadLinkExpiresAtItsTime() {
        TvReleasePolicy.validateExpiration(1001, 1000);
        assertEquals("电视应用下载地址已过期", refused(() -> TvReleasePolicy.validateExpiration(1000, 1000)));
    }

    /**
     * Device ABIs come either as a comma list or as an array. On SDK 30 with arm64-v8a first,
     * index 3 needs SDK 31, so the single-ABI armeabi-v7a at index 2 wins over universal. x86
     * matches only the multi-ABI entry 1, and mips falls back to universal at 0. SDK 20 is below
     * every minimum, giving -1, and a minSdk array shorter than the ABI array is refused.
     */
    @Test public void artifactFollowsTheTvAbiOrderSingleAbiFirstUniversalLast() {
        String[] abis = {"universal", "x86,armeabi-v7a", "armeabi-v7a", "arm64-v8a"};
        int[] minSdk = {21, 21, 21, 31};
        assertEquals(2, TvArtifactSelectionPolicy.select(30, "arm64-v8a, armeabi-v7a", null, abis, minSdk));
        assertEquals(1, TvArtifactSelectionPolicy.select(30, "x86", null, abis, minSdk));
        assertEquals(0, TvArtifactSelectionPolicy.select(30, "mips", null, abis, minSdk));
        assertEquals(3, TvArtifactSelectionPolicy.select(31, "", new String[] {"arm64-v8a"}, abis, minSdk));
        assertEquals(-1, TvArtifactSelectionPolicy.select(20, "x86", null, abis, minSdk));
        assertEquals("电视应用发布信息不完整", refused(() ->
                TvArtifactSelectionPolicy.select(30, "x86", null, abis, new int[] {21})));
    }

    /**
     * Only a dotted, letter-led name reaches the command. Empty, null, undotted names, names with
     * a separator or a space, and a leading digit are all refused. String.valueOf makes null
     * printable as the assertion label.
     */
    @Test public void packageNamesGoIntoShellCommandsOnlyWhenStrictlyValid() {
        assertEquals("dumpsys package com.example.tv", TvShellCommandPolicy.packageVersion("com.example.tv"));
        for (String name : new String[] {"", null, "tv", "com.example.tv;reboot", "com.example tv", "1com.a"}) {
            assertEquals(String.valueOf(name), "电视包名不可信",
                    refused(() -> TvShellCommandPolicy.packageVersion(name)));
        }
    }

    /**
     * The byte count goes into the -S flag. Zero and anything over MAX_APK_BYTES are refused, and
     * their messages are not checked here.
     */
    @Test public void streamedInstallSizeIsBounded() {
        assertEquals("exec:cmd package install -r -S 10", TvShellCommandPolicy.streamInstall(10));
        refused(() -> TvShellCommandPolicy.streamInstall(0));
        refused(() -> TvShellCommandPolicy.streamInstall(TvReleasePolicy.MAX_APK_BYTES + 1));
    }

    /**
     * null means no issue. A package plus a 64-character hex value passes, while a missing
     * certificate value, or both values missing, is reported.
     */
    @Test public void installIsConfiguredOnlyWithATrustedPackageAndCertificate() {
        assertNull(TvFeatureGate.configurationIssue("com.example.tv", "AB".repeat(32)));
        assertNotNull(TvFeatureGate.configurationIssue("", ""));
        assertNotNull(TvFeatureGate.configurationIssue("com.example.tv", ""));
    }
}
