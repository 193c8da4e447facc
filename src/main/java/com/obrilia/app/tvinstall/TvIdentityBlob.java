/*
 * Packs an IV, a ciphertext and a certificate into one byte array and parses them back out,
 * rejecting anything malformed. encode checks each part's size, then writes a magic int followed
 * by each part as a big-endian int length and its bytes. decode reads the same layout with the
 * same size ranges and hands out copies of each part. Both directions report failures as
 * IllegalArgumentException.
 */
package com.obrilia.app.tvinstall;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

public final class TvIdentityBlob {
    private static final int MAGIC = 0x51505431;
    private static final int MAX_PART = 64 * 1024;

    private final byte[] iv;
    private final byte[] ciphertext;
    private final byte[] certificate;

    private TvIdentityBlob(byte[] iv, byte[] ciphertext, byte[] certificate) {
        this.iv = iv;
        this.ciphertext = ciphertext;
        this.certificate = certificate;
    }

    /**
     * A 12-byte IV, a 17-byte ciphertext and a 1-byte certificate give 4 + (4+12) + (4+17) + (4+1)
     * = 46 bytes. The size checks run before the try, so their exception is not wrapped.
     */
    public static byte[] encode(byte[] iv, byte[] ciphertext, byte[] certificate) {
        require(iv, 12, 16);
        require(ciphertext, 17, MAX_PART);
        require(certificate, 1, MAX_PART);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(MAGIC);
            write(output, iv);
            write(output, ciphertext);
            write(output, certificate);
            output.flush();
            return bytes.toByteArray();
        } catch (Exception error) {
            throw new IllegalArgumentException("无法保存电视授权", error);
        }
    }

    public static TvIdentityBlob decode(byte[] value) {
        if (value == null) {
            throw invalid();
        }
        try {
            DataInputStream input =
                    new DataInputStream(new ByteArrayInputStream(value));
            if (input.readInt() != MAGIC) {
                throw invalid();
            }
            byte[] iv = read(input, 12, 16);
            byte[] ciphertext = read(input, 17, MAX_PART);
            byte[] certificate = read(input, 1, MAX_PART);
            // Any bytes left after the certificate make the blob invalid, so only an exact
            // encoding decodes.
            if (input.read() != -1) {
                throw invalid();
            }
            return new TvIdentityBlob(iv, ciphertext, certificate);
        } catch (IllegalArgumentException error) {
            throw error;
        } catch (Exception error) {
            throw invalid();
        }
    }

    public byte[] iv() { return Arrays.copyOf(iv, iv.length); }
    public byte[] ciphertext() { return Arrays.copyOf(ciphertext, ciphertext.length); }
    public byte[] certificate() { return Arrays.copyOf(certificate, certificate.length); }

    private static void write(DataOutputStream output, byte[] value) throws Exception {
        output.writeInt(value.length);
        output.write(value);
    }

    private static byte[] read(
            DataInputStream input, int min, int max) throws Exception {
        int length = input.readInt();
        // The range is checked before the array is allocated, so a corrupt length can neither be
        // negative nor allocate more than 64 KiB.
        if (length < min || length > max) {
            throw invalid();
        }
        byte[] value = new byte[length];
        input.readFully(value);
        return value;
    }

    private static void require(byte[] value, int min, int max) {
        if (value == null || value.length < min || value.length > max) {
            throw invalid();
        }
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("电视授权文件已损坏，请清除后重新授权");
    }
}
