/*
 * Handles DownloadManager broadcasts for the app's update APK. A finished download is either
 * posted as a DownloadCompleteEvent on EventBus or, otherwise, checked and handed to the system
 * installer. A notification click either posts an event or opens the system downloads list.
 * MyApplication.isDebugBuild selects the event path and is cleared after use, so setting it
 * diverts only the next broadcast. hasSameSigner blocks installation unless the package name and
 * signatures match the running app.
 */
package com.britevio.eccalc.ichat.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.britevio.eccalc.ichat.MyApplication;

import java.io.File;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

/**
 * 接收下载完成广播
 */
public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // -1 is the fallback when the broadcast carries no download id.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (MyApplication.isDebugBuild) {
                EventBus.getDefault().post(new DownloadCompleteEvent(downloadId));
                // Clearing the flag makes the event path one-shot, so the next completion goes to
                // the installer.
                MyApplication.isDebugBuild = false;
            } else {
                openDownloadedApk(context, downloadId);

            }

        } else if (intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
            if (MyApplication.isDebugBuild) {
                // -123 is posted in place of an id so that subscribers can tell a click from a
                // finished download.
                EventBus.getDefault().post(new DownloadCompleteEvent(-123));
                MyApplication.isDebugBuild = false;
            } else {
                Intent downloadsIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                // A receiver context has no activity task, so NEW_TASK is needed to start an
                // activity from here.
                downloadsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(downloadsIntent);
            }
        }
    }

    /**
     * Starts an intent to open the downloaded APK file.
     */
    private static void openDownloadedApk(Context context, long downloadId) {
        DownloadManager manager =
                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // A null result means the download failed or is unknown, and that case is handled by the
        // error log below.
        Uri downloadUri = manager.getUriForDownloadedFile(downloadId);
        if (downloadUri != null) {
            Log.d("DownloadManager", downloadUri.toString());
            // The check and the install use the fixed ichat.apk in public Downloads; downloadUri
            // itself is used only before Android N.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ichat.apk");
            if (!hasSameSigner(context, file)) {
                Log.e("DownloadManager", "apk package or signature mismatch");
                return;
            }
            Intent promptInstall = new Intent(Intent.ACTION_VIEW);
            promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From Android N on, file URIs cannot be shared with other apps, so the file is
            // exposed through the app's FileProvider with a read grant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri apkUri = FileProvider.getUriForFile(context, "com.britevio.eccalc.ichat.fileProvider", file);
                promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                promptInstall.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                promptInstall.setDataAndType(downloadUri, "application/vnd.android.package-archive");
            }
            context.startActivity(promptInstall);
        } else {
            Log.e("DownloadManager", "download error");
        }
    }

    /**
     * Checks that the archive is this app's package, signed with the same certificates.
     */
    private static boolean hasSameSigner(Context context, File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            // Reads the archive's package name and signatures without installing it, and returns
            // null for a missing or invalid file.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the arrays element by element, so both the certificates and
            // their order must match.
            return own.signatures != null && Arrays.equals(archive.signatures, own.signatures);
        } catch (Exception e) {
            // Any failure counts as a mismatch, so installation is skipped.
            Log.e("DownloadManager", "apk check failed", e);
            return false;
        }
    }

}
