/*
 * Loads one image with Glide from the "image_uri" extra into a zoomable view that fills the
 * screen, showing a spinner until the load ends and a toast when the extra is empty or the load
 * fails. The views and the URI are found in configView and used in initData, so configView has to
 * run first. A tap on the image finishes the activity.
 */
package com.britevio.eccalc.ichat.ui.tool;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.ZoomImageView;

/**
 * Shows one image full screen, from the URL or file path in the extra "image_uri". The image can be
 * zoomed; a tap anywhere closes the screen.
 */
public class SingleImagePreviewActivity extends BaseActivity {

    private ZoomImageView imageView;
    private ProgressBar progressBar;
    private String imageUri;

    @Override
    public int getLayoutId() {
        return R.layout.activity_single_image_preview;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        imageView = findViewById(R.id.image_view);
        progressBar = findViewById(R.id.progress_bar);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Read once here; a null or empty value is handled in initData.
        imageUri = getIntent().getStringExtra("image_uri");
    }

    @Override
    public void initData() {
        if (TextUtils.isEmpty(imageUri)) {
            progressBar.setVisibility(View.GONE);
            ToastUtils.showToast(this, "image not found");
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // Glide.with(this) binds the request to this activity's lifecycle, and the no-argument
        // CustomTarget asks for the image at its original size.
        Glide.with(this).load(imageUri).into(new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, @Nullable Transition<? super Drawable> transition) {
                progressBar.setVisibility(View.GONE);
                imageView.setImageSize(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                imageView.setImageDrawable(resource);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                progressBar.setVisibility(View.GONE);
                ToastUtils.showToast(SingleImagePreviewActivity.this, "image load failed");
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                // Glide calls this when it frees the resource, for example when the activity is
                // destroyed, so the view must stop holding the old drawable; it gets the
                // placeholder instead, which is often null.
                imageView.setImageDrawable(placeholder);
            }
        });
    }
}
