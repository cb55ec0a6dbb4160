/*
 * Fills in the video variant of SendResourceActivity. Its button opens the media picker for a
 * single video. onActivityResult takes the picked path, rejects a missing or oversized file, reads
 * the duration in seconds and passes both to setFile. The base class then uploads the file when
 * the user publishes.
 */
package com.britevio.eccalc.ichat.ui.circle.range;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.util.ToastUtils;

import java.util.List;

import vn.soltarix.mediapicker.MediaItem;
import vn.soltarix.mediapicker.MediaOptions;
import vn.soltarix.mediapicker.activities.MediaPickerActivity;

/**
 * Publishes a video moment: a video picked (or recorded) with the media picker is posted with the
 * text.
 */
public class SendVideoActivity extends SendResourceActivity {

    /**
     * Matches the picker's result in onActivityResult.
     */
    private static final int REQUEST_VIDEO = 3;
    /**
     * 25 MiB, that is 26,214,400 bytes; a larger file is rejected before any upload.
     */
    private static final long MAX_BYTES = 25L * 1024 * 1024;

    @Override
    protected String postType() {
        return "4";
    }

    @Override
    protected String titleText() {
        return InternationalizationHelper.getString("JX_SendVideo");
    }

    @Override
    protected void addActions(LinearLayout actions) {
        Button pick = new Button(this);
        pick.setText(InternationalizationHelper.getString("JX_Video"));
        pick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Videos only, one at a time.
                MediaOptions options = new MediaOptions.Builder().selectVideo().setMultipleSelect(false).build();
                MediaPickerActivity.open(SendVideoActivity.this, REQUEST_VIDEO, options);
            }
        });
        actions.addView(pick);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_VIDEO || resultCode != RESULT_OK) {
            return;
        }
        List<MediaItem> selected = MediaPickerActivity.getSelectedMedia(data);
        String path = null;
        if (selected != null) {
            // The loop keeps the last item's path; with single select that is the only one.
            for (MediaItem item : selected) {
                path = item.getFilePath(this);
            }
        }
        if (TextUtils.isEmpty(path) || !new java.io.File(path).exists()) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("select_failed"));
            return;
        }
        // Example: a 30 MB file is rejected, and whatever file was set before stays selected.
        if (new java.io.File(path).length() > MAX_BYTES) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("File_too_large"));
            return;
        }
        setFile(path, durationSeconds(path));
    }

    /**
     * Returns the duration in whole seconds, or 0 when it cannot be read.
     */
    private static long durationSeconds(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Example: "65400" ms gives 65 s by truncation; a non-numeric value throws
            // NumberFormatException, which is a RuntimeException, and gives 0.
            return ms == null ? 0 : Long.parseLong(ms) / 1000;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // Released on every path; an error from release itself is ignored so the return
                // value still goes through.
                retriever.release();
            } catch (Exception ignored) {
                // nothing to free
            }
        }
    }
}
