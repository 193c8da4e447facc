/*
 * Holds business contact and sharing settings read from JSON. @JSONField maps the short keys qr,
 * syvc, sfvc and wqr, plus cooperation_email, onto descriptive field names, and the class has no
 * logic beyond accessors.
 */
package com.pelbelia.common.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class BusinessConfigBean {
    @JSONField(name = "qr")
    private String businessWechatQrcode;

    /**
     * The two counts are primitive ints, so an absent key reads as 0. The string fields stay null
     * when absent.
     */
    @JSONField(name = "syvc")
    private int shareYearVipCount;

    @JSONField(name = "sfvc")
    private int shareForeverVipCount;

    @JSONField(name = "wqr")
    private String wecomQrcode;

    @JSONField(name = "cooperation_email")
    private String cooperationEmail;

    public String getBusinessWechatQrcode() { return businessWechatQrcode; }
    public void setBusinessWechatQrcode(String businessWechatQrcode) { this.businessWechatQrcode = businessWechatQrcode; }

    public int getShareYearVipCount() { return shareYearVipCount; }
    public void setShareYearVipCount(int v) { this.shareYearVipCount = v; }

    public int getShareForeverVipCount() { return shareForeverVipCount; }
    public void setShareForeverVipCount(int v) { this.shareForeverVipCount = v; }

    public String getWecomQrcode() { return wecomQrcode; }
    public void setWecomQrcode(String wecomQrcode) { this.wecomQrcode = wecomQrcode; }

    public String getCooperationEmail() { return cooperationEmail; }
    public void setCooperationEmail(String cooperationEmail) { this.cooperationEmail = cooperationEmail; }
}
