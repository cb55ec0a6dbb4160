/*
 * Extracts a zip archive into a target directory, optionally with a password, through a lazily
 * created singleton. Entry names are decoded as GBK. Each entry whose resolved path falls outside
 * the target directory is skipped but still counted toward progress. The listener gets onStart,
 * one onProgress per entry and then onFinish. It gets none of these when either path is empty or
 * the archive is missing, and an invalid archive gives onFinish without onStart.
 */
package com.britevio.eccalc.ichat.module.download;

import com.britevio.eccalc.ichat.module.download.callback.ExtractListener;
import com.britevio.eccalc.ichat.util.CheckUtils;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * zip包解压类
 */
public class ZipExtractor {

    private volatile static ZipExtractor instance;

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to other
     * threads once it is assigned.
     */
    public static ZipExtractor getInstance() {
        if (instance == null) {
            synchronized (ZipExtractor.class) {
                if (instance == null) {
                    instance = new ZipExtractor();
                }
            }
        }
        return instance;
    }

    private ZipExtractor() {

    }

    /**
     * 解压指定zip包至指定目录
     *
     * @param zipFilePath 解压的文件路径
     * @param targetPath  解压至的目标路径
     * @param password    密码
     * @param listener    解压回调
     */
    public void extract(String zipFilePath, String targetPath, String password, ExtractListener listener) {
        if (CheckUtils.isEmpty(zipFilePath) || CheckUtils.isEmpty(targetPath)) {
            return;
        }
        File zipFile = new File(zipFilePath);
        if (!zipFile.exists()) {
            return;
        }
        try {
            ZipFile zipFileUtil = new ZipFile(zipFilePath);
            zipFileUtil.setFileNameCharset("GBK");
            if (!zipFileUtil.isValidZipFile()) {
                // Thrown so the catch below handles it like any library error: the stack trace is
                // printed and onFinish is still called.
                throw new ZipException("文件不合法!");
            }
            File targetDir = new File(targetPath);
            if (!targetDir.exists()) {
                targetDir.mkdir();
            }
            if (zipFileUtil.isEncrypted()) {
                zipFileUtil.setPassword(password.toCharArray());
            }
            if (listener != null)
                listener.onStart();
            int count = zipFileUtil.getFileHeaders().size();
            for (int i = 0; i < zipFileUtil.getFileHeaders().size(); i++) {
                FileHeader fileHeader = (FileHeader) zipFileUtil.getFileHeaders().get(i);
                if (isInsideDirectory(targetDir, fileHeader.getFileName())) {
                    zipFileUtil.extractFile(fileHeader, targetPath);
                }
                if (listener != null)
                    listener.onProgress(i + 1, count);
            }
        } catch (ZipException e) {
            e.printStackTrace();
        }
        if (listener != null)
            listener.onFinish();

    }

    private static boolean isInsideDirectory(File dir, String entryName) {
        try {
            String base = dir.getCanonicalPath();
            // Canonical paths resolve ".." segments and symbolic links, so an entry name such as
            // "../x" resolves outside base and is rejected.
            String entry = new File(dir, entryName).getCanonicalPath();
            // Adding the separator stops a sibling such as "/data/out2" from matching base
            // "/data/out" on a plain prefix test.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return entry.equals(base) || entry.startsWith(prefix);
        } catch (IOException e) {
            // A path that can't be resolved is treated as outside, so its entry is skipped.
            return false;
        }
    }
}
