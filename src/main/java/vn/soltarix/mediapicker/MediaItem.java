/*
 * Wraps a picked Uri with its kind and turns it into a readable file path on demand. getFilePath
 * tries four sources in order: the Uri's own path for file Uris, the media store's data column
 * when that file can be read, an earlier cache copy, and finally a fresh copy of the content
 * stream in a cache file. The copy's path is stored in the item and is written to the Parcel, so
 * an item rebuilt from a Parcel reuses the copy while its file still exists.
 */
package vn.soltarix.mediapicker;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import vn.soltarix.mediapicker.observer.MediaFileUtils;

/**
 * One picked photo or video: its kind and the Uri the system picker gave.
 */
public class MediaItem implements Parcelable {

    /**
     * Kind codes. PHOTO and VIDEO are the values MediaPickerActivity assigns.
     */
    public static final int PHOTO = 1;
    public static final int VIDEO = 2;

    private final int type;
    private final Uri uri;
    // A local copy made when the Uri has no readable file path; kept so it is made once.
    private String copiedPath;

    public MediaItem(int type, Uri uri) {
        this.type = type;
        this.uri = uri;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: type, uri, then copiedPath.
     * Changing one order without the other corrupts unparceled items.
     */
    protected MediaItem(Parcel in) {
        type = in.readInt();
        uri = in.readParcelable(Uri.class.getClassLoader());
        copiedPath = in.readString();
    }

    public int getType() {
        return type;
    }

    public boolean isPhoto() {
        return type == PHOTO;
    }

    public boolean isVideo() {
        return type == VIDEO;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * A file path for the item: the file itself for a file Uri, the media store's path when it
     * has one, else a copy of the content in the app's cache. Null when the content can't be read.
     */
    public String getFilePath(Context context) {
        if (uri == null) {
            return null;
        }
        // A file Uri already names its file, so no query or copy is needed.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = queryDataColumn(context, uri);
        // The data column can be missing, or can name a file this app cannot read, so the path is
        // used only when canRead holds. Otherwise the content is copied.
        if (path != null && new File(path).canRead()) {
            return path;
        }
        // An earlier copy is reused only while its file still exists. If the cache was cleared, a
        // new copy is made.
        if (copiedPath != null && new File(copiedPath).exists()) {
            return copiedPath;
        }
        // Stores null when the copy fails, so the next call tries to copy again.
        copiedPath = copyToCache(context, uri);
        return copiedPath;
    }

    private static String queryDataColumn(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            // Only the first row is read. A null or empty cursor, or a result without the DATA
            // column, gives null.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // a provider without a data column
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // openInputStream can return null. In that case no cache file is created.
            if (in == null) {
                return null;
            }
            File file = MediaFileUtils.createTempCacheFile(context);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            // An unreadable stream or a refused permission gives null instead of a path.
            return null;
        } finally {
            // Errors while closing are swallowed so they do not replace the returned result.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the order read in the Parcel constructor.
        dest.writeInt(type);
        dest.writeParcelable(uri, flags);
        dest.writeString(copiedPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild items from a Parcel, as when the picker's result list crosses
     * activities.
     */
    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}
