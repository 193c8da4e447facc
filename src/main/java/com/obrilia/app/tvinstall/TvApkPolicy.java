/*
 * Holds the accept/reject rules for a downloaded APK as plain string and number comparisons, with
 * no Android types. verify checks size, hash, package, version, SDK, ABI and signer certificate in
 * that order. It throws a SecurityException at the first failure, so returning normally means
 * every check passed. String comparisons ignore case and treat null as a mismatch. The release's
 * and the APK's ABI lists are parsed strictly, while the device's list is filtered leniently.
 */
package com.obrilia.app.tvinstall;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Platform-independent APK acceptance rules. */
public final class TvApkPolicy {
    private TvApkPolicy() {}

    public static void verify(long expectedSize, long actualSize,
                              String expectedSha256, String actualSha256,
                              String expectedPackage, String actualPackage,
                              int expectedVersionCode, int actualVersionCode,
                              String expectedVersionName, String actualVersionName,
                              int actualMinSdk, int deviceSdk,
                              String expectedAbi, String actualAbis,
                              String deviceAbis,
                              String expectedCertSha256, String actualCertSha256) {
        // A declared size of zero or less fails even when the file has that size.
        if (expectedSize <= 0 || expectedSize != actualSize) fail("APK 文件大小不一致");
        if (!same(expectedSha256, actualSha256)) fail("APK SHA-256 不一致");
        if (!same(expectedPackage, actualPackage)) fail("APK 包名不一致");
        if (expectedVersionCode <= 0 || expectedVersionCode != actualVersionCode
                || !same(expectedVersionName, actualVersionName)) fail("APK 版本不一致");
        if (actualMinSdk < 1 || deviceSdk < actualMinSdk) fail("电视系统版本不支持此 APK");
        Set<String> apkAbis = actualApkAbis(actualAbis);
        // The APK's ABIs must equal the release declaration.
        if (!matchesDeclaration(expectedAbi, apkAbis)) fail("APK ABI 与发布信息不一致");
        // The device must be able to run at least one of them.
        if (!hasCommonAbi(apkAbis, deviceAbis)) fail("电视 CPU 架构不支持此 APK");
        if (!same(expectedCertSha256, actualCertSha256)) fail("APK 签名证书不一致");
    }

    /**
     * Equal versions pass, so reinstalling the same versionCode is allowed; only a strictly higher
     * installed code is refused.
     */
    public static void rejectDowngrade(int installedVersionCode, int releaseVersionCode) {
        if (installedVersionCode > releaseVersionCode) fail("电视已安装更高版本，拒绝降级");
    }

    /**
     * A universal declaration matches only an APK with no native libraries; otherwise the sets
     * must be equal. E.g. declared arm64-v8a,armeabi-v7a against an APK holding only arm64-v8a
     * fails. A null from either parser means an invalid list and fails.
     */
    private static boolean matchesDeclaration(String declared, Set<String> actual) {
        Set<String> expected = declaredAbis(declared);
        if (expected == null || actual == null) return false;
        if (expected.contains("universal")) return actual.isEmpty();
        return !expected.isEmpty() && expected.equals(actual);
    }

    /**
     * An APK with no native libraries runs on any device; otherwise at least one APK ABI must
     * appear in the device list.
     */
    private static boolean hasCommonAbi(Set<String> apkAbis, String rawDeviceAbis) {
        if (apkAbis == null) return false;
        if (apkAbis.isEmpty()) return true;
        Set<String> common = new HashSet<>(apkAbis);
        common.retainAll(deviceAbis(rawDeviceAbis));
        return !common.isEmpty();
    }

    private static Set<String> declaredAbis(String raw) {
        Set<String> parsed = strictCsv(raw, true, false);
        // universal is valid only on its own; mixed with a named ABI the declaration is treated as
        // invalid.
        if (parsed != null && parsed.contains("universal") && parsed.size() != 1) return null;
        return parsed;
    }

    private static Set<String> actualApkAbis(String raw) {
        // An empty actual ABI set is valid only for an APK without native libraries.
        return strictCsv(raw, false, true);
    }

    /**
     * The -1 split limit keeps trailing empty items, so "x86," yields an empty item that rejects
     * the whole list. A duplicate such as "x86,X86" also returns null.
     */
    private static Set<String> strictCsv(String raw, boolean allowUniversal, boolean emptyIsValid) {
        if (raw == null || raw.trim().isEmpty()) return emptyIsValid ? new HashSet<>() : null;
        Set<String> values = new HashSet<>();
        for (String item : raw.split(",", -1)) {
            String value = item.trim().toLowerCase(Locale.US);
            if ((!isSupportedAbi(value) && !(allowUniversal && "universal".equals(value)))
                    || !values.add(value)) return null;
        }
        return values;
    }

    /**
     * Device lists are filtered, not rejected: unknown entries are dropped, and a null list yields
     * an empty set, which matches nothing.
     */
    private static Set<String> deviceAbis(String raw) {
        Set<String> values = new HashSet<>();
        if (raw == null) return values;
        for (String item : raw.split(",")) {
            String value = item.trim().toLowerCase(Locale.US);
            if (isSupportedAbi(value)) values.add(value);
        }
        return values;
    }

    private static boolean isSupportedAbi(String value) {
        return "arm64-v8a".equals(value) || "armeabi-v7a".equals(value)
                || "x86_64".equals(value) || "x86".equals(value);
    }

    private static boolean same(String left, String right) {
        return left != null && right != null && left.equalsIgnoreCase(right);
    }

    private static void fail(String message) {
        throw new SecurityException(message);
    }
}
