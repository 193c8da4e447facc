/*
 * Turns a video bean into the playback item the player uses, or returns null when it cannot be
 * played. The entry point picks mobile and cast URLs, a title and a clamped duration. It then
 * hands subtitle data to two helpers. One keeps at most one WebVTT track per subtitle mode. The
 * other builds a subtitle style only when every style field passes the validators below, and
 * otherwise falls back to the contract's default style.
 */
package com.obrilia.app.player.subtitle;

import com.obrilia.app.player.listening.PlaybackContract;
import com.pelbelia.common.bean.VideoCollectVideoBean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public final class PlaybackItemMapper {
    private static final String WEBVTT_MIME_TYPE = "text/vtt";

    private PlaybackItemMapper() {}

    /**
     * Returns null for a null bean, an id of zero or less, or when neither the mobile nor the
     * plain media URL has text; the cast and mobile URLs each fall back to the trimmed plain URL,
     * and a negative duration becomes 0.
     */
    public static PlaybackContract.Item from(VideoCollectVideoBean bean, String fallbackTitle) {
        if (bean == null || bean.getId() <= 0) return null;
        String localUrl = isBlank(bean.getMediaUrl()) ? "" : bean.getMediaUrl().trim();
        String castUrl = isBlank(bean.getCastMediaUrl()) ? localUrl : bean.getCastMediaUrl().trim();
        String mobileUrl = isBlank(bean.getMobileMediaUrl()) ? localUrl : bean.getMobileMediaUrl().trim();
        if (isBlank(mobileUrl)) return null;
        // The bean name is used untrimmed; a blank name takes the fallback title, with a null
        // fallback turned into an empty string.
        String title = isBlank(bean.getName()) ? safe(fallbackTitle) : bean.getName();
        return new PlaybackContract.Item(String.valueOf(bean.getId()), title, bean.getCover(),
                mobileUrl, castUrl, Math.max(0, bean.getDuration()), bean.isVip(),
                mapSubtitleTracks(bean.getSubtitles()), resolveSubtitleStyle(bean));
    }

    private static PlaybackContract.SubtitleStyle resolveSubtitleStyle(VideoCollectVideoBean bean) {
        VideoCollectVideoBean.SubtitleStyleBean style = bean.getSubtitleStyle();
        // All or nothing: one bad field discards the whole style. outline_width and
        // vertical_margin must be present as keys but may hold null, which reaches the constructor
        // as a null float.
        if (style == null || !validColor(style.get("font_color")) || !validInteger(style.get("font_opacity"), 0, 100)
                || positiveFloat(style.get("font_scale")) == null || !(style.get("bold") instanceof Boolean)
                || !style.has("outline_width") || !validOptionalPositiveFloat(style.get("outline_width"))
                || !validColor(style.get("outline_color")) || !validInteger(style.get("outline_opacity"), 0, 100)
                || !style.has("vertical_margin") || !validOptionalMargin(style.get("vertical_margin"))) {
            return PlaybackContract.SubtitleStyle.defaults();
        }
        return new PlaybackContract.SubtitleStyle(mapArgb((String) style.get("font_color"),
                ((Number) style.get("font_opacity")).intValue()), positiveFloat(style.get("font_scale")),
                (Boolean) style.get("bold"), positiveFloat(style.get("outline_width")),
                mapArgb((String) style.get("outline_color"), ((Number) style.get("outline_opacity")).intValue()),
                positiveFloat(style.get("vertical_margin")));
    }

    private static boolean validColor(Object value) {
        return value instanceof String && ((String) value).matches("#[0-9A-Fa-f]{6}");
    }

    private static boolean validInteger(Object value, int minimum, int maximum) {
        BigDecimal number = decimal(value);
        // Accepts integral values in any numeric form, so 50.0 passes for 50 because stripping
        // trailing zeros leaves scale 0, while 50.5 fails.
        return number != null && number.stripTrailingZeros().scale() <= 0
                && number.compareTo(BigDecimal.valueOf(minimum)) >= 0
                && number.compareTo(BigDecimal.valueOf(maximum)) <= 0;
    }

    private static BigDecimal decimal(Object value) {
        if (!(value instanceof Number)) return null;
        // Parsing the toString form makes NaN or infinite doubles fail here and yield null.
        try { return new BigDecimal(value.toString()); }
        catch (NumberFormatException invalid) { return null; }
    }

    private static Float positiveFloat(Object value) {
        if (!(value instanceof Number)) return null;
        Number number = (Number) value;
        // Checks both the double and float forms, so a tiny double such as 1e-50 that rounds to
        // float zero, or one too large for a float, is rejected.
        return number.doubleValue() > 0D && !Double.isInfinite(number.doubleValue())
                && number.floatValue() > 0F && !Float.isInfinite(number.floatValue())
                ? number.floatValue() : null;
    }

    private static boolean validOptionalPositiveFloat(Object value) {
        return value == null || positiveFloat(value) != null;
    }

    private static boolean validOptionalMargin(Object value) {
        // A present margin must lie in (0, 1]: 0.5 passes, while 0 and 1.2 fail.
        return value == null || (positiveFloat(value) != null
                && decimal(value).compareTo(BigDecimal.ONE) <= 0);
    }

    private static int mapArgb(String hex, int opacity) {
        // Scales 0–100 opacity to 0–255 with rounding: 50 gives (12750 + 50) / 100 = 128 and 100
        // gives 255. The alpha fills the top byte, so #FF0000 at opacity 50 becomes 0x80FF0000.
        int alpha = (opacity * 255 + 50) / 100;
        return (alpha << 24) | Integer.parseInt(hex.substring(1), 16);
    }

    private static List<PlaybackContract.SubtitleTrack> mapSubtitleTracks(
            List<VideoCollectVideoBean.SubtitleBean> beans) {
        List<PlaybackContract.SubtitleTrack> tracks = new ArrayList<>();
        if (beans == null || beans.isEmpty()) return tracks;
        EnumSet<PlaybackContract.SubtitleMode> modes =
                EnumSet.noneOf(PlaybackContract.SubtitleMode.class);
        for (VideoCollectVideoBean.SubtitleBean bean : beans) {
            // The MIME type must equal text/vtt exactly, with no trimming and case-sensitive; the
            // URL is trimmed only when stored in the track.
            if (bean == null || isBlank(bean.getId()) || isBlank(bean.getName()) || isBlank(bean.getUrl())
                    || !WEBVTT_MIME_TYPE.equals(bean.getMimeType())) continue;
            PlaybackContract.SubtitleMode mode =
                    PlaybackContract.SubtitleMode.fromWireMode(bean.getMode());
            // Only the first valid track for each mode is kept; later tracks with the same mode
            // are dropped, as are beans whose wire mode maps to null.
            if (mode == null || modes.contains(mode)) continue;
            tracks.add(new PlaybackContract.SubtitleTrack(bean.getId(), mode, bean.getName(),
                    bean.getUrl().trim(), bean.getMimeType()));
            modes.add(mode);
        }
        return tracks;
    }

    private static boolean isBlank(String value) { return value == null || value.trim().length() == 0; }
    private static String safe(String value) { return value == null ? "" : value; }
}
