/*
 * Downloads the file named by the "url" extra into a new .apk file and reports progress to the
 * ResultReceiver in the "receiver" extra, always with result code 812340. IntentService runs
 * onHandleIntent on a worker thread, one intent at a time. While reading, it sends a percentage
 * for each chunk when the size is known. At the end it always sends progress 100 together with the
 * file path, even after a failure.
 */
package com.britevio.eccalc.ichat.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import com.britevio.eccalc.ichat.MyApplication;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService {

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String setUrl = intent.getStringExtra("url");
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        // The current time in milliseconds gives each download its own name, for example
        // csDebug1700000000000.apk.
        String videoname = "csDebug" + System.currentTimeMillis() + ".apk";
        String apkPath = MyApplication.getApp().rootDir + File.separator + File.separator + Environment.DIRECTORY_DOWNLOADS + "/" + videoname;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(setUrl);
            int count;
            long total = 0;
            URLConnection connection = url.openConnection();
            // Up to 3 s to connect and 10 s per read. A timeout surfaces as an IOException and
            // lands in the catch below.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(3000);
            connection.connect();
            // This is -1 when the server sends no length, and then no progress messages are sent
            // until the final 100.
            int lenghtOfFile = connection.getContentLength();
            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(apkPath);
            byte data[] = new byte[1024];
            while ((count = input.read(data)) != -1) {
                total += count;
                if (lenghtOfFile > 0) {
                    Bundle bundle = new Bundle();
                    // The total is a long, so total*100 cannot overflow. For example, 2,048 of
                    // 10,240 bytes gives 20.
                    bundle.putInt("progress", (int) (total * 100 / lenghtOfFile));
                    receiver.send(812340, bundle);
                }
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
            // The partial file is dropped; progress 100 below still closes the screens'
            // non-cancelable progress dialog, and installApk finds no file to install.
            closeQuietly(output);
            output = null;
            new File(apkPath).delete();
        } finally {
            closeQuietly(output);
            closeQuietly(input);
        }
        // Reached after success and after an IOException alike, so the receiver always gets a
        // final message carrying the path.
        Bundle bundle = new Bundle();
        bundle.putInt("progress", 100);
        bundle.putString("filepath", apkPath);
        receiver.send(812340, bundle);

    }

    /**
     * Skips null and prints close failures instead of throwing, so the finally block can close
     * both streams.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
