/*
 * Fastjson holder for one cash-out record. @JSONField maps the snake_case JSON keys onto camelCase
 * fields, while money and status match their keys by name.
 */
package com.pelbelia.common.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class CashOutRecordItemBean {
    /**
     * The amounts are held as String, so the text is shown as received, with no numeric parsing or
     * rounding here.
     */
    @JSONField(name = "apply_money")
    private String applyMoney;
    @JSONField(name = "service_money")
    private String serviceMoney;
    private String money;
    @JSONField(name = "create_time")
    private String createTime;
    @JSONField(name = "status_name")
    private String statusName;
    @JSONField(name = "refuse_reason")
    private String refuseReason;
    /**
     * Numeric status code kept beside statusName, which carries the display text, so the meaning
     * of each code is not interpreted here.
     */
    private int status;

    public String getApplyMoney() { return applyMoney; }
    public void setApplyMoney(String v) { this.applyMoney = v; }

    public String getServiceMoney() { return serviceMoney; }
    public void setServiceMoney(String v) { this.serviceMoney = v; }

    public String getMoney() { return money; }
    public void setMoney(String v) { this.money = v; }

    public String getCreateTime() { return createTime; }
    public void setCreateTime(String v) { this.createTime = v; }

    public String getStatusName() { return statusName; }
    public void setStatusName(String v) { this.statusName = v; }

    public String getRefuseReason() { return refuseReason; }
    public void setRefuseReason(String v) { this.refuseReason = v; }

    public int getStatus() { return status; }
    public void setStatus(int v) { this.status = v; }
}
