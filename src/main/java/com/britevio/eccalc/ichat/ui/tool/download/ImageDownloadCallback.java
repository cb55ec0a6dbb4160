/*
 * Drives an image download for one chat message. It sizes the holder's progress placeholder up
 * front, shows it while loading, swaps in a failure icon on error and, on success, passes the
 * holder, message and local path to the listener. The optional loading dialog follows the base
 * class showDialog flag and context.
 */
package com.britevio.eccalc.ichat.ui.tool.download;

import android.view.View;
import android.view.ViewGroup;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.imageloader.FailReason;
import com.britevio.eccalc.ichat.imageloader.LoadListener;
import com.britevio.eccalc.ichat.util.ScreenUtils;
import com.britevio.eccalc.ichat.view.ChatContentView;
import com.britevio.eccalc.ichat.view.LoadingDialog;

public class ImageDownloadCallback extends DownloadCallbackBase implements LoadListener {
    private ChatMessage message;
    private ChatContentView.ImageHolder imageHolder;

    public ImageDownloadCallback(DownloadResultListener listener, ChatContentView.ImageHolder holder, ChatMessage message) {
        super(listener);
        this.message = message;
        imageHolder = holder;
        // The placeholder is sized at construction, before any loading callback, to one third of
        // the screen width by one quarter of the screen height, using the application context so
        // no activity is needed.
        if (imageHolder != null) {
            ViewGroup.LayoutParams layout = imageHolder.progressLayout.getLayoutParams();
            layout.width = ScreenUtils.getOneThirdScreenWidth(MyApplication.getAppContext());
            layout.height = ScreenUtils.getQuarterScreenHeight(MyApplication.getAppContext());
            imageHolder.progressLayout.setLayoutParams(layout);
        }
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        if (imageHolder != null && null != imageHolder.progressLayout) {
            imageHolder.progressLayout.setVisibility(View.VISIBLE);
        }
        if (showDialog) {
            LoadingDialog.showLoading(context);
        }
    }

    @Override
    public void onLoadingFailed(String imageUri, FailReason failReason, View view) {
        if (imageHolder != null) {
            if (null != imageHolder.progressLayout) {
                imageHolder.progressLayout.setVisibility(View.GONE);
            }
            // On failure the image view shows a fixed error drawable so the row does not stay
            // blank.
            if (imageHolder.imageView != null) {
                imageHolder.imageView.setImageResource(R.drawable.image_download_fail_icon);
            }
        }
        if (showDialog) {
            LoadingDialog.dismissLoading();
        }
    }

    @Override
    public void onLoadingComplete(String imageUri, String path, boolean isUseCache, View view) {
        if (showDialog) {
            LoadingDialog.dismissLoading();
        }
        // The placeholder stays visible; the listener receives the holder so it can finish the
        // row.
        listener.onImageReady(imageHolder, message, path);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        if (showDialog) {
            LoadingDialog.dismissLoading();
        }
    }

}
