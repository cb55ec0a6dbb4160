/*
 * Loads images into views through Glide, mostly from URLs, with different placeholder, error and
 * cache-key choices per method. Avatar loading builds a sharded URL from a numeric user id with
 * buildAvatarUrl. It uses the update time saved by markAvatarUpdated as the Glide cache key, so
 * marking an avatar updated makes the next display fetch it again. Video thumbnails bypass Glide
 * and use the application's bitmap cache. Every Glide call uses the application context, and most
 * of them catch and print any exception.
 */
package com.britevio.eccalc.ichat.session;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.dao.UserAvatarDao;
import com.britevio.eccalc.ichat.view.DrawableMaskTransformation;
import com.britevio.eccalc.ichat.view.ZoomImageView;

import java.io.File;

public class ImageLoader {
    public static ImageLoader instance;

    /**
     * Creates the instance on first use. The second null check inside the lock stops two threads
     * that both passed the first check from creating two instances.
     */
    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Records a new update time for the user, which changes the cache key displayAvatar uses for
     * that user's avatar.
     */
    public static void markAvatarUpdated(String userId) {
        UserAvatarDao.getInstance().saveUpdateTime(userId);
    }

    public void displayAvatar(String userId, ImageView imageView, boolean isOriginal) {
        String url = buildAvatarUrl(userId, isOriginal);
        // A null URL from buildAvatarUrl (an empty, non-numeric, 0 or -1 id) leaves the view
        // unchanged, without even a placeholder.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Both the placeholder and the error image fall back to the default header image while the
        // URL loads or when it fails.
        String updateTime = UserAvatarDao.getInstance().getUpdateTime(userId);
        try {
            Glide.with(MyApplication.getContext()).load(url).apply(new RequestOptions()
                    .signature(new ObjectKey(updateTime))
                    .placeholder(R.drawable.default_header_img)
                    .error(R.drawable.default_header_img)).into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void displayAvatarDefault(String userId, ImageView imageView) {
        displayAvatar(userId, imageView, true);
    }

    /**
     * Returns null for an empty id, for 0 or -1, and for any id that is not a decimal int,
     * including values outside the int range.
     */
    public static String buildAvatarUrl(String userId, boolean isOriginal) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        try {
            int userIdInt = Integer.parseInt(userId);
            if (userIdInt != -1 && userIdInt != 0) {
                // avatars are stored in sub folders keyed by userId % 10000
                int shardKey = userIdInt % 10000;
                String baseUrl = isOriginal ?
                        MyApplication.getInstance().getConfig().avatarOriginalPrefix + "/" + shardKey + "/" + userId + ".jpg" :
                        MyApplication.getInstance().getConfig().avatarThumbPrefix + "/" + shardKey + "/" + userId + ".jpg";
                return baseUrl;
            }
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void displayWithFailIcon(String url, ImageView imageView) {
        try {
            Glide.with(MyApplication.getContext()).load(url).apply(new RequestOptions()
                    .error(R.drawable.image_download_fail_icon)).into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void displayResourceImage(int resId, ImageView imageView) {
        try {
            // Integer.valueOf makes Glide treat the value as a resource id rather than a URL
            // string.
            Glide.with(MyApplication.getContext()).load(Integer.valueOf(resId)).apply(new RequestOptions()
                    .error(R.drawable.image_download_fail_icon)).into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void displayWithDefault(String url, ImageView imageView) {
        try {
            Glide.with(MyApplication.getContext()).load(url).apply(new RequestOptions()
                    .error(R.drawable.image_download_fail_icon)
                    .placeholder(R.drawable.default_img)).into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void displayWithTimestamp(String url, ImageView imageView) {
        try {
            // Using the current time as the signature gives each call a fresh cache key, so Glide
            // does not reuse an earlier cached result for the URL.
            Glide.with(MyApplication.getContext()).load(url).apply(new RequestOptions()
                    .signature(new ObjectKey("" + System.currentTimeMillis()))
                    .error(R.drawable.image_download_fail_icon)
                    .placeholder(R.drawable.default_img)).into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void displayWithProgress(String url, View rootView) {
        // rootView must contain a ZoomImageView with id image_view and a ProgressBar with id
        // progress_bar, or the cast or the later calls on these views fail.
        final ZoomImageView zoomImageView = (ZoomImageView) rootView.findViewById(R.id.image_view);
        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        Glide.with(MyApplication.getContext()).load(url).apply(new RequestOptions()
                .error(R.drawable.image_download_fail_icon)).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // The bar is hidden on failure as well, so it never keeps
                // spinning.
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                int imgWidth = resource.getIntrinsicWidth();
                int imgHeight = resource.getIntrinsicHeight();
                // The view is told the drawable's intrinsic size before Glide sets it. Returning
                // false lets Glide still place the resource into the view.
                zoomImageView.setImageSize(imgWidth, imgHeight);
                progressBar.setVisibility(View.GONE);
                return false;
            }
        }).into(zoomImageView);
    }

    public Bitmap loadVideoThumbnail(String videoPath, ImageView imageView) {
        if (TextUtils.isEmpty(videoPath)) {
            return null;
        }
        // The application cache is keyed by video path. A missing or recycled bitmap is
        // regenerated from the file and put back into the cache.
        Bitmap bitmap = MyApplication.getInstance().getBitmapFromCache(videoPath);
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, 1);
            MyApplication.getInstance().putBitmapToCache(videoPath, bitmap);
        }
        // When no usable thumbnail exists, the view is cleared rather than left showing an old
        // image, and the same bitmap, possibly null, is returned.
        if (bitmap != null && !bitmap.isRecycled()) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageBitmap(null);
        }
        return bitmap;
    }

    public void displayFileWithCard(File imageFile, ImageView imageView) {
        // Decodes the file as a bitmap and runs it through a DrawableMaskTransformation built from
        // chat_bg_card_white before display. Unlike most of the URL loaders, errors here are not
        // caught.
        Glide.with(MyApplication.getContext()).asBitmap().load(imageFile).apply(new RequestOptions()
                .transform(new DrawableMaskTransformation(MyApplication.getContext(), R.drawable.chat_bg_card_white))
                .placeholder(R.drawable.default_img)
                .error(R.drawable.image_download_fail_icon)).into(imageView);
    }
}
