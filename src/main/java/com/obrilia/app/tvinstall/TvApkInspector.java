/*
 * Reads facts straight from an APK file and checks them against a release record. inspect takes
 * minSdk and the package name from the binary manifest, and verifies the signature for exactly the
 * device's SDK level. It reads version data with a second parser and cross-checks the package name
 * between the two. Then it gathers native ABIs, the file hash and the signer certificate hash into
 * Facts. verify runs inspect, checks the release against the trusted values passed in, then hands
 * each expected/actual pair to TvApkPolicy, and every rejection is a SecurityException.
 */
package com.obrilia.app.tvinstall;

import android.content.Context;

import com.android.apksig.ApkVerifier;
import com.android.apksig.apk.ApkUtils;
import com.android.apksig.util.DataSources;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.dongliu.apk.parser.ApkFile;
import net.dongliu.apk.parser.bean.ApkMeta;

/** Extracts and validates facts from the actual APK bytes. */
public final class TvApkInspector {
    private TvApkInspector() {}

    public static Facts inspect(File apk, int deviceSdk) throws Exception {
        if (apk == null || !apk.isFile()) throw new SecurityException("下载的电视端应用不存在");
        if (deviceSdk < 1) throw new SecurityException("无法读取电视系统版本");
        int minSdk;
        String packageName;
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            // Each parser gets its own slice, so reading the minSdk does not move the position the
            // package-name read starts from.
            ByteBuffer manifest = ApkUtils.getAndroidManifest(DataSources.asDataSource(file));
            minSdk = ApkUtils.getMinSdkVersionFromBinaryAndroidManifest(manifest.slice());
            packageName = ApkUtils.getPackageNameFromBinaryAndroidManifest(manifest.slice());
        }
        // minSdk below 1 means no usable value was read; e.g. minSdk 26 on a device at 25 is
        // rejected.
        if (minSdk < 1 || deviceSdk < minSdk) throw new SecurityException("电视系统版本不支持此 APK");
        // Setting both bounds to deviceSdk checks the signature only as that one platform level
        // would, so only the signature schemes that level requires decide the result.
        ApkVerifier.Result v2 = new ApkVerifier.Builder(apk)
                .setMinCheckedPlatformVersion(deviceSdk)
                .setMaxCheckedPlatformVersion(deviceSdk).build().verify();
        // Exactly one signer is required, because the single certificate hashed below is what
        // stands for the app's signing identity.
        if (!v2.isVerified() || v2.getSignerCertificates().size() != 1)
            throw new SecurityException("无法验证电视端应用签名");
        ApkMeta meta;
        try (ApkFile parser = new ApkFile(apk)) {
            // Locale.ROOT keeps resource-backed metadata from depending on the phone's own locale.
            parser.setPreferredLocale(Locale.ROOT);
            meta = parser.getApkMeta();
        }
        Long versionCode = meta.getVersionCode();
        // Two parsers must agree on the package name. The version code must fit a positive int
        // because Facts stores an int; e.g. 3000000000 is rejected here rather than truncated by
        // intValue.
        if (packageName == null || !packageName.equals(meta.getPackageName()) || versionCode == null
                || versionCode <= 0 || versionCode > Integer.MAX_VALUE || meta.getVersionName() == null
                || meta.getVersionName().trim().isEmpty())
            throw new SecurityException("无法读取电视端应用信息");
        String abi = archiveAbis(apk);
        String certSha256 = hex(MessageDigest.getInstance("SHA-256").digest(
                ((X509Certificate) v2.getSignerCertificates().get(0)).getEncoded()));
        return new Facts(apk.length(), sha256(apk), packageName, versionCode.intValue(),
                meta.getVersionName(), minSdk, abi, certSha256);
    }

    /**
     * Three release fields are checked against the trust anchors here. TvApkPolicy then checks the
     * remaining release fields against the APK's actual facts. A release therefore can neither
     * name another package or signer nor disagree with the APK.
     */
    public static void verify(Context context, File apk, TvRelease release, int deviceSdk,
                              String deviceAbis, String trustedPackageName,
                              String trustedCertificateSha256) throws Exception {
        Facts actual = inspect(apk, deviceSdk);
        if (!release.packageName.equals(trustedPackageName)
                || !release.certificateSha256.equalsIgnoreCase(trustedCertificateSha256)
                || release.artifact.minSdk != actual.minSdk) {
            throw new SecurityException("发布信息与构建信任锚不一致");
        }
        TvApkPolicy.verify(release.artifact.sizeBytes, actual.size,
                release.artifact.sha256, actual.sha256,
                trustedPackageName, actual.packageName,
                release.versionCode, actual.versionCode,
                release.versionName, actual.versionName, actual.minSdk, deviceSdk,
                release.artifact.abi, actual.abis, deviceAbis,
                trustedCertificateSha256, actual.certificateSha256);
    }

    /**
     * Reads 32 KiB at a time, so an APK of any size is hashed without loading it into memory.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        return hex(digest.digest());
    }

    /**
     * Takes the directory name under lib/; e.g. lib/arm64-v8a/libx.so splits into lib, arm64-v8a
     * and libx.so. Entries with fewer than three parts are ignored. Unknown names are kept, and
     * TvApkPolicy then rejects the whole list. The CSV order follows HashSet iteration, which is
     * harmless because the policy parses it back into a set.
     */
    private static String archiveAbis(File apk) throws Exception {
        Set<String> values = new HashSet<>();
        try (ZipFile zip = new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith("lib/")) {
                    String[] parts = name.split("/");
                    if (parts.length >= 3) values.add(parts[1].toLowerCase(Locale.US));
                }
            }
        }
        // An empty string marks an APK without native libraries, which TvApkPolicy accepts as an
        // empty ABI set.
        if (values.isEmpty()) return "";
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) builder.append(',');
            builder.append(value);
        }
        return builder.toString();
    }

    private static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder(value.length * 2);
        // & 0xff turns a byte such as -1 into ff instead of a sign-extended value, so every byte
        // gives two lowercase digits.
        for (byte item : value) builder.append(String.format(Locale.US, "%02x", item & 0xff));
        return builder.toString();
    }

    /**
     * Plain value holder, filled in only by inspect.
     */
    public static final class Facts {
        public final long size;
        public final String sha256;
        public final String packageName;
        public final int versionCode;
        public final String versionName;
        public final int minSdk;
        public final String abis;
        public final String certificateSha256;

        Facts(long size, String sha256, String packageName, int versionCode, String versionName,
              int minSdk, String abis, String certificateSha256) {
            this.size = size;
            this.sha256 = sha256;
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.minSdk = minSdk;
            this.abis = abis;
            this.certificateSha256 = certificateSha256;
        }
    }
}
