/*
 * Turns a failure's message into UI text, keeping it only when it contains a CJK ideograph and
 * otherwise using a fixed default; clean drops control characters and blank lines and caps the
 * length at 160 characters.
 */
package com.obrilia.app.tvinstall;

/** Converts any install failure into a bounded UI message that contains Chinese text. */
public final class TvUserMessagePolicy {
    public static final String DEFAULT_GUIDE =
            "请在电视设置中开启开发者选项和无线调试，"
                    + "然后按页面提示授权。";
    private static final String DEFAULT_ERROR =
            "电视安装失败，请检查无线调试后重试";
    private static final int MAX_ERROR_LENGTH = 160;

    private TvUserMessagePolicy() {
    }

    public static String safeError(Throwable throwable) {
        // A null throwable or message cleans to empty and gets the default.
        String raw = clean(throwable == null ? null : throwable.getMessage(), MAX_ERROR_LENGTH);
        return raw.isEmpty() || !containsChinese(raw) ? DEFAULT_ERROR : raw;
    }

    private static String clean(String value, int limit) {
        if (value == null) return "";
        StringBuilder builder = new StringBuilder(Math.min(value.length(), limit));
        boolean pendingNewline = false;
        // The limit counts characters already kept, so the output never exceeds it; each run of CR
        // and LF collapses to one newline, so a CR LF CR LF b gives two lines.
        for (int i = 0; i < value.length() && builder.length() < limit; i++) {
            char c = value.charAt(i);
            if (c == '\r' || c == '\n') {
                if (!pendingNewline) builder.append('\n');
                pendingNewline = true;
            } else if (c >= 0x20 && c != 0x7f) {
                builder.append(c);
                pendingNewline = false;
            }
        }
        String[] lines = builder.toString().trim().split("\n", -1);
        builder.setLength(0);
        for (String line : lines) {
            String normalized = line.trim();
            if (normalized.isEmpty()) continue;
            if (builder.length() > 0) builder.append('\n');
            builder.append(normalized);
        }
        return builder.toString();
    }

    private static boolean containsChinese(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only the CJK Unified Ideographs block, U+4E00 to U+9FFF, is checked.
            if (c >= 0x4e00 && c <= 0x9fff) return true;
        }
        return false;
    }
}
