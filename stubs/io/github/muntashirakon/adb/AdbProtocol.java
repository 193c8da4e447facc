/*
 * Own helper of the libadb-android stand-in (not a library class): the ADB wire format shared by
 * the client (AbsAdbConnectionManager) and the stand-in TV (stub.tv.StandInTv). A message is a
 * 24-byte little-endian header (command, arg0, arg1, length, byte-sum checksum, command ^ ~0)
 * followed by the payload. Also the Android form of an RSA public key used by AUTH.
 */
package io.github.muntashirakon.adb;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

public final class AdbProtocol {
    public static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f,
            OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257, STLS = 0x534c5453;
    public static final int VERSION = 0x01000001;
    public static final int MAX_PAYLOAD = 256 * 1024;
    public static final int AUTH_TOKEN = 1, AUTH_SIGNATURE = 2, AUTH_RSAPUBLICKEY = 3;
    /** DER DigestInfo prefix of SHA-1: the 20-byte token is signed as if it were a SHA-1 digest. */
    public static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
            0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    private static final int KEY_WORDS = 64;

    private AdbProtocol() {}

    public static final class Message {
        public final int command, arg0, arg1;
        public final byte[] payload;

        public Message(int command, int arg0, int arg1, byte[] payload) {
            this.command = command;
            this.arg0 = arg0;
            this.arg1 = arg1;
            this.payload = payload == null ? new byte[0] : payload;
        }
    }

    public static void write(OutputStream out, int command, int arg0, int arg1, byte[] payload,
            int length) throws IOException {
        int sum = 0;
        for (int i = 0; i < length; i++) sum += payload[i] & 0xff;
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(command).putInt(arg0).putInt(arg1).putInt(length).putInt(sum).putInt(~command);
        synchronized (out) {
            out.write(header.array());
            if (length > 0) out.write(payload, 0, length);
            out.flush();
        }
    }

    public static void write(OutputStream out, int command, int arg0, int arg1, byte[] payload)
            throws IOException {
        write(out, command, arg0, arg1, payload, payload == null ? 0 : payload.length);
    }

    public static Message read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] raw = new byte[24];
        data.readFully(raw);
        ByteBuffer header = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        int command = header.getInt(), arg0 = header.getInt(), arg1 = header.getInt();
        int length = header.getInt();
        header.getInt();
        if (header.getInt() != ~command || length < 0 || length > MAX_PAYLOAD) {
            throw new IOException("电视返回的数据格式不正确");
        }
        byte[] payload = new byte[length];
        data.readFully(payload);
        return new Message(command, arg0, arg1, payload);
    }

    public static byte[] cString(String value) {
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[text.length + 1];
        System.arraycopy(text, 0, result, 0, text.length);
        return result;
    }

    /** Base64 of {len, n0inv, n[64], rr[64], e} (little-endian words), then " name\0". */
    public static byte[] encodePublicKey(RSAPublicKey key, String name) {
        BigInteger n = key.getModulus();
        BigInteger word = BigInteger.ONE.shiftLeft(32);
        BigInteger n0inv = n.mod(word).modInverse(word).negate().mod(word);
        BigInteger rr = BigInteger.ONE.shiftLeft(KEY_WORDS * 32 * 2).mod(n);
        ByteBuffer buffer = ByteBuffer.allocate(4 * (3 + 2 * KEY_WORDS)).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(KEY_WORDS).putInt(n0inv.intValue());
        putWords(buffer, n);
        putWords(buffer, rr);
        buffer.putInt(key.getPublicExponent().intValue());
        return cString(Base64.getEncoder().encodeToString(buffer.array()) + " " + name);
    }

    public static RSAPublicKey decodePublicKey(byte[] payload) throws IOException {
        try {
            String text = new String(payload, StandardCharsets.UTF_8).trim();
            int space = text.indexOf(' ');
            byte[] raw = Base64.getDecoder().decode(space < 0 ? text.replace("\0", "") : text.substring(0, space));
            ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
            if (buffer.getInt() != KEY_WORDS) throw new IOException("unsupported key size");
            buffer.getInt();
            BigInteger n = BigInteger.ZERO;
            for (int i = 0; i < KEY_WORDS; i++) {
                n = n.or(BigInteger.valueOf(buffer.getInt() & 0xffffffffL).shiftLeft(32 * i));
            }
            buffer.position(buffer.position() + 4 * KEY_WORDS);
            BigInteger e = BigInteger.valueOf(buffer.getInt() & 0xffffffffL);
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("bad public key", e);
        }
    }

    private static void putWords(ByteBuffer buffer, BigInteger value) {
        for (int i = 0; i < KEY_WORDS; i++) {
            buffer.putInt(value.shiftRight(32 * i).intValue());
        }
    }
}
