/*
 * Holds six color values for the game home screen and its top tab bar, read from and written to
 * JSON through fastjson. Each field carries a @JSONField name equal to the field name, so the JSON
 * keys stay fixed even if a getter or setter is renamed. No method does more than read or assign
 * one field, and no color is checked or parsed here.
 */
package com.obrilia.app.wordgame.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 游戏界面颜色设置数据类
 */
public class UXASettingsBean {
    /**
     * Colors are kept as raw strings. A missing key leaves the field null, so callers must handle
     * null.
     */
    @JSONField(name = "gameHomeBackgroundColor")
    private String gameHomeBackgroundColor;
    /**
     * Label colors come in a normal and an active pair, and the tab indicator fields below repeat
     * the same pairing.
     */
    @JSONField(name = "gameTopTabLabelNormalColor")
    private String gameTopTabLabelNormalColor;
    @JSONField(name = "gameTopTabLabelActiveColor")
    private String gameTopTabLabelActiveColor;
    @JSONField(name = "gameTabIndicatorNormalColor")
    private String gameTabIndicatorNormalColor;
    @JSONField(name = "gameTabIndicatorActiveColor")
    private String gameTabIndicatorActiveColor;
    /**
     * Only a normal color exists for card titles; this class has no active counterpart for it.
     */
    @JSONField(name = "gameCardTitleNormalColor")
    private String gameCardTitleNormalColor;

    public String getGameHomeBackgroundColor() {
        return gameHomeBackgroundColor;
    }

    public void setGameHomeBackgroundColor(String gameHomeBackgroundColor) {
        this.gameHomeBackgroundColor = gameHomeBackgroundColor;
    }

    public String getGameTopTabLabelNormalColor() {
        return gameTopTabLabelNormalColor;
    }

    public void setGameTopTabLabelNormalColor(String gameTopTabLabelNormalColor) {
        this.gameTopTabLabelNormalColor = gameTopTabLabelNormalColor;
    }

    public String getGameTopTabLabelActiveColor() {
        return gameTopTabLabelActiveColor;
    }

    public void setGameTopTabLabelActiveColor(String gameTopTabLabelActiveColor) {
        this.gameTopTabLabelActiveColor = gameTopTabLabelActiveColor;
    }

    public String getGameTabIndicatorNormalColor() {
        return gameTabIndicatorNormalColor;
    }

    public void setGameTabIndicatorNormalColor(String gameTabIndicatorNormalColor) {
        this.gameTabIndicatorNormalColor = gameTabIndicatorNormalColor;
    }

    public String getGameTabIndicatorActiveColor() {
        return gameTabIndicatorActiveColor;
    }

    public void setGameTabIndicatorActiveColor(String gameTabIndicatorActiveColor) {
        this.gameTabIndicatorActiveColor = gameTabIndicatorActiveColor;
    }

    public String getGameCardTitleNormalColor() {
        return gameCardTitleNormalColor;
    }

    public void setGameCardTitleNormalColor(String gameCardTitleNormalColor) {
        this.gameCardTitleNormalColor = gameCardTitleNormalColor;
    }
}
