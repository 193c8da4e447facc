/*
 * Stateless predicate that combines presence, version code and signing-certificate digest into one
 * match decision.
 */
package com.obrilia.app.tvinstall;

/** Determines whether an installed TV package matches the target version code and certificate. */
public final class TvInstalledVersionPolicy {
    private TvInstalledVersionPolicy() {}

    public static boolean matches(
            boolean installed, int installedVersionCode, String installedCertificateSha256,
            int targetVersionCode, String targetCertificateSha256) {
        // A null or empty installed digest never matches, so a null target digest never matches
        // either. A version code of 0 or below is rejected even when the target uses the same
        // value.
        return installed && installedVersionCode > 0
                && installedVersionCode == targetVersionCode
                && installedCertificateSha256 != null
                && !installedCertificateSha256.isEmpty()
                && installedCertificateSha256.equals(targetCertificateSha256);
    }
}
