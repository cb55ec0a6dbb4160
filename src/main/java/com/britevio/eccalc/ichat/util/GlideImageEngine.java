/*
 * Supplies Matisse's ImageEngine with Glide loads for the picker. Thumbnail calls crop to a square
 * of resize pixels and show a placeholder until the image arrives, while full-size calls fit the
 * image inside resizeX by resizeY at high request priority and show no placeholder. GIFs are
 * animated only in full-size view.
 */
package com.britevio.eccalc.ichat.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.zhihu.matisse.engine.ImageEngine;

public class GlideImageEngine implements ImageEngine {

    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        // override(resize, resize) together with centerCrop fills a square cell by scaling the
        // image and cropping away its longer side.
        Glide.with(context).asBitmap()
                .load(uri)
                .apply(new RequestOptions().override(resize, resize)
                        .placeholder(placeholder)
                        .centerCrop())
                .into(imageView);
    }

    @Override
    public void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        // GIF thumbnails also go through asBitmap, so the grid shows a single still frame rather
        // than an animation.
        Glide.with(context).asBitmap()
                .load(uri)
                .apply(new RequestOptions().override(resize, resize)
                        .placeholder(placeholder)
                        .centerCrop())
                .into(imageView);
    }

    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        // fitCenter keeps the whole image visible, scaling it down to fit inside the requested box
        // without cropping.
        Glide.with(context).load(uri)
                .apply(new RequestOptions()
                        .override(resizeX, resizeY)
                        .priority(Priority.HIGH)
                        .fitCenter())
                .into(imageView);
    }

    @Override
    public void loadGifImage(Context context, int resizeX, int resizeY, final ImageView imageView, Uri uri) {
        Glide.with(context).asGif()
                .load(uri)
                .apply(new RequestOptions()
                    .override(resizeX, resizeY)
                    .priority(Priority.HIGH)
                    .fitCenter())
                .into(imageView);
    }

    @Override
    public boolean supportAnimatedGif() {
        // Returning true declares animated GIF support, which loadGifImage provides by loading
        // through asGif.
        return true;
    }
}
