package com.britevio.eccalc.selectphoto;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes a photo with the system camera: createCaptureIntent makes the file the camera writes
 * to and the Intent that asks for it; afterwards getPhotoPath names that file and
 * notifyCaptured lets the gallery know about it.
 */
public class CameraCaptureHelper {

    static final String FILE_PROVIDER = "com.britevio.eccalc.ichat.fileProvider";

    private final Context context;
    private String photoPath;

    public CameraCaptureHelper(Context context) {
        this.context = context;
    }

    public Intent createCaptureIntent() throws IOException {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            throw new IOException("no camera app");
        }
        File file = createImageFile(context);
        photoPath = file.getAbsolutePath();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriFor(context, file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /** Path of the photo file, or null before createCaptureIntent. */
    public String getPhotoPath() {
        return photoPath;
    }

    /** Tells the media scanner about the new photo. */
    public void notifyCaptured() {
        if (photoPath == null) {
            return;
        }
        Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scan.setData(Uri.fromFile(new File(photoPath)));
        context.sendBroadcast(scan);
    }

    static File createImageFile(Context context) throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "pictures");
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
        return File.createTempFile(name, ".jpg", dir);
    }

    /** A content Uri through the app's FileProvider, or a file Uri where none covers the file. */
    static Uri uriFor(Context context, File file) {
        try {
            return FileProvider.getUriForFile(context, FILE_PROVIDER, file);
        } catch (IllegalArgumentException e) {
            return Uri.fromFile(file);
        }
    }
}
