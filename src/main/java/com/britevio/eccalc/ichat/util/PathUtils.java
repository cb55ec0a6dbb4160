package com.britevio.eccalc.ichat.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Folders and files of the app's downloads.
 */
public class PathUtils {

    /**
     * The app's storage root (FileUtil's), without a trailing '/': a web bundle downloaded here is
     * unpacked beside its zip, where FileUtil.getUserStorageDir finds its pages.
     */
    public static String getStorageRoot(Context context) {
        return FileUtil.getStorageRoot(context);
    }

    /** Creates the folder with its parents; true when it exists afterwards. */
    public static boolean mkdirsForPath(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean fileExists(File file) {
        return file != null && file.exists();
    }

    /** Creates an empty file (and its folder); true when it exists afterwards. */
    public static boolean createFileIfAbsent(File file) {
        if (file.exists()) {
            return true;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            return file.createNewFile() || file.exists();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
