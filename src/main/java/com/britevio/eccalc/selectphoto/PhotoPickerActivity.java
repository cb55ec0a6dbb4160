/*
 * onCreate launches one pick request and remembers the camera file's path, which survives
 * re-creation through the saved state. onActivityResult gathers the returned Uris, treats a result
 * with no Uri but a filled camera file as a photo taken, turns each Uri into a path and trims the
 * list to the maximum. Every outcome finishes the activity with a result, and a camera file left
 * empty is deleted.
 */
package com.britevio.eccalc.selectphoto;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Screen behind PhotoPickerIntent: hands the pick to the system's ACTION_GET_CONTENT picker
 * (pictures only, several when MULTI and more than one may be chosen), offering the camera
 * beside it when asked. The picked pictures are copied into the app's cache so callers get file
 * paths; the result lists the paths selected before, then the new ones, up to the maximum, as
 * "select_result".
 */
public class PhotoPickerActivity extends Activity {

    /**
     * A select mode of 1, the default, allows choosing several; the EXTRA_FROM value is sent back
     * under "from_type".
     */
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_MAX_COUNT = "max_select_count";
    public static final String EXTRA_SELECTED = "default_list";
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_RESULT = "select_result";

    private static final int REQUEST_PICK = 1;
    /**
     * Without the saved path, a photo taken after the activity was re-created would not be
     * recognised, since onCreate does not rebuild it.
     */
    private static final String STATE_CAMERA = "camera_path";
    private String cameraPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After re-creation the earlier picker is still pending, so nothing is launched again.
        if (savedInstanceState != null) {
            cameraPath = savedInstanceState.getString(STATE_CAMERA);
            return;
        }
        // Several may be chosen only in mode 1 with room for at least two more: a maximum of 9
        // with 8 already selected leaves one, so a single pick.
        boolean multi = getIntent().getIntExtra(EXTRA_SELECT_MODE, 1) == 1 && maxCount() - selected().size() > 1;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi);
        Intent start = pick;
        if (getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, false)) {
            // If no camera app exists or the file cannot be made, the plain picker is used and no
            // camera path is kept.
            try {
                CameraCaptureHelper camera = new CameraCaptureHelper(this);
                Intent capture = camera.createCaptureIntent();
                cameraPath = camera.getPhotoPath();
                start = Intent.createChooser(pick, null);
                start.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
            } catch (IOException e) {
                cameraPath = null;
            }
        }
        try {
            startActivityForResult(start, REQUEST_PICK);
        } catch (android.content.ActivityNotFoundException e) {
            // No app can take the request, so the screen ends as cancelled.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CAMERA, cameraPath);
    }

    private int maxCount() {
        // At least 1 and 9 by default; zero or a negative extra becomes 1.
        return Math.max(1, getIntent().getIntExtra(EXTRA_MAX_COUNT, 9));
    }

    private ArrayList<String> selected() {
        ArrayList<String> list = getIntent().getStringArrayListExtra(EXTRA_SELECTED);
        return list == null ? new ArrayList<>() : list;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }
        // On cancel, the empty file created for the camera is removed.
        if (resultCode != RESULT_OK) {
            deleteEmptyCameraFile();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ArrayList<String> paths = new ArrayList<>(selected());
        ArrayList<Uri> uris = new ArrayList<>();
        if (data != null) {
            // Several picks arrive as ClipData, one pick as the data Uri; items without a Uri are
            // skipped.
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    if (clip.getItemAt(i).getUri() != null) {
                        uris.add(clip.getItemAt(i).getUri());
                    }
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        // Camera apps write to the file they were given and may return no Uri, so no Uri plus a
        // non-empty camera file means a photo was taken; it is scanned so the gallery lists it.
        if (uris.isEmpty() && cameraPath != null && new File(cameraPath).length() > 0) {
            paths.add(cameraPath);
            MediaScannerConnection.scanFile(this, new String[]{cameraPath}, null, null);
        } else {
            deleteEmptyCameraFile();
        }
        for (Uri uri : uris) {
            // Copying stops once the list is full, so no cache copies are made beyond the limit.
            if (paths.size() >= maxCount()) {
                break;
            }
            String path = toPath(uri);
            if (path != null) {
                paths.add(path);
            }
        }
        // Also trims when the earlier selection or the camera photo already passes the maximum: 10
        // preset paths with a maximum of 9 drop the last one.
        while (paths.size() > maxCount()) {
            paths.remove(paths.size() - 1);
        }
        Intent result = new Intent();
        result.putStringArrayListExtra(EXTRA_RESULT, paths);
        if (getIntent().hasExtra(EXTRA_FROM)) {
            result.putExtra("from_type", getIntent().getStringExtra(EXTRA_FROM));
        }
        setResult(RESULT_OK, result);
        finish();
    }

    private void deleteEmptyCameraFile() {
        if (cameraPath != null) {
            File f = new File(cameraPath);
            // Only an empty file is removed; one the camera filled stays even when a gallery pick
            // was returned.
            if (f.length() == 0) {
                f.delete();
            }
        }
    }

    /** A readable file path for the Uri: the file itself, or a copy in the cache. */
    private String toPath(Uri uri) {
        // File Uris are used as they are, without a copy.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            return uri.getPath();
        }
        ContentResolver resolver = getContentResolver();
        String name = null;
        // A failed or empty name lookup falls back to "image." plus the extension for the Uri's
        // MIME type, so image/png gives image.png, and jpg when the type is unknown.
        try (Cursor c = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                name = c.getString(0);
            }
        } catch (RuntimeException e) {
            name = null;
        }
        if (name == null) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
            name = "image." + (ext == null ? "jpg" : ext);
        }
        File dir = new File(getCacheDir(), "picked");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        // The time prefix keeps repeated picks of one name apart, and replacing '/' keeps the name
        // from reaching into a subfolder.
        File out = new File(dir, System.currentTimeMillis() + "_" + name.replace('/', '_'));
        try (InputStream in = resolver.openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
            if (in == null) {
                return null;
            }
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
            return out.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            // Any failure yields null, and onActivityResult then leaves that Uri out.
            return null;
        }
    }
}
