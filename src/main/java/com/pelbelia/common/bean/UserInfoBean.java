/*
 * Holds a member's profile as read from JSON, with @JSONField mapping member_id, invitation_code
 * and expired_at. It also derives two display values: a masked phone number, and a label chosen
 * from the numeric level.
 */
package com.pelbelia.common.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class UserInfoBean {
    @JSONField(name = "member_id")
    private int memberId;

    private String nickname;
    private String headimg;
    private String mobile;
    @JSONField(name = "invitation_code")
    private String invitationCode;

    @JSONField(name = "expired_at")
    private long expiredAt;
    private int level;

    public int getMemberId() { return memberId; }
    public void setMemberId(int memberId) { this.memberId = memberId; }

    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }

    public String getHeadimg() { return headimg; }
    public void setHeadimg(String headimg) { this.headimg = headimg; }

    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }

    public String getInvitationCode() { return invitationCode; }
    public void setInvitationCode(String invitationCode) { this.invitationCode = invitationCode; }

    public long getExpiredAt() { return expiredAt; }
    public void setExpiredAt(long expiredAt) { this.expiredAt = expiredAt; }

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }

    /**
     * Keeps the first three characters and everything from index 7 on, replacing the four in
     * between with asterisks. For example, "12345678901" becomes "123****8901" and a 7-character
     * value becomes "123****". Null or shorter input is returned unchanged.
     */
    public String getMaskedMobile() {
        if (mobile == null || mobile.length() < 7) {
            return mobile;
        }
        return mobile.substring(0, 3) + "****" + mobile.substring(7);
    }

    public String getLevelName() {
        // Only levels 1 to 3 have their own labels. Any other value, including the default 0 when
        // level is absent, gets the registered-user label.
        switch (level) {
            case 1:
                return "普通会员";
            case 2:
                return "VIP会员";
            case 3:
                return "永久会员";
            default:
                return "注册用户";
        }
    }
}
