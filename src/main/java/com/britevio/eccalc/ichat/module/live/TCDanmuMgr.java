package com.britevio.eccalc.ichat.module.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * Sends live-room comments to the bullet-chat view: each one flies by as "[avatar] name: text",
 * the sender's avatar loaded and cut round first (the comment goes without it if loading fails).
 */
public class TCDanmuMgr {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DanmakuView danmakuView;
    private final int avatarSize;

    public TCDanmuMgr(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        avatarSize = (int) (24 * context.getResources().getDisplayMetrics().density);
    }

    public void setDanmakuView(DanmakuView view) {
        this.danmakuView = view;
    }

    public void addDanmu(String avatarUrl, final String name, final String text) {
        if (danmakuView == null || TextUtils.isEmpty(text)) {
            return;
        }
        if (TextUtils.isEmpty(avatarUrl)) {
            show(null, name, text);
            return;
        }
        mainHandler.post(() -> Glide.with(context).asBitmap().load(avatarUrl).override(avatarSize, avatarSize)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        show(round(resource), name, text);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        show(null, name, text);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                }));
    }

    private Drawable round(Bitmap source) {
        Bitmap out = Bitmap.createBitmap(avatarSize, avatarSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(Bitmap.createScaledBitmap(source, avatarSize, avatarSize, true),
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        canvas.drawCircle(avatarSize / 2f, avatarSize / 2f, avatarSize / 2f, paint);
        BitmapDrawable d = new BitmapDrawable(context.getResources(), out);
        d.setBounds(0, 0, avatarSize, avatarSize);
        return d;
    }

    private void show(Drawable avatar, String name, String text) {
        mainHandler.post(() -> {
            if (danmakuView == null) {
                return;
            }
            SpannableStringBuilder sb = new SpannableStringBuilder();
            if (avatar != null) {
                sb.append("  ");
                sb.setSpan(new TCCenteredImageSpan(avatar), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (!TextUtils.isEmpty(name)) {
                sb.append(name).append(": ");
            }
            sb.append(text);
            danmakuView.addDanmaku(sb, 0xFFFFFFFF);
        });
    }

    public void pause() {
        if (danmakuView != null) {
            danmakuView.pause();
        }
    }

    public void resume() {
        if (danmakuView != null) {
            danmakuView.resume();
        }
    }

    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        if (danmakuView != null) {
            danmakuView.release();
            danmakuView = null;
        }
    }
}
