/*
 * Starts the system camera, gallery picker and crop screen for a picture. Each start method sends
 * its intent with startActivityForResult, so the outcome arrives in the activity's or fragment's
 * onActivityResult under the given request code. The Uri the camera or the crop writes to comes
 * from getCameraOutputUri, and getRealPath turns the Uri a pick returns into a file path.
 */
package com.britevio.eccalc.ichat.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * Taking a photo, picking one from the gallery and cropping it, through the system's camera,
 * gallery and crop screens. The result comes back to the caller's onActivityResult with the given
 * request code.
 */
public class ImagePickCropUtils {

    /** A new file in the app's pictures folder for the camera or the crop to write (type 1: a photo). */
    public static Uri getCameraOutputUri(Context context, int type) {
        // getExternalFilesDir is null when external storage is not available, so the fallback is a
        // "pictures" folder under the internal files dir.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "pictures");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Type 1 gives ".jpg" and any other value ".mp4"; the name carries the current time in
        // milliseconds, as in IMG_<millis>.jpg.
        String suffix = type == 1 ? ".jpg" : ".mp4";
        return Uri.fromFile(new File(dir, "IMG_" + System.currentTimeMillis() + suffix));
    }

    public static void startCamera(Activity activity, Uri output, int requestCode) {
        activity.startActivityForResult(cameraIntent(output), requestCode);
    }

    private static Intent cameraIntent(Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full picture to that Uri rather than returning a
        // thumbnail in the result intent; the flag grants the camera app write access to it.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    private static Intent pickIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Limits the pick to the media store's images; the result intent's data is the chosen
        // picture's content Uri.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    public static void pickImage(Activity activity, int requestCode) {
        activity.startActivityForResult(pickIntent(), requestCode);
    }

    public static void pickImageFromFragment(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(pickIntent(), requestCode);
    }

    private static Intent cropIntent(Uri source, Uri output, int aspectX, int aspectY, int outputX, int outputY) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        // With return-data false, the crop screen is asked to write to EXTRA_OUTPUT instead of
        // putting a bitmap in the result. For example, aspect 1:1 with output 300 by 300 requests
        // a square 300-pixel JPEG.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("outputFormat", "JPEG");
        // Read access is needed for the source and write access for the output Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    public static void startCropActivity(Activity activity, Uri source, Uri output, int requestCode,
                                         int aspectX, int aspectY, int outputX, int outputY) {
        activity.startActivityForResult(cropIntent(source, output, aspectX, aspectY, outputX, outputY), requestCode);
    }

    public static void startCropFromFragment(Activity activity, Fragment fragment, Uri source, Uri output, int requestCode,
                                             int aspectX, int aspectY, int outputX, int outputY) {
        // Started from the fragment, so the result goes to the fragment's onActivityResult.
        fragment.startActivityForResult(cropIntent(source, output, aspectX, aspectY, outputX, outputY), requestCode);
    }

    /** The file path of a picked picture. */
    public static String getRealPath(Context context, Uri uri) {
        // For a content Uri the media store gives no path for, this yields the path of a copy in
        // the cache folder.
        return ImageUtils.getPathFromUri(context, uri);
    }
}
