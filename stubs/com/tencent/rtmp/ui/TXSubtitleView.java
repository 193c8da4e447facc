/*
 * Stand-in for the LiteAV subtitle view: a TextView at the bottom of the video that shows the cue
 * text the stand-in TXVodPlayer gives it, drawn in the style set through setSubtitleStyle.
 */
package com.tencent.rtmp.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.tencent.liteav.txcplayer.model.TXSubtitleRenderModel;

public class TXSubtitleView extends TextView {
    private float verticalMargin;

    public TXSubtitleView(Context context) {
        super(context);
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        setTextColor(0xFFFFFFFF);
        setShadowLayer(2f, 0f, 0f, 0xFF000000);
    }

    /** Shows the given cue text; null clears the view. */
    public void show(Object subtitle) {
        setText(subtitle == null ? "" : subtitle.toString());
    }

    public void applyStyle(TXSubtitleRenderModel model) {
        if (model == null) return;
        setTextColor(model.fontColor);
        if (model.fontSize > 0f) setTextSize(TypedValue.COMPLEX_UNIT_PX, model.fontSize);
        setTypeface(Typeface.create(model.familyName, model.isBondFontStyle ? Typeface.BOLD : Typeface.NORMAL));
        setShadowLayer(Math.max(1f, model.outlineWidth * 2f), 0f, 0f, model.outlineColor);
        verticalMargin = model.verticalMargin;
        updateMargin(getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMargin(h);
    }

    private void updateMargin(int height) {
        int bottom = Math.round(height * verticalMargin);
        if (bottom != getPaddingBottom()) setPadding(0, 0, 0, bottom);
    }
}
