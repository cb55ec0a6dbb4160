package com.briribex.common;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Clears what the app keeps on disk for the web pages and downloads.
 */
public class CacheUtil {

    /**
     * Empties the app's internal and external cache directories (web cache, image cache,
     * compressed photos).
     */
    public static void clearCache(Context context) {
        deleteContents(context.getCacheDir(), null);
        deleteContents(context.getExternalCacheDir(), null);
    }

    /**
     * Empties the caches and also the app's own files (internal files and external files
     * directories), keeping the top-level entries named in keep.
     */
    public static void clearCache(Context context, String... keep) {
        clearCache(context);
        Set<String> kept = new HashSet<String>(Arrays.asList(keep == null ? new String[0] : keep));
        deleteContents(context.getFilesDir(), kept);
        deleteContents(context.getExternalFilesDir(null), kept);
    }

    private static void deleteContents(File dir, Set<String> kept) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (kept != null && kept.contains(file.getName())) {
                continue;
            }
            delete(file);
        }
    }

    private static void delete(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    delete(child);
                }
            }
        }
        file.delete();
    }
}
