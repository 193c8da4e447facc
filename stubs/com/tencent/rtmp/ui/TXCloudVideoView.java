/*
 * Stand-in for the LiteAV video view (the SDK's native renderer is not served here): a FrameLayout
 * holding a TextureView whose Surface the stand-in TXVodPlayer hands to android.media.MediaPlayer.
 * The picture keeps the video's aspect ratio (letterboxed), like the SDK's render mode 1.
 */
package com.tencent.rtmp.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    private final TextureView textureView;
    private Surface surface;
    private Runnable surfaceListener;
    private int videoWidth;
    private int videoHeight;

    public TXCloudVideoView(Context context) {
        super(context);
        textureView = new TextureView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int w, int h) {
                surface = new Surface(texture);
                if (surfaceListener != null) surfaceListener.run();
            }

            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int w, int h) { }

            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // The view is moved between containers; the player gets the new surface when the
                // texture comes back.
                releaseSurface();
                return true;
            }

            @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) { }
        });
    }

    /** The current output surface, or null while the view is not attached. */
    public Surface getSurface() { return surface; }

    /** Called by the stand-in player; runs whenever the surface appears or goes away. */
    public void setSurfaceListener(Runnable listener) { surfaceListener = listener; }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;
        int cw = w;
        int ch = h;
        if (videoWidth > 0 && videoHeight > 0 && w > 0 && h > 0) {
            if ((long) w * videoHeight <= (long) h * videoWidth) ch = (int) ((long) w * videoHeight / videoWidth);
            else cw = (int) ((long) h * videoWidth / videoHeight);
        }
        int x = (w - cw) / 2;
        int y = (h - ch) / 2;
        textureView.layout(x, y, x + cw, y + ch);
    }

    public void onDestroy() {
        surfaceListener = null;
        releaseSurface();
    }

    private void releaseSurface() {
        if (surface == null) return;
        surface.release();
        surface = null;
        if (surfaceListener != null) surfaceListener.run();
    }
}
