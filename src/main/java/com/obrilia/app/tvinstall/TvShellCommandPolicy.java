/*
 * Builds the device-side command strings for the TV install, validating any value concatenated in
 * first. Two methods return bare commands and the other three carry exec: or shell: prefixes; both
 * installs pass -r, and cleanup removes the file the fixed-path install reads.
 */
package com.obrilia.app.tvinstall;

/** ADB shell command strings used for the TV install. */
public final class TvShellCommandPolicy {
    public static final String REMOTE_APK_PATH = "/data/local/tmp/qpt-tv-install.apk";

    private TvShellCommandPolicy() {}

    /**
     * Returns a new array on each call, so callers may change it without affecting later calls.
     */
    public static String[] deviceInfoCommands() {
        return new String[]{
                "getprop ro.product.manufacturer",
                "getprop ro.product.model",
                "getprop ro.build.fingerprint",
                "getprop ro.build.version.sdk",
                "getprop ro.product.cpu.abilist",
                "df -k /data/local/tmp",
                "getprop ro.build.characteristics",
                "pm list features"
        };
    }

    public static String packageVersion(String packageName) {
        // Only names accepted by TvFeatureGate.isValidPackageName are joined into the command
        // string.
        if (!TvFeatureGate.isValidPackageName(packageName)) throw new IllegalArgumentException("电视包名不可信");
        return "dumpsys package " + packageName;
    }

    public static String streamInstall(long apkSizeBytes) {
        if (apkSizeBytes <= 0 || apkSizeBytes > TvReleasePolicy.MAX_APK_BYTES) {
            throw new IllegalArgumentException("APK 文件大小不可信");
        }
        // -S gives the exact byte count the install reads from the stream, so the value must match
        // the APK that is sent.
        return "exec:cmd package install -r -S " + apkSizeBytes;
    }

    public static String cleanup() {
        return "shell:rm -f " + REMOTE_APK_PATH;
    }

    public static String fixedPathInstall() {
        return "shell:pm install -r " + REMOTE_APK_PATH;
    }
}
