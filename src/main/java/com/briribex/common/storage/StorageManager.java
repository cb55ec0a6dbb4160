package com.briribex.common.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.briribex.activity.application.ApplicationBase;

import java.io.File;

/**
 * Places the app's files: each StorageType has its folder under one root, the app's external files
 * directory when storage is mounted, else its internal files directory. A file name that is
 * already an absolute path is used as it is.
 */
public class StorageManager {

    /**
     * Below this many free bytes nothing more is written.
     */
    private static final long MIN_FREE_BYTES = 1024 * 1024;

    private static StorageManager instance;

    public static synchronized StorageManager getInstance() {
        if (instance == null) {
            instance = new StorageManager();
        }
        return instance;
    }

    private StorageManager() {
    }

    private Context getContext() {
        ApplicationBase app = ApplicationBase.getInstance();
        return app == null ? null : app.getApplicationContext();
    }

    private File getRoot() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        File root = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            root = context.getExternalFilesDir(null);
        }
        if (root == null) {
            root = context.getFilesDir();
        }
        return root;
    }

    public boolean isAvailable() {
        File root = getRoot();
        if (root == null) {
            return false;
        }
        if (!root.exists()) {
            root.mkdirs();
        }
        return root.isDirectory() && root.canWrite();
    }

    private String resolve(File root, String filename, StorageUtil.StorageType type) {
        if (filename.startsWith(File.separator)) {
            return filename;
        }
        return new File(new File(root, type.directory), filename).getAbsolutePath();
    }

    /**
     * A path to write filename of this type. Status 1 tells that less than the type's maxSize is
     * left.
     *
     * @throws StorageFullException when storage is missing or almost full
     * @throws IllegalArgumentException for an empty file name or a null type
     */
    public StoragePath getStoragePath(String filename, StorageUtil.StorageType type)
            throws StorageFullException {
        if (filename == null || filename.length() == 0 || type == null) {
            throw new IllegalArgumentException("filename and type are required");
        }
        if (!isAvailable()) {
            throw new StorageFullException();
        }
        File root = getRoot();
        long free = getFreeBytes(root);
        if (free < MIN_FREE_BYTES) {
            throw new StorageFullException();
        }
        StoragePath path = new StoragePath();
        path.setPath(resolve(root, filename, type));
        path.setStatus(free < type.maxSize ? 1 : 0);
        return path;
    }

    /**
     * The path of an existing file of this type, or null when there is none.
     */
    public String getAvailablePath(String fileName, StorageUtil.StorageType type) {
        if (fileName == null || fileName.length() == 0 || type == null) {
            return null;
        }
        File root = getRoot();
        if (root == null) {
            return null;
        }
        String path = resolve(root, fileName, type);
        return new File(path).exists() ? path : null;
    }

    private static long getFreeBytes(File dir) {
        try {
            StatFs stat = new StatFs(dir.getAbsolutePath());
            return stat.getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return dir.getUsableSpace();
        }
    }
}
