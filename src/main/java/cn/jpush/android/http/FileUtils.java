/*
 * Packs a list of files into one zip archive, streaming each through one 4 KB buffer. Entries
 * carry only the file name, so a second file with the same name in another directory makes
 * putNextEntry throw a ZipException.
 */
package cn.jpush.android.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Zips the files (by their names, missing ones skipped) into target.
     */
    public static void pack(List<File> files, File target) throws IOException {
        // Creates or truncates target. The outer finally closes the archive even when an entry
        // fails, which also writes the zip's central directory.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target));
        try {
            byte[] buffer = new byte[4096];
            for (File file : files) {
                // Null entries, directories and files that do not exist are skipped and get no
                // entry.
                if (file == null || !file.isFile()) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        zip.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                zip.closeEntry();
            }
        } finally {
            zip.close();
        }
    }
}
