/*
 * Fastjson holder for one recommended collection, with its id, name, cover, video count and nested
 * list of videos.
 */
package com.pelbelia.common.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class RecommendBean {
    private int id;
    private String name;
    private String cover;
    /**
     * The JSON key "iv" is read into isVip as an int. isVip() treats only 1 as true, so 0, 2 or a
     * missing key all give false.
     */
    @JSONField(name = "iv")
    private int isVip;
    @JSONField(name = "video_count")
    private int videoCount;
    private List<VideoHistoryVideoBean> videos;

    public int getId() { return id; }
    public void setId(int v) { this.id = v; }

    public String getName() { return name; }
    public void setName(String v) { this.name = v; }

    public String getCover() { return cover; }
    public void setCover(String v) { this.cover = v; }

    public int getIsVip() { return isVip; }
    public void setIsVip(int v) { this.isVip = v; }
    public boolean isVip() { return isVip == 1; }

    public int getVideoCount() { return videoCount; }
    public void setVideoCount(int v) { this.videoCount = v; }

    public List<VideoHistoryVideoBean> getVideos() { return videos; }
    public void setVideos(List<VideoHistoryVideoBean> v) { this.videos = v; }
}
