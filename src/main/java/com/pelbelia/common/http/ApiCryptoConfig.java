/*
 * Constants for decrypting API responses: an RSA public key in PEM form, the AES-CBC IV, and the
 * JSON field names ApiCryptoUtil looks for to spot an encrypted body.
 */
package com.pelbelia.common.http;

/**
 * API 加解密配置
 */
public final class ApiCryptoConfig {

    public static final boolean API_ENCRYPT_ENABLE = true;

    /**
     * ApiCryptoUtil strips the header, footer and line breaks, then Base64-decodes the rest as an
     * X.509 key spec.
     */
    public static final String RSA_PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----\n" +
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4eay4vkdhhZaAmf68Hnk\n" +
            "rjet9LtkVR1KDO6bpMa1r1UUqrVleujc84MQZg3bRsegytEzExS0tQ0dKdZ/NngI\n" +
            "q1FUKLYtwMjuS3g+Fvmv82bqzYGGFSVPNUTpuL+w5xCPb6PKJ/4ku4WUCHzaUgIG\n" +
            "G/JZgBCxJEc61CFQBmFX5wdgeDtzvpC+KqWHS4EtlNoe9Dgb1peC76dqsICpTJQ6\n" +
            "+otNJrPf7oKUpFSSTuXoVOD4smSaC7DbbE+8wShReYlSi12a4ysXlKDB/h8GqebO\n" +
            "Ow9ZTDPWH5ROochv5RpbAfIQpBB75XlTZhuUkyuxfcPPpzy6IuuP4d3R2yhjSUY+\n" +
            "yQIDAQAB\n" +
            "-----END PUBLIC KEY-----";

    /**
     * Its UTF-8 bytes are used directly as the CBC IV, so it must encode to exactly 16 bytes.
     */
    public static final String API_AES_IV = "FhOd5MkyoJkqyvnd";

    public static final String KEY_AES_KEY = "aes_key";
    public static final String KEY_AES_DATA = "aes_data";

    private ApiCryptoConfig() {
    }
}
