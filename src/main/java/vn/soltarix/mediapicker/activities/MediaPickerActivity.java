/*
 * Turns a MediaOptions into an ACTION_GET_CONTENT request and converts the Uris returned by the
 * system chooser into MediaItems. open starts the activity with the options as an extra, and
 * onCreate launches the chooser only on a fresh start. onActivityResult collects the Uris, from
 * ClipData for several items or from getData for one. It then finishes with RESULT_OK and the
 * list, or with RESULT_CANCELED when nothing usable came back.
 */
package vn.soltarix.mediapicker.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import vn.soltarix.mediapicker.MediaItem;
import vn.soltarix.mediapicker.MediaOptions;

/**
 * Picks photos or videos through the system's content picker and hands the picked items back to
 * the caller's onActivityResult (read them with {@link #getSelectedMedia(Intent)}). It shows no
 * screen of its own.
 */
public class MediaPickerActivity extends Activity {

    public static final String EXTRA_MEDIA_OPTIONS = "extra_media_options";
    public static final String EXTRA_MEDIA_SELECTED = "extra_media_selected";

    /**
     * Request code of the inner chooser only. The caller's own code is the one passed to open.
     */
    private static final int REQUEST_PICK = 100;

    private MediaOptions options;

    /**
     * Opens the picker; the result comes back to activity with requestCode.
     */
    public static void open(Activity activity, int requestCode, MediaOptions options) {
        Intent intent = new Intent(activity, MediaPickerActivity.class);
        intent.putExtra(EXTRA_MEDIA_OPTIONS, options);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The items picked, or null when the result holds none.
     */
    public static List<MediaItem> getSelectedMedia(Intent intent) {
        if (intent == null) {
            return null;
        }
        // Also null when the extra is absent, as after a cancelled pick.
        return intent.getParcelableArrayListExtra(EXTRA_MEDIA_SELECTED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options = getIntent().getParcelableExtra(EXTRA_MEDIA_OPTIONS);
        // Without options, the builder defaults apply: a single photo.
        if (options == null) {
            options = new MediaOptions.Builder().build();
        }
        // After a restart the system picker is already open.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType(options.getMimeType());
            if (options.getMimeTypes() != null) {
                pick.putExtra(Intent.EXTRA_MIME_TYPES, options.getMimeTypes());
            }
            // Whatever the chooser returns, addItem keeps only the first Uri when multiple
            // selection is off.
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, options.canSelectMultiple());
            try {
                startActivityForResult(Intent.createChooser(pick, null), REQUEST_PICK);
            } catch (android.content.ActivityNotFoundException e) {
                // No app can handle the request, so the caller gets a cancel with no data.
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the chooser's own result is handled here.
        if (requestCode != REQUEST_PICK) {
            return;
        }
        ArrayList<MediaItem> items = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            // Several picks come back as ClipData, and a single pick as the intent's data Uri.
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    addItem(items, clip.getItemAt(i).getUri());
                }
            } else {
                addItem(items, data.getData());
            }
        }
        // An empty list, whether from a cancel, null data or only null Uris, is reported as a
        // cancel rather than as an empty OK.
        if (items.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            result.putParcelableArrayListExtra(EXTRA_MEDIA_SELECTED, items);
            setResult(RESULT_OK, result);
        }
        finish();
    }

    private void addItem(List<MediaItem> items, Uri uri) {
        if (uri == null) {
            return;
        }
        // With single selection, every Uri after the first is dropped.
        if (!options.canSelectMultiple() && !items.isEmpty()) {
            return;
        }
        items.add(new MediaItem(isVideo(uri) ? MediaItem.VIDEO : MediaItem.PHOTO, uri));
    }

    private boolean isVideo(Uri uri) {
        // The kind follows the resolver's MIME type: for example, video/mp4 gives VIDEO and
        // image/png gives PHOTO.
        String type = getContentResolver().getType(uri);
        if (type != null) {
            return type.startsWith("video/");
        }
        // When the type is unknown, the item is VIDEO only if the options offered videos alone.
        // Otherwise it is PHOTO.
        return options.canSelectVideo() && !options.canSelectPhoto();
    }
}
