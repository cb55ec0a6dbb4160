/*
 * Base for the download callbacks: it stores the listener that receives the local path once a
 * download finishes, plus a dialog flag and context, set together through setDialogOptions, which
 * subclasses check before showing or dismissing a loading dialog.
 */
package com.britevio.eccalc.ichat.ui.tool.download;

import android.content.Context;

import com.britevio.eccalc.ichat.bean.message.ChatMessage;

public class DownloadCallbackBase {

    public DownloadResultListener listener;
    public Context context;
    public boolean showDialog;

    public DownloadCallbackBase(DownloadResultListener listener) {
        this.listener = listener;
    }

    public void setDialogOptions(boolean showDialog, Context context) {
        this.showDialog = showDialog;
        this.context = context;
    }

    public interface DownloadResultListener {
        void onImageReady(Object obj, ChatMessage message, String path);
        void onVideoReady(Object obj, String path, ChatMessage message);
        void onFileReady(Object obj, int position, ChatMessage message, String path);

    }

}
