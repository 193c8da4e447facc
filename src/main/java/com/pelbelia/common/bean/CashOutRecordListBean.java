/*
 * One page of cash-out records parsed by fastjson: the item list plus current_page and last_page,
 * which a caller compares to decide whether more pages remain.
 */
package com.pelbelia.common.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class CashOutRecordListBean {
    private List<CashOutRecordItemBean> data;
    @JSONField(name = "current_page")
    private int currentPage;
    @JSONField(name = "last_page")
    private int lastPage;

    public List<CashOutRecordItemBean> getData() { return data; }
    public void setData(List<CashOutRecordItemBean> v) { this.data = v; }

    public int getCurrentPage() { return currentPage; }
    public void setCurrentPage(int v) { this.currentPage = v; }

    public int getLastPage() { return lastPage; }
    public void setLastPage(int v) { this.lastPage = v; }
}
