/* Stand-in for the LiteAV subtitle style model: the public fields LiteAvPlayerHost fills in. */
package com.tencent.liteav.txcplayer.model;

public class TXSubtitleRenderModel {
    public int fontColor = 0xFFFFFFFF;
    public int outlineColor = 0xFF000000;
    public int canvasWidth;
    public int canvasHeight;
    public float fontScale = 1f;
    public float fontSize;
    public float outlineWidth;
    public float verticalMargin;
    public String familyName;
    public boolean isBondFontStyle;
}
