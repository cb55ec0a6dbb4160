package vn.soltarix.mediapicker.image;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.c_2;
import com.bumptech.glide.g.g;

import vn.soltarix.mediapicker.R;

/**
 * GlideImageLoader is an implementation of {@link ImageLoader}
 */
public class GlideImageLoader implements ImageLoader {


    public GlideImageLoader(Context ctx) {
    }

    @Override
    public void load(Uri imageUri, ImageView imageView) {
        c_2.b(imageView.getContext())
                .a(imageUri)
                .a(new g().a(R.color.picker_imageloading))
                .a(imageView);
    }
}
