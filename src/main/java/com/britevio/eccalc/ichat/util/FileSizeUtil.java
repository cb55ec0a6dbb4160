/*
 * Measures disk usage and file counts and turns byte counts into short size labels. calculateSize
 * walks a tree depth-first, taking each regular file's length from getFileLength and summing the
 * children of each directory; countFiles walks the same way but adds one per regular file.
 * formatSize stands apart from both and only formats a number it is given. None of the methods
 * throw on a missing path; they answer 0 instead.
 */
package com.britevio.eccalc.ichat.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * 获取文件大小
 */
public class FileSizeUtil {

    /**
     * 获取文件指定文件的大小
     *
     * @param file file
     * @return file or folder size
     */
    public static long calculateSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return getFileLength(file);
        } else {
            File[] files = file.listFiles();
            // listFiles returns null when a path cannot be listed; that directory then contributes
            // 0 instead of stopping the walk.
            if (files == null) return 0;
            long size = 0;
            for (File childFile : files) {
                size += calculateSize(childFile);
            }
            return size;
        }
    }

    /**
     * 获取文件长度，单位为字节。
     *
     * @param file file
     * @return 文件长度。
     */
    private static final long getFileLength(File file) {
        // Length comes from the channel size of a freshly opened stream. A file that cannot be opened
        // counts as 0.
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            return inputStream.getChannel().size();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an exception was caught and printed, so a file that cannot be read
        // adds nothing to the totals.
        return 0;
    }

    /**
     * 将长度，单位为字节的数值格式化成文件大小表示形式。
     *
     * @param length 文件长度
     * @return 格式化后的文件大小，单位KB,MB,GB
     */
    public static String formatSize(long length) {
        // Zero and negative lengths get a fixed label. Otherwise the largest unit whose value
        // stays below 1024 is used, with two decimals: 1536 bytes takes the second branch, 1536 /
        // 1024 = 1.5, printed as 1.50K, while 512 bytes prints as 512.00B.
        if (length <= 0) {
            return "0.00K";
        }

        String fileSize = null;
        DecimalFormat df = new DecimalFormat("#.00");
        //<1K
        if (length < 1024) {
            fileSize = df.format((double) length) + "B";
        } else if (length < 1048576) {
            //<1M
            fileSize = df.format((double) length / 1024) + "K";
        } else if (length < 1073741824) {
            //<1G
            fileSize = df.format((double) length / 1048576) + "M";
        } else {
            fileSize = df.format((double) length / 1073741824) + "G";
        }
        return fileSize;
    }

    /**
     * 统计指定目录及其子目录下的所有文件总数。
     *
     * @param file 目录。
     * @return 文件总数。
     */
    public static  int countFiles(File file) {
        // Only directories are counted into; a regular file passed in directly gives 0.
        if (file == null || !file.exists() || !file.isDirectory()) {
            return 0;
        }

        File[] files = file.listFiles();
        if (files == null) return 0;

        int count = 0;
        for (File childFile : files) {
            // Only regular files add one, and a directory adds the count of its own subtree, so a
            // folder holding a.txt and sub/ with two files gives 3.
            if (childFile.isFile()) {
                count++;
            } else {
                count += countFiles(childFile);
            }
        }
        return count;
    }
}
