package com.britevio.eccalc.ichat.session;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.c.b.p;
import com.bumptech.glide.g.a.h;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.dao.UserAvatarDao;
import com.britevio.eccalc.ichat.view.DrawableMaskTransformation;
import com.britevio.eccalc.ichat.view.ZoomImageView;

import java.io.File;

public class ImageLoader {
    public static ImageLoader instance;

    /**
     * Creates the shared loader lazily. The lock is taken only while instance is still null.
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
     * Records a new update time for this user. displayAvatar reads that time back and adds it to
     * every avatar request for the user.
     */
    public static void markAvatarUpdated(String userId) {
        UserAvatarDao.getInstance().saveUpdateTime(userId);
    }

    /**
     * Does nothing when no URL can be built, which covers empty, non-numeric, 0 or -1 user ids.
     * Load errors are printed and swallowed.
     */
    public void displayAvatar(String userId, ImageView imageView, boolean isOriginal) {
        String url = buildAvatarUrl(userId, isOriginal);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The value saved by markAvatarUpdated goes into the request options, so avatar requests
        // for this user change whenever it is updated.
        String updateTime = UserAvatarDao.getInstance().getUpdateTime(userId);
        try {
            com.bumptech.glide.c_2.b(MyApplication.getContext()).a(url).a(new com.bumptech.glide.g.g()
                    .b(new com.bumptech.glide.h.c_2(updateTime))
                    .a(R.drawable.default_header_img)
                    .b(R.drawable.default_header_img)).a(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void displayAvatarDefault(String userId, ImageView imageView) {
        displayAvatar(userId, imageView, true);
    }

    /**
     * Returns null for empty or non-numeric ids and for 0 and -1. Otherwise it returns a
     * prefix/shard/id.jpg path.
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
                // Example: userId "123456" gives shard 3456, so the path is prefix +
                // "/3456/123456.jpg". Java's % keeps the sign, so "-25" gives shard -25.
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
            com.bumptech.glide.c_2.b(MyApplication.getContext()).a(url).a(new com.bumptech.glide.g.g()
                    .b(R.drawable.image_download_fail_icon)).a(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void displayResourceImage(int resId, ImageView imageView) {
        try {
            com.bumptech.glide.c_2.b(MyApplication.getContext()).a(Integer.valueOf(resId)).a(new com.bumptech.glide.g.g()
                    .b(R.drawable.image_download_fail_icon)).a(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void displayWithDefault(String url, ImageView imageView) {
        try {
            com.bumptech.glide.c_2.b(MyApplication.getContext()).a(url).a(new com.bumptech.glide.g.g()
                    .b(R.drawable.image_download_fail_icon)
                    .a(R.drawable.default_img)).a(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The current time is added to the options on every call, so no two calls pass the same value.
     */
    public void displayWithTimestamp(String url, ImageView imageView) {
        try {
            com.bumptech.glide.c_2.b(MyApplication.getContext()).a(url).a(new com.bumptech.glide.g.g()
                    .b(new com.bumptech.glide.h.c_2("" + System.currentTimeMillis()))
                    .b(R.drawable.image_download_fail_icon)
                    .a(R.drawable.default_img)).a(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * rootView must contain a ZoomImageView with id image_view and a ProgressBar with id
     * progress_bar. A cast or lookup failure here is not caught.
     */
    public void displayWithProgress(String url, View rootView) {
        final ZoomImageView zoomImageView = (ZoomImageView) rootView.findViewById(R.id.image_view);
        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        com.bumptech.glide.c_2.b(MyApplication.getContext()).a(url).a(new com.bumptech.glide.g.g()
                .b(R.drawable.image_download_fail_icon)).a(new com.bumptech.glide.g.f_2<Drawable>() {
            @Override
            public boolean a(p paramGlideException, Object paramObject, h<Drawable> paramTarget, boolean paramBoolean) {
                // 8 is View.GONE. The bar is hidden on failure as well, so it never keeps
                // spinning.
                progressBar.setVisibility(8);
                return false;
            }

            @Override
            public boolean a(Drawable paramDrawable, Object paramObject, h<Drawable> paramTarget, com.bumptech.glide.c.a_2 paramDataSource, boolean paramBoolean) {
                // The zoom view is given the drawable's intrinsic size so it can scale from the
                // real image dimensions.
                int imgWidth = paramDrawable.getIntrinsicWidth();
                int imgHeight = paramDrawable.getIntrinsicHeight();
                zoomImageView.setImageSize(imgWidth, imgHeight);
                progressBar.setVisibility(8);
                return false;
            }
        }).a(zoomImageView);
    }

    /**
     * Thumbnails are cached by video path. A missing or recycled cached bitmap is rebuilt, with
     * kind 1 being MINI_KIND. Returns the bitmap, or null for an empty path or a failed
     * extraction.
     */
    public Bitmap loadVideoThumbnail(String videoPath, ImageView imageView) {
        if (TextUtils.isEmpty(videoPath)) {
            return null;
        }
        Bitmap bitmap = MyApplication.getInstance().getBitmapFromCache(videoPath);
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, 1);
            MyApplication.getInstance().putBitmapToCache(videoPath, bitmap);
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            imageView.setImageBitmap(bitmap);
        } else {
            // Clears the view when there is no usable bitmap, so an earlier image is not left in
            // place.
            imageView.setImageBitmap(null);
        }
        return bitmap;
    }

    /**
     * Loads a local file and masks it with the white card chat background. Unlike the other
     * loaders, errors here are not caught.
     */
    public void displayFileWithCard(File imageFile, ImageView imageView) {
        com.bumptech.glide.c_2.b(MyApplication.getContext()).f().a(imageFile).a(new com.bumptech.glide.g.g()
                .b(new DrawableMaskTransformation(MyApplication.getContext(), R.drawable.chat_bg_card_white))
                .a(R.drawable.default_img)
                .b(R.drawable.image_download_fail_icon)).a(imageView);
    }
}
