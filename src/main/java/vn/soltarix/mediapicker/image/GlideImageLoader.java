/*
 * Loads an image URI into an ImageView with Glide, showing the picker_imageloading color until the
 * image arrives.
 */
package vn.soltarix.mediapicker.image;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import vn.soltarix.mediapicker.R;

/**
 * GlideImageLoader is an implementation of {@link ImageLoader}
 */
public class GlideImageLoader implements ImageLoader {


    public GlideImageLoader(Context ctx) {
    }

    @Override
    public void load(Uri imageUri, ImageView imageView) {
        // The request uses the view's own context, so Glide ties it to the lifecycle of that
        // context.
        Glide.with(imageView.getContext())
                .load(imageUri)
                .apply(new RequestOptions().placeholder(R.color.picker_imageloading))
                .into(imageView);
    }
}
