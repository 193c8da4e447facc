/*
 * Fingerprints a TV from its endpoint, manufacturer, model, firmware, characteristic list and
 * feature list, and later checks whether a fresh reading gives the same fingerprint. create trims
 * each scalar and requires it to be non-empty and within a length cap. It turns the two lists into
 * sorted, lowercase, de-duplicated text, so order, case, blank entries and repeats do not change
 * the result. It rejects devices that TvDeviceKindPolicy does not accept as televisions, then
 * hashes everything with SHA-256. matches repeats create on the new values and compares the
 * hashes.
 */
package com.obrilia.app.tvinstall;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.TreeSet;

/** Immutable approval evidence for one exact TV endpoint, vendor tuple, and feature snapshot. */
public final class TvDeviceApprovalSnapshot {
    /**
     * Uppercase 64-character hex SHA-256 over all six canonical parts.
     */
    private final String identityHash;
    private final String shortCode;

    private TvDeviceApprovalSnapshot(String identityHash, String shortCode) {
        this.identityHash = identityHash;
        this.shortCode = shortCode;
    }

    public static TvDeviceApprovalSnapshot create(String endpoint, String manufacturer, String model,
                                                  String firmware, String characteristics, String features) {
        // Caps are 256 characters for endpoint, manufacturer and model and 1024 for firmware, each
        // measured after trimming; each field throws its own message.
        String endpointLabel = scalar(endpoint, 256, "电视连接地址不可用");
        String manufacturerLabel = scalar(manufacturer, 256, "电视厂商信息不可用");
        String modelLabel = scalar(model, 256, "电视型号信息不可用");
        String firmwareLabel = scalar(firmware, 1024, "电视固件信息不可用");
        // Unlike the scalars, the lists may be empty; only their trimmed raw length is capped,
        // before splitting.
        String characteristicList = canonicalCsv(characteristics, 4096);
        String featureList = canonicalLines(features, 65536);
        if (!TvDeviceKindPolicy.isTelevision(characteristicList, featureList)) {
            throw new IllegalArgumentException("连接的设备不是可识别的安卓电视");
        }
        String identity = digest(endpointLabel, manufacturerLabel, modelLabel,
            firmwareLabel, characteristicList, featureList);
        String firmwareDigest = digest(firmwareLabel);
        // The short code is the first 8 hex characters, that is 32 bits, of a hash over the
        // firmware alone, so it does not depend on the endpoint or the feature lists.
        return new TvDeviceApprovalSnapshot(identity, firmwareDigest.substring(0, 8));
    }

    public boolean matches(String endpoint, String manufacturer, String model,
                           String firmware, String characteristics, String features) {
        try {
            // Any IllegalArgumentException from revalidation, including a device that is not a
            // television, counts as a mismatch rather than an error.
            return identityHash.equals(create(endpoint, manufacturer, model,
                firmware, characteristics, features).identityHash);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public String shortCode() {
        return shortCode;
    }

    private static String scalar(String value, int maximum, String error) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty() || trimmed.length() > maximum) {
            throw new IllegalArgumentException(error);
        }
        return trimmed;
    }

    private static String canonicalCsv(String raw, int maximum) {
        String value = raw == null ? "" : raw.trim();
        if (value.length() > maximum) {
            throw new IllegalArgumentException("电视特征信息不可用");
        }
        TreeSet<String> sorted = new TreeSet<>();
        for (String item : value.split(",")) {
            // For example, " Foo, bar ,foo," canonicalizes to "bar,foo".
            String clean = item.trim().toLowerCase(Locale.US);
            if (!clean.isEmpty()) sorted.add(clean);
        }
        return join(sorted.toArray(new String[0]), ',');
    }

    private static String canonicalLines(String raw, int maximum) {
        String value = raw == null ? "" : raw.trim();
        if (value.length() > maximum) {
            throw new IllegalArgumentException("电视功能信息不可用");
        }
        TreeSet<String> sorted = new TreeSet<>();
        // Splits on LF or CRLF line endings.
        for (String item : value.split("\\r?\\n")) {
            String clean = item.trim().toLowerCase(Locale.US);
            if (!clean.isEmpty()) sorted.add(clean);
        }
        return join(sorted.toArray(new String[0]), '\n');
    }

    /**
     * Puts the separator only between values, with none at the end; an empty array gives "".
     */
    private static String join(String[] values, char separator) {
        Arrays.sort(values);
        StringBuilder result = new StringBuilder();
        for (String value : values) {
            if (result.length() > 0) result.append(separator);
            result.append(value);
        }
        return result.toString();
    }

    private static String digest(String... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : parts) {
                byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
                // A 4-byte big-endian length prefix before each part keeps boundaries unambiguous,
                // so ("ab","c") and ("a","bc") hash differently.
                digest.update((byte) (bytes.length >>> 24));
                digest.update((byte) (bytes.length >>> 16));
                digest.update((byte) (bytes.length >>> 8));
                digest.update((byte) bytes.length);
                digest.update(bytes);
            }
            byte[] bytes = digest.digest();
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte value : bytes) {
                // Masking with 0xff keeps negative bytes as two hex digits, for example -1 becomes
                // "FF".
                hex.append(String.format(Locale.US, "%02X", value & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wrapping this as IllegalStateException means matches does not catch it, so it
            // reaches the caller.
            throw new IllegalStateException("设备识别算法不可用", e);
        }
    }
}
