/*
 * Reads a stream fully into a UTF-8 string, throwing an IOException instead of holding more than
 * maxBytes.
 */
package com.obrilia.app.tvinstall;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class TvBoundedInput {
    private TvBoundedInput() {}

    public static String readUtf8(InputStream input, int maxBytes) throws IOException {
        if (input == null || maxBytes < 1) throw new IOException("电视服务返回异常");
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maxBytes, 8192));
        byte[] buffer = new byte[8192];
        int total = 0;
        while (true) {
            int count = input.read(buffer);
            if (count == -1) break;
            // A zero-count read does not signal end of stream, so a single-byte read decides
            // between end and more data and keeps the loop from spinning.
            if (count == 0) {
                int single = input.read();
                if (single == -1) break;
                if (total >= maxBytes) throw new IOException("电视服务返回内容超过安全上限");
                output.write(single);
                total++;
                continue;
            }
            // The count is compared against the room left, so total + count is never computed.
            // Exactly maxBytes is accepted; e.g. max 10, total 8, count 3 fails.
            if (count > maxBytes - total) throw new IOException("电视服务返回内容超过安全上限");
            output.write(buffer, 0, count);
            total += count;
        }
        // Decoding happens only after the whole read, so a multibyte character split across two
        // buffers still decodes correctly.
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
}
