/*
 * Loads an image URL with Glide as a Drawable and hands it to a Callback instead of a view,
 * starting it first when it is animated. A null context, an empty URL, Glide's own load failure
 * and any exception thrown while starting the request all end in onFailed. A null callback is
 * accepted and simply receives nothing.
 */
package com.obrilia.app.wordgame.model;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pelbelia.common.utils.L;

/**
 * 图片加载工具。
 * <p>
 * 用 Glide 的 {@code asDrawable()} 加载，动图（{@link Animatable}）拿到后主动 start，
 * 再通过 {@link Callback} 把 Drawable 交给调用方自行 setImageDrawable。
 */
public final class UxaImageLoader {

    private UxaImageLoader() {
    }

    public interface Callback {
        void onLoaded(Drawable drawable);

        void onFailed();
    }

    public static void load(Context context, String url, Callback callback) {
        // Failing here still notifies the callback, but synchronously on the caller's thread
        // rather than after Glide finishes.
        if (context == null || TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onFailed();
            }
            return;
        }
        try {
            // The application context ties the request to the app's lifecycle, so it is not
            // cancelled when an Activity or Fragment passed in as context stops.
            Glide.with(context.getApplicationContext())
                    .asDrawable()
                    .load(url)
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            // Animated drawables such as GIFs stay still until started; an
                            // exception from start is ignored and the drawable is still delivered.
                            if (resource instanceof Animatable) {
                                try {
                                    ((Animatable) resource).start();
                                } catch (Exception ignored) {
                                }
                            }
                            if (callback != null) {
                                callback.onLoaded(resource);
                            }
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            if (callback != null) {
                                callback.onFailed();
                            }
                        }
                    });
        } catch (Exception e) {
            L.e("UxaImageLoader 加载失败: " + url + " : " + e.getMessage());
            if (callback != null) {
                callback.onFailed();
            }
        }
    }
}
