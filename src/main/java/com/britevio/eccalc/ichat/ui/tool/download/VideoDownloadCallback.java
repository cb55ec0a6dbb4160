/*
 * Handles a video download for one chat message. The only views it changes are the video player's
 * thumbnail and start button, and only on failure; on success it passes the holder, local path and
 * message to the listener. The loading dialog is shown and dismissed only when the base class
 * showDialog flag is set.
 */
package com.britevio.eccalc.ichat.ui.tool.download;

import android.view.View;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.imageloader.FailReason;
import com.britevio.eccalc.ichat.imageloader.LoadListener;
import com.britevio.eccalc.ichat.view.ChatContentView;
import com.britevio.eccalc.ichat.view.LoadingDialog;

public class VideoDownloadCallback extends DownloadCallbackBase implements LoadListener {
    private ChatMessage message;
    private ChatContentView.VideoHolder videoHolder;

    public VideoDownloadCallback(DownloadResultListener listener, ChatMessage message, ChatContentView.VideoHolder holder) {
        super(listener);
        this.videoHolder = holder;
        this.message = message;
    }

    @Override
    public void onLoadingStarted(String videoUri, View view) {
        if (showDialog) {
            LoadingDialog.showLoading(context);
        }
    }

    @Override
    public void onLoadingFailed(String videoUri, FailReason failReason, View view) {
        // On failure the thumbnail shows a fixed error drawable and the start button is hidden, so
        // there is nothing to play.
        if (videoHolder.videoPlayer != null) {
            videoHolder.videoPlayer.thumbImageView.setImageResource(R.drawable.video_download_failed_icon);
            videoHolder.videoPlayer.startButton.setVisibility(View.GONE);
        }
        if (showDialog) {
            LoadingDialog.dismissLoading();
        }
    }

    @Override
    public void onLoadingComplete(String videoUri, String path, boolean isUseCache, View view) {
        if (showDialog) {
            LoadingDialog.dismissLoading();
        }
        // The argument order differs from onImageReady: the path comes before the message.
        listener.onVideoReady(videoHolder, path, message);
    }

    @Override
    public void onLoadingCancelled(String videoUri, View view) {
        if (showDialog) {
            LoadingDialog.dismissLoading();
        }
    }
}
