package com.britevio.eccalc.ichat.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.g_2;
import com.zhihu.matisse.engine.ImageEngine;

/**
 * Supplies the picker's ImageEngine with image loading through Glide.
 */
public class GlideImageEngine implements ImageEngine {

    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        // Thumbnails are square at resize × resize and show the placeholder while loading.
        com.bumptech.glide.c_2.b(context).f()
                .a(uri)
                .a(new com.bumptech.glide.g.g().a(resize, resize)
                        .a(placeholder)
                        .e())
                .a(imageView);
    }

    @Override
    public void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        // Same request chain as loadThumbnail.
        com.bumptech.glide.c_2.b(context).f()
                .a(uri)
                .a(new com.bumptech.glide.g.g().a(resize, resize)
                        .a(placeholder)
                        .e())
                .a(imageView);
    }

    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        // Full images use separate width and height, at high priority.
        com.bumptech.glide.c_2.b(context).a(uri)
                .a(new com.bumptech.glide.g.g()
                        .a(resizeX, resizeY)
                        .a(g_2.HIGH)
                        .g())
                .a(imageView);
    }

    @Override
    public void loadGifImage(Context context, int resizeX, int resizeY, final ImageView imageView, Uri uri) {
        com.bumptech.glide.c_2.b(context).g()
                .a(uri)
                .a(new com.bumptech.glide.g.g()
                    .a(resizeX, resizeY)
                    .a(g_2.HIGH)
                    .g())
                .a(imageView);
    }

    @Override
    public boolean supportAnimatedGif() {
        return true;
    }
}
