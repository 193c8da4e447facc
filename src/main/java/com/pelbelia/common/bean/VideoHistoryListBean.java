/*
 * Wrapper around a list of history items; it has no paging fields.
 */
package com.pelbelia.common.bean;

import java.util.List;

public class VideoHistoryListBean {
    private List<VideoHistoryItemBean> data;

    public List<VideoHistoryItemBean> getData() { return data; }
    public void setData(List<VideoHistoryItemBean> v) { this.data = v; }
}
