package com.pelbelia.common.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class VideoHistoryVideoBean {
    @JSONField(name = "video_id")
    private int videoId;

    @JSONField(name = "video_name")
    private String videoName;

    /**
     * Exposes only the raw int from key iv. This class has no boolean helper, so callers compare
     * the value themselves.
     */
    @JSONField(name = "iv")
    private int isVip;

    @JSONField(name = "last_position")
    private int lastPosition;

    /**
     * Display text sent alongside lastPosition. The class never derives it from the number.
     */
    @JSONField(name = "position_text")
    private String positionText;

    @JSONField(name = "updated_at")
    private long updatedAt;

    public int getVideoId() {
        return videoId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public int getIsVip() {
        return isVip;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public int getLastPosition() {
        return lastPosition;
    }

    public void setLastPosition(int lastPosition) {
        this.lastPosition = lastPosition;
    }

    public String getPositionText() {
        return positionText;
    }

    public void setPositionText(String positionText) {
        this.positionText = positionText;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
