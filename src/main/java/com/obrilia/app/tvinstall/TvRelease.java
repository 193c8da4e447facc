/*
 * Immutable description of a published TV app release: package identity, version code and name,
 * certificate digest, and one downloadable Artifact. Fields are public and final, and neither
 * constructor validates its arguments.
 */
package com.obrilia.app.tvinstall;

public final class TvRelease {
    /**
     * Describes the downloadable file: its ABI, minimum SDK, size, SHA-256, download URL and
     * expiry value.
     */
    public static final class Artifact {
        public final String abi;
        public final int minSdk;
        public final long sizeBytes;
        /**
         * This digest belongs to the artifact and is separate from the release-level
         * certificateSha256.
         */
        public final String sha256;
        public final String downloadUrl;
        public final long expiresAt;

        public Artifact(String abi, int minSdk, long sizeBytes,
                String sha256, String downloadUrl, long expiresAt) {
            this.abi = abi;
            this.minSdk = minSdk;
            this.sizeBytes = sizeBytes;
            this.sha256 = sha256;
            this.downloadUrl = downloadUrl;
            this.expiresAt = expiresAt;
        }
    }

    public final long releaseId;
    public final String packageName;
    public final int versionCode;
    public final String versionName;
    public final String certificateSha256;
    public final Artifact artifact;

    public TvRelease(long releaseId, String packageName, int versionCode,
                     String versionName, String certificateSha256,
                     Artifact artifact) {
        this.releaseId = releaseId;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.certificateSha256 = certificateSha256;
        this.artifact = artifact;
    }
}
