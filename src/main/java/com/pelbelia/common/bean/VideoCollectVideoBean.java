/*
 * Describes one video in a collection: its media URLs, subtitle tracks, subtitle style, VIP flag
 * and last playback position. Fastjson fills most fields through @JSONField on the field itself,
 * but subtitle_style is mapped on its getter and setter. That setter accepts any JSON value and
 * keeps it only when it is an object, wrapping it in SubtitleStyleBean.
 */
package com.pelbelia.common.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;
import java.util.Map;

public class VideoCollectVideoBean {
    private int id;

    @JSONField(name = "collect_id")
    private int collectId;

    private String name;
    private String cover;

    @JSONField(name = "duration")
    private int duration;

    @JSONField(name = "media_url")
    private String mediaUrl;

    @JSONField(name = "mobile_media_url")
    private String mobileMediaUrl;

    @JSONField(name = "cast_media_url")
    private String castMediaUrl;

    @JSONField(name = "subtitles")
    private List<SubtitleBean> subtitles;

    /**
     * Carries no annotation itself. The JSON key subtitle_style reaches it only through the
     * annotated accessors below.
     */
    private SubtitleStyleBean subtitleStyle;

    /**
     * Kept as the raw int from key iv. isVip() turns it into a boolean.
     */
    @JSONField(name = "iv")
    private int isVip;

    @JSONField(name = "last_position")
    private int lastPosition;

    @JSONField(name = "position_text")
    private String positionText;

    @JSONField(name = "history_updated_at")
    private long historyUpdatedAt;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getCollectId() { return collectId; }
    public void setCollectId(int collectId) { this.collectId = collectId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getCover() { return cover; }
    public void setCover(String cover) { this.cover = cover; }

    public String getMediaUrl() { return mediaUrl; }
    public void setMediaUrl(String mediaUrl) { this.mediaUrl = mediaUrl; }

    public String getMobileMediaUrl() { return mobileMediaUrl; }
    public void setMobileMediaUrl(String mobileMediaUrl) { this.mobileMediaUrl = mobileMediaUrl; }

    public String getCastMediaUrl() { return castMediaUrl; }
    public void setCastMediaUrl(String castMediaUrl) { this.castMediaUrl = castMediaUrl; }

    public List<SubtitleBean> getSubtitles() { return subtitles; }
    public void setSubtitles(List<SubtitleBean> subtitles) { this.subtitles = subtitles; }

    @JSONField(name = "subtitle_style")
    public SubtitleStyleBean getSubtitleStyle() { return subtitleStyle; }

    @JSONField(name = "subtitle_style")
    public void setSubtitleStyle(Object subtitleStyle) {
        if (subtitleStyle instanceof Map) {
            // The wrapper keeps a reference to this same map rather than a copy.
            this.subtitleStyle = new SubtitleStyleBean((Map<?, ?>) subtitleStyle);
        } else {
            this.subtitleStyle = null;
        }
    }

    public int getIsVip() { return isVip; }
    public void setIsVip(int isVip) { this.isVip = isVip; }

    public int getLastPosition() { return lastPosition; }
    public void setLastPosition(int lastPosition) { this.lastPosition = lastPosition; }

    public String getPositionText() { return positionText; }
    public void setPositionText(String positionText) { this.positionText = positionText; }

    public long getHistoryUpdatedAt() { return historyUpdatedAt; }
    public void setHistoryUpdatedAt(long historyUpdatedAt) { this.historyUpdatedAt = historyUpdatedAt; }

    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }

    public boolean isVip() {
        // Only the value 1 counts as VIP, so 0, 2 or a missing iv all return false.
        return isVip == 1;
    }

    /**
     * Describes one subtitle track: an id and mode kept as strings, a display name, a URL, and the
     * mime_type key mapped to mimeType.
     */
    public static final class SubtitleBean {
        private String id;
        private String mode;
        private String name;
        private String url;

        @JSONField(name = "mime_type")
        private String mimeType;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }

        public String getMode() { return mode; }
        public void setMode(String mode) { this.mode = mode; }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        public String getUrl() { return url; }
        public void setUrl(String url) { this.url = url; }

        public String getMimeType() { return mimeType; }
        public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    }

    /**
     * Read-only view over the raw subtitle_style map. Its constructor is private, so instances
     * come only from setSubtitleStyle.
     */
    public static final class SubtitleStyleBean {
        private final Map<?, ?> values;

        private SubtitleStyleBean(Map<?, ?> values) {
            this.values = values;
        }

        public Object get(String key) {
            // Returns the raw JSON value, with no conversion, or null when the key is absent.
            return values.get(key);
        }

        public boolean has(String key) {
            // Tells a missing key apart from one that is present with a null value, which get
            // alone cannot do.
            return values.containsKey(key);
        }
    }
}
