/*
 * A three-row choice dialog: take photo, pick from album, or cancel. Rows are wired in onCreate
 * once the layout is set. Either photo choice closes the dialog and calls the matching listener
 * method.
 */
package com.britevio.eccalc.ichat.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.util.CheckUtils;

public class UploadPhotoDialog extends Dialog {

    private OnUploadPhotoListener listener;

    public UploadPhotoDialog(Context context) {
        super(context, R.style.baseDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upload_photo);
        findViewById(R.id.tv_upload_take_photo).setOnClickListener(this::onTakePhotoClick);
        findViewById(R.id.tv_upload_album).setOnClickListener(this::onAlbumClick);
        findViewById(R.id.tv_upload_cancel).setOnClickListener(this::onCancelClick);
    }

    /**
     * Without a listener, taps on either photo row do nothing and the dialog stays open, because
     * dismiss sits inside the null check.
     */
    private void onTakePhotoClick(View view) {
        if (CheckUtils.isNotNull(listener)) {
            // Dismissing before the callback lets the listener start a camera or gallery screen
            // with this dialog already gone.
            dismiss();
            listener.onTakePhotoListener();
        }
    }

    private void onAlbumClick(View view) {
        if (CheckUtils.isNotNull(listener)) {
            dismiss();
            listener.onAlbumListener();
        }
    }

    /**
     * Cancel closes the dialog without calling the listener, even when one is set.
     */
    private void onCancelClick(View view) {
        dismiss();
    }

    public void setOnUploadPhotoListener(OnUploadPhotoListener listener) {
        this.listener = listener;
    }

    public interface OnUploadPhotoListener {
        void onTakePhotoListener();

        void onAlbumListener();
    }

}
