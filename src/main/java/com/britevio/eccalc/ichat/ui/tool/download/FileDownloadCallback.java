/*
 * Reports the progress of a file download for one chat list row. While the loader runs it toggles
 * the row's progress bar, and on success it hands the holder, the row position and the local path
 * to the listener. Each callback is tied to one message and one position given at construction.
 * The loading dialog is gated by this class's own progressShown flag and context2.
 */
package com.britevio.eccalc.ichat.ui.tool.download;

import android.content.Context;
import android.view.View;

import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.imageloader.FailReason;
import com.britevio.eccalc.ichat.imageloader.LoadListener;
import com.britevio.eccalc.ichat.view.ChatContentView;
import com.britevio.eccalc.ichat.view.LoadingDialog;

public class FileDownloadCallback extends DownloadCallbackBase implements LoadListener {
    private ChatMessage message;
    private ChatContentView.VoiceHolder fileHolder;
    private boolean progressShown;
    private int position;
    private Context context2;

    public FileDownloadCallback(DownloadResultListener listener, ChatMessage message, int position, ChatContentView.VoiceHolder voiceHolder) {
        super(listener);
        this.message = message;
        this.position = position;
        this.fileHolder = voiceHolder;
    }

    @Override
    public void onLoadingStarted(String fileUri, View view) {
        // The holder may be null when no row view is bound, so each access to the progress bar is
        // guarded.
        if (fileHolder != null && fileHolder.progressBar7 != null) {
            fileHolder.progressBar7.setVisibility(View.VISIBLE);
        }
        if (progressShown) {
            LoadingDialog.showLoading(context2);
        }
    }

    @Override
    public void onLoadingFailed(String fileUri, FailReason failReason, View view) {
        if (fileHolder != null && fileHolder.progressBar7 != null) {
            fileHolder.progressBar7.setVisibility(View.GONE);
        }
        if (progressShown) {
            LoadingDialog.dismissLoading();
        }
    }

    @Override
    public void onLoadingComplete(String fileUri, String path, boolean isUseCache, View view) {
        if (progressShown) {
            LoadingDialog.dismissLoading();
        }
        // The progress bar is not hidden here; the listener gets the holder and can update the row
        // itself.
        listener.onFileReady(fileHolder, position, message, path);
    }

    @Override
    public void onLoadingCancelled(String fileUri, View view) {
        if (progressShown) {
            LoadingDialog.dismissLoading();
        }
        if (fileHolder != null && fileHolder.progressBar7 != null) {
            fileHolder.progressBar7.setVisibility(View.GONE);
        }
    }
}
