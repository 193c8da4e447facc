/*
 * Picks which release artifact to download for a TV. It returns the artifact's index in the
 * parallel ABI and minSdk arrays, or -1 when none fits. Device ABIs come in preference order from
 * the device CSV, or from fallbackAbis when that CSV is blank. For each ABI in turn, a single-ABI
 * artifact wins over a multi-ABI one. A universal artifact counts only after every ABI is tried.
 * Candidates also need a positive minSdk no higher than the device SDK, and malformed ABI entries
 * are skipped.
 */
package com.obrilia.app.tvinstall;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class TvArtifactSelectionPolicy {
    private TvArtifactSelectionPolicy() {}

    public static int select(int deviceSdk, String deviceAbisCsv,
                             String[] fallbackAbis,
                             String[] artifactAbiCsv, int[] artifactMinSdk) {
        // The arrays are read by shared index, so unequal lengths are refused before any lookup.
        if (artifactAbiCsv == null || artifactMinSdk == null
                || artifactAbiCsv.length != artifactMinSdk.length) {
            throw new IllegalArgumentException("电视应用发布信息不完整");
        }
        List<String> preferredAbis = orderedAbis(deviceAbisCsv, fallbackAbis);
        List<Set<String>> parsed = new ArrayList<>();
        for (String abis : artifactAbiCsv) parsed.add(parseArtifactAbis(abis));
        // E.g. device arm64-v8a,armeabi-v7a with SDK-compatible artifacts [armeabi-v7a;
        // arm64-v8a,armeabi-v7a; universal]: no single-ABI artifact has arm64-v8a, so the
        // multi-ABI index 1 is returned before armeabi-v7a is tried.
        for (String preferredAbi : preferredAbis) {
            for (int index = 0; index < artifactAbiCsv.length; index++) {
                Set<String> artifactAbis = parsed.get(index);
                if (compatibleSdk(artifactMinSdk[index], deviceSdk)
                        && artifactAbis != null && artifactAbis.size() == 1
                        && artifactAbis.contains(preferredAbi)) return index;
            }
            for (int index = 0; index < artifactAbiCsv.length; index++) {
                Set<String> artifactAbis = parsed.get(index);
                if (compatibleSdk(artifactMinSdk[index], deviceSdk)
                        && artifactAbis != null && artifactAbis.size() > 1
                        && artifactAbis.contains(preferredAbi)) return index;
            }
        }
        // Reached only when no device ABI matched, so a universal build is the last resort before
        // -1.
        for (int index = 0; index < artifactAbiCsv.length; index++) {
            Set<String> artifactAbis = parsed.get(index);
            if (compatibleSdk(artifactMinSdk[index], deviceSdk)
                    && artifactAbis != null && artifactAbis.size() == 1
                    && artifactAbis.contains("universal")) return index;
        }
        return -1;
    }

    /**
     * LinkedHashSet keeps the device's order and drops duplicates. The fallback is used only when
     * the CSV is null or blank, not when it holds only unknown names.
     */
    private static List<String> orderedAbis(String deviceAbisCsv, String[] fallbackAbis) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        if (deviceAbisCsv != null && !deviceAbisCsv.trim().isEmpty()) {
            for (String raw : deviceAbisCsv.split(",")) addAbi(values, raw);
        } else if (fallbackAbis != null) {
            for (String raw : fallbackAbis) addAbi(values, raw);
        }
        return new ArrayList<>(values);
    }

    private static void addAbi(Set<String> values, String raw) {
        String abi = normalize(raw);
        if (isSupportedAbi(abi)) values.add(abi);
    }

    /**
     * Same strict rules as the policy's declaration parsing: unknown, empty or repeated entries,
     * or universal mixed with other ABIs, make it null.
     */
    private static Set<String> parseArtifactAbis(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (String item : raw.split(",", -1)) {
            String abi = normalize(item);
            if ((!isSupportedAbi(abi) && !"universal".equals(abi))
                    || !values.add(abi)) return null;
        }
        if (values.contains("universal") && values.size() != 1) return null;
        return values;
    }

    private static boolean isSupportedAbi(String abi) {
        return "arm64-v8a".equals(abi) || "armeabi-v7a".equals(abi)
                || "x86_64".equals(abi) || "x86".equals(abi);
    }

    private static String normalize(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase(Locale.US);
    }

    /**
     * A minSdk of zero or less counts as incompatible.
     */
    private static boolean compatibleSdk(int minSdk, int deviceSdk) {
        return minSdk > 0 && minSdk <= deviceSdk;
    }
}
