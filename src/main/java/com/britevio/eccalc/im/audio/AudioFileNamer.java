package com.britevio.eccalc.im.audio;

import android.content.Context;

import com.britevio.eccalc.ichat.MyApplication;

import java.io.File;
import java.util.Locale;

/**
 * Names new audio files (recordings and received speech) in the app's "audio" folder.
 */
public class AudioFileNamer {

    private static int counter;

    /** A path for a new, not yet existing audio file; its folder exists. */
    public static synchronized String createFilePath() {
        Context context = MyApplication.getAppContext();
        File dir = context.getExternalFilesDir("audio");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio");
        }
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        File file;
        do {
            counter = (counter + 1) % 1000;
            file = new File(dir, String.format(Locale.US, "%d_%03d.wav", System.currentTimeMillis(), counter));
        } while (file.exists());
        return file.getAbsolutePath();
    }
}
