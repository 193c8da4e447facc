/*
 * Unwraps encrypted API responses from a JSON object holding aes_key and aes_data. aes_key is
 * Base64-decoded and RSA-decrypted with the bundled public key to get a 16-byte AES key. That key
 * and the fixed IV then decrypt aes_data with AES-CBC into UTF-8 text. Each step logs and returns
 * null on failure, and decryptResponseIfEncrypted turns that null back into the original input.
 */
package com.pelbelia.common.http;

import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.pelbelia.common.utils.L;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * API 响应解密：RSA 解 aes_key -> AES-CBC 解 aes_data
 */
public final class ApiCryptoUtil {

    private static final String PEM_HEADER = "-----BEGIN PUBLIC KEY-----";
    private static final String PEM_FOOTER = "-----END PUBLIC KEY-----";
    private static final String RSA_ALGORITHM = "RSA";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String AES_ALGORITHM = "AES";

    private ApiCryptoUtil() {
    }

    /**
     * Returns the raw key bytes, or null on blank input or any Base64 or cipher failure; the PEM
     * is parsed again on every call.
     */
    public static byte[] rsaPublicDecrypt(String aesKeyBase64) {
        if (aesKeyBase64 == null || aesKeyBase64.isEmpty()) {
            return null;
        }
        try {
            PublicKey publicKey = parsePublicKey(ApiCryptoConfig.RSA_PUBLIC_KEY);
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            byte[] encrypted = Base64.decode(aesKeyBase64.trim(), Base64.NO_WRAP);
            return cipher.doFinal(encrypted);
        } catch (Exception e) {
            L.e("ApiCryptoUtil", "RSA decrypt failed: " + e.getMessage());
            return null;
        }
    }

    public static String aesDecrypt(String aesDataBase64, byte[] aesKey) {
        // Only 16-byte keys pass, so this is always AES-128.
        if (aesDataBase64 == null || aesKey == null || aesKey.length != 16) {
            return null;
        }
        try {
            // If the IV bytes are not 16 long, init throws and the catch returns null.
            byte[] ivBytes = ApiCryptoConfig.API_AES_IV.getBytes(StandardCharsets.UTF_8);
            SecretKeySpec secretKey = new SecretKeySpec(aesKey, AES_ALGORITHM);
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            byte[] encrypted = Base64.decode(aesDataBase64.trim(), Base64.NO_WRAP);
            // doFinal removes PKCS5 padding; a wrong key usually shows up as a padding exception,
            // caught below.
            byte[] decrypted = cipher.doFinal(encrypted);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            L.e("ApiCryptoUtil", "AES decrypt failed: " + e.getMessage());
            return null;
        }
    }

    public static String decryptResponse(String aesDataBase64, String aesKeyBase64) {
        if (aesDataBase64 == null || aesKeyBase64 == null) {
            return null;
        }
        byte[] aesKey = rsaPublicDecrypt(aesKeyBase64);
        // The length is checked here as well so a bad RSA result is logged apart from AES
        // failures.
        if (aesKey == null || aesKey.length != 16) {
            L.e("ApiCryptoUtil", "RSA decrypt aes_key failed or key length != 16");
            return null;
        }
        return aesDecrypt(aesDataBase64, aesKey);
    }

    /**
     * 若响应为加密格式（含 aes_data/aes_key），则解密后返回明文；否则原样返回
     */
    public static String decryptResponseIfEncrypted(String info) {
        if (info == null || info.isEmpty()) {
            return info;
        }
        try {
            JSONObject obj = JSONObject.parseObject(info);
            if (obj == null) {
                return info;
            }
            String aesData = obj.getString(ApiCryptoConfig.KEY_AES_DATA);
            String aesKey = obj.getString(ApiCryptoConfig.KEY_AES_KEY);
            // Both fields must be non-empty strings. For example, {"code":1,"msg":"ok"} has
            // neither and is returned unchanged.
            if (aesData != null && aesKey != null && !aesData.isEmpty() && !aesKey.isEmpty()) {
                String decrypted = decryptResponse(aesData, aesKey);
                // On failed decryption the untouched encrypted JSON is returned, never null.
                return decrypted != null ? decrypted : info;
            }
        } catch (Exception e) {
            // Text that is not JSON ends here and is returned as given.
            L.e("ApiCryptoUtil", "decryptResponseIfEncrypted error: " + e.getMessage());
        }
        return info;
    }

    private static PublicKey parsePublicKey(String pem) throws Exception {
        // Strips the PEM armor and all whitespace, including the embedded newlines, leaving only
        // the Base64 body.
        String clean = pem
                .replace(PEM_HEADER, "")
                .replace(PEM_FOOTER, "")
                .replaceAll("\\s", "");
        byte[] keyBytes = Base64.decode(clean, Base64.NO_WRAP);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
        KeyFactory factory = KeyFactory.getInstance(RSA_ALGORITHM);
        return factory.generatePublic(spec);
    }
}
