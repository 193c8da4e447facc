/*
 * Describes one watch-history entry for a collection: the collection's id, name and cover, which
 * video was watched, when the entry changed, and a list of watched videos. @JSONField maps the
 * snake_case keys, and each list element is a VideoHistoryVideoBean.
 */
package com.pelbelia.common.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class VideoHistoryItemBean {
    private int id;

    @JSONField(name = "collect_id")
    private int collectId;

    @JSONField(name = "video_id")
    private int videoId;

    /**
     * Raw int from key iv. isVip() treats only 1 as VIP.
     */
    @JSONField(name = "iv")
    private int isVip;

    @JSONField(name = "updated_at")
    private long updatedAt;

    @JSONField(name = "collect_name")
    private String collectName;

    @JSONField(name = "collect_cover")
    private String collectCover;

    /**
     * Declared as a String, unlike the numeric ids, so the count is kept as text exactly as
     * received.
     */
    @JSONField(name = "video_count")
    private String videoCount;

    @JSONField(name = "episode_text")
    private String episodeText;

    /**
     * Unannotated, so it binds to the JSON key videos. It stays null when that key is absent, and
     * callers must check before iterating.
     */
    private List<VideoHistoryVideoBean> videos;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCollectId() {
        return collectId;
    }

    public void setCollectId(int collectId) {
        this.collectId = collectId;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getCollectName() {
        return collectName;
    }

    public void setCollectName(String collectName) {
        this.collectName = collectName;
    }

    public String getCollectCover() {
        return collectCover;
    }

    public void setCollectCover(String collectCover) {
        this.collectCover = collectCover;
    }

    public List<VideoHistoryVideoBean> getVideos() {
        return videos;
    }

    public void setVideos(List<VideoHistoryVideoBean> videos) {
        this.videos = videos;
    }

    public int getIsVip() {
        return isVip;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public boolean isVip() {
        return isVip == 1;
    }

    public String getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(String videoCount) {
        this.videoCount = videoCount;
    }

    public String getEpisodeText() {
        return episodeText;
    }

    public void setEpisodeText(String episodeText) {
        this.episodeText = episodeText;
    }

    public int getVideoId() {
        return videoId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }
}
