/*
 * Fastjson holder for one income record: the related member as a nested UserInfoBean, the creation
 * time as text and the amount as a double.
 */
package com.pelbelia.common.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class IncomeRecordItemBean {
    @JSONField(name = "related_member")
    private UserInfoBean relatedMember;
    @JSONField(name = "create_time")
    private String createTime;
    private double amount;

    public UserInfoBean getRelatedMember() { return relatedMember; }
    public void setRelatedMember(UserInfoBean v) { this.relatedMember = v; }

    public String getCreateTime() { return createTime; }
    public void setCreateTime(String v) { this.createTime = v; }

    public double getAmount() { return amount; }
    public void setAmount(double v) { this.amount = v; }
}
