/*
 * Checks TvApkPolicy.verify, which compares the release's declared size, SHA-256, package, version
 * code and name, minimum SDK, ABIs and signing certificate with what the APK and the TV report. It
 * throws SecurityException with a message of its own for each kind of mismatch. Each rejection
 * case alters one value from an accepted baseline. rejectDowngrade is checked separately.
 */
package com.obrilia.app.tvinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TvApkPolicyTest {
    /**
     * Fixed 64-character hex strings; the accepting test upper-cases them to show that the hash
     * and certificate comparisons ignore case.
     */
    private static final String SHA = "ab".repeat(32);
    private static final String CERT = "cd".repeat(32);

    /** The release says: 1000 bytes, com.example.tv 7 "1.2", arm64-v8a+x86 built for minSdk 21. */
    private static void verify(long size, String sha, String pkg, int code, String name, int minSdk,
            int deviceSdk, String apkAbis, String deviceAbis, String cert) {
        // Each expected release value sits just before the matching value read from the APK;
        // deviceSdk and deviceAbis describe the TV.
        TvApkPolicy.verify(1000, size, SHA, sha, "com.example.tv", pkg, 7, code, "1.2", name,
                minSdk, deviceSdk, "arm64-v8a,x86", apkAbis, deviceAbis, CERT, cert);
    }

    /**
     * Returns the SecurityException message; other exceptions propagate, and acceptance fails the
     * test, so the final return is never reached.
     */
    private static String rejection(Runnable check) {
        try {
            check.run();
        } catch (SecurityException e) {
            return e.getMessage();
        }
        fail("accepted");
        return null;
    }

    @Test public void acceptsAnApkMatchingTheReleaseIgnoringCaseAndAbiOrder() {
        // The package differs only in case and the APK lists its ABIs in the other order, yet both
        // pass; the TV shares only arm64-v8a with the APK, and that is enough.
        verify(1000, SHA.toUpperCase(), "COM.example.tv", 7, "1.2", 21, 30, "x86,arm64-v8a",
                "arm64-v8a,armeabi-v7a", CERT.toUpperCase());
    }

    @Test public void rejectsEachMismatchWithItsOwnMessage() {
        assertEquals("APK 文件大小不一致", rejection(() ->
                verify(999, SHA, "com.example.tv", 7, "1.2", 21, 30, "x86,arm64-v8a", "x86", CERT)));
        assertEquals("APK SHA-256 不一致", rejection(() ->
                verify(1000, "ef".repeat(32), "com.example.tv", 7, "1.2", 21, 30, "x86,arm64-v8a", "x86", CERT)));
        assertEquals("APK 包名不一致", rejection(() ->
                verify(1000, SHA, "com.other.tv", 7, "1.2", 21, 30, "x86,arm64-v8a", "x86", CERT)));
        assertEquals("APK 版本不一致", rejection(() ->
                verify(1000, SHA, "com.example.tv", 8, "1.2", 21, 30, "x86,arm64-v8a", "x86", CERT)));
        assertEquals("APK 版本不一致", rejection(() ->
                verify(1000, SHA, "com.example.tv", 7, "1.3", 21, 30, "x86,arm64-v8a", "x86", CERT)));
        assertEquals("APK 签名证书不一致", rejection(() ->
                verify(1000, SHA, "com.example.tv", 7, "1.2", 21, 30, "x86,arm64-v8a", "x86", null)));
    }

    @Test public void rejectsAnApkNeedingANewerTvSystem() {
        // minSdk 31 is above the TV's 30.
        assertEquals("电视系统版本不支持此 APK", rejection(() ->
                verify(1000, SHA, "com.example.tv", 7, "1.2", 31, 30, "x86,arm64-v8a", "x86", CERT)));
    }

    @Test public void nativeLibrariesMustEqualTheDeclaredAbisAndFitTheTv() {
        assertEquals("APK ABI 与发布信息不一致", rejection(() ->
                verify(1000, SHA, "com.example.tv", 7, "1.2", 21, 30, "arm64-v8a", "arm64-v8a", CERT)));
        assertEquals("电视 CPU 架构不支持此 APK", rejection(() ->
                verify(1000, SHA, "com.example.tv", 7, "1.2", 21, 30, "x86,arm64-v8a", "armeabi-v7a", CERT)));
    }

    @Test public void universalMeansNoNativeCodeAndFitsAnyTv() {
        // "universal" with no native ABIs is accepted even on a TV listing only mips.
        TvApkPolicy.verify(1, 1, SHA, SHA, "a.b", "a.b", 1, 1, "1", "1", 21, 21,
                "universal", "", "mips", CERT, CERT);
        try {
            // A "universal" release whose APK contains x86 code is refused as an ABI mismatch.
            TvApkPolicy.verify(1, 1, SHA, SHA, "a.b", "a.b", 1, 1, "1", "1", 21, 21,
                    "universal", "x86", "x86", CERT, CERT);
            fail("universal with native code accepted");
        } catch (SecurityException expected) {
            assertEquals("APK ABI 与发布信息不一致", expected.getMessage());
        }
    }

    @Test public void refusesOnlyADowngrade() {
        // Equal codes pass; a first argument above the second is refused.
        TvApkPolicy.rejectDowngrade(7, 7);
        assertEquals("电视已安装更高版本，拒绝降级", rejection(() -> TvApkPolicy.rejectDowngrade(8, 7)));
    }
}
