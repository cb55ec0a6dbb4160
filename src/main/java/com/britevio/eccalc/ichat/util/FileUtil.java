/*
 * Gathers file helpers for app storage: fresh media paths, deletion, bitmap caching, copying
 * shared content into the app root and making Uris that other apps can open. New media paths come
 * from createMediaFilePath or createUserMediaFilePath, chosen by whether MyApplication has a
 * logged-in user with an id. copyUriToAppDir chains getFileNameFromUri, isInsideDir, copyUriToFile
 * and copyStream. getFileUri asks MediaStore for a content Uri, inserting a row for images, video
 * and audio when none exists, and falls back to toFileUri. Most methods report failure as null or
 * false after printing the exception, rather than throwing.
 */
package com.britevio.eccalc.ichat.util;

import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 文件工具类。
 */
public class FileUtil {

    /**
     * 构建媒体文件路径
     *
     * @param fileType 媒体文件类型（1 图片，2 音频，3 视频）
     * @return 媒体文件的路径；目录创建失败时返回null。
     */
    private static String createMediaFilePath(int fileType) {
        // Only types 1, 2 and 3 set a directory. Any other value leaves it null, and the method
        // returns null before touching disk; a null directory field on MyApplication has the same
        // result.
        String mediaFilesDir = null;
        String suffix = null;
        switch (fileType) {
            case 1:
                mediaFilesDir = MyApplication.getApp().picturesDir;
                suffix = ".jpg";
                break;

            case 2:
                mediaFilesDir = MyApplication.getApp().voicesDir;
                suffix = ".mp3";
                break;

            case 3:
                mediaFilesDir = MyApplication.getApp().videosDir;
                suffix = ".mp4";
                break;
        }

        if (mediaFilesDir == null) {
            return null;
        }

        File dir = new File(mediaFilesDir);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }
        // The name is a random UUID with its four hyphens removed, giving 32 hex digits, followed
        // by the suffix. Only the directory is created, never the file itself.
        return mediaFilesDir + File.separator + UUID.randomUUID().toString().replaceAll("-", "") + suffix;
    }

    /**
     * 构建用户目录下的媒体文件路径
     *
     * @param fileType 媒体文件类型（2 音频，3 视频）
     * @param userId   用户ID
     * @return 媒体文件的路径；目录创建失败时返回null。
     */
    private static String createUserMediaFilePath(int fileType, String userId) {
        // Only audio (2) and video (3) are handled. They go to rootDir/<userId>/Music and
        // rootDir/<userId>/Movies, using the Environment directory names; type 1 and any other
        // value give null.
        String mediaFilesDir = null;
        String suffix = null;
        switch (fileType) {
            case 2:
                mediaFilesDir = MyApplication.getApp().rootDir + File.separator + userId + File.separator + Environment.DIRECTORY_MUSIC;
                suffix = ".mp3";
                break;

            case 3:
                mediaFilesDir = MyApplication.getApp().rootDir + File.separator + userId + File.separator + Environment.DIRECTORY_MOVIES;
                suffix = ".mp4";
                break;
        }

        if (mediaFilesDir == null) {
            return null;
        }

        File dir = new File(mediaFilesDir);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }
        return mediaFilesDir + File.separator + UUID.randomUUID().toString().replaceAll("-", "") + suffix;
    }

    /**
     * Returns <external files dir>/<userId>/<dirName>, creating the folders when absent, or null
     * when external storage is not mounted.
     */
    public static String getExternalDir(String dirName) {
        String path = null;
        String loginName = MyApplication.getApp().getUserId();
        // 判断SD卡是否已挂载
        String storageState = Environment.getExternalStorageState();
        if (storageState.toLowerCase().equals(Environment.MEDIA_MOUNTED)) {
            path = MyApplication.getAppContext().getExternalFilesDir(null) + File.separator + loginName + File.separator + dirName;
            File f = new File(path);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
        return path;
    }

    /**
     * 构建新的图片路径
     *
     * @return 如果创建目录失败，则返回null。
     */
    public static String newImagePath() {
        return createMediaFilePath(1);
    }

    /**
     * 构建新的音频路径
     *
     * @return 如果创建目录失败，则返回null。
     */
    public static String newAudioPath() {
        // A logged-in user with a non-empty id gets a per-user Music folder; otherwise the shared
        // voicesDir is used.
        User loginUser = MyApplication.getApp().getLoginUser();
        if (loginUser != null && !TextUtils.isEmpty(loginUser.getUserId())) {
            return createUserMediaFilePath(2, loginUser.getUserId());
        } else {
            return createMediaFilePath(2);
        }
    }

    public static String newAmrPath() {
        User loginUser = MyApplication.getApp().getLoginUser();
        String mp3 = "";
        if (loginUser != null && !TextUtils.isEmpty(loginUser.getUserId())) {
            mp3 = createUserMediaFilePath(2, loginUser.getUserId());
        } else {
            mp3 = createMediaFilePath(2);
        }

        if (!TextUtils.isEmpty(mp3)) {
            // Both builders end the name with .mp3, which is swapped for .amr here. A null path
            // from them is passed on as null.
            return mp3.replace(".mp3", ".amr");
        } else {
            return null;
        }
    }

    /**
     * 构建新的视频路径
     *
     * @return 如果创建目录失败，则返回null。
     */
    public static String newVideoPath() {
        User loginUser = MyApplication.getApp().getLoginUser();
        if (loginUser != null && !TextUtils.isEmpty(loginUser.getUserId())) {
            return createUserMediaFilePath(3, loginUser.getUserId());
        } else {
            return createMediaFilePath(3);
        }
    }

    /**
     * Only existing regular files are deleted; directories and missing paths are left alone
     * without error.
     */
    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            if (file.isFile()) {
                try {
                    file.delete();
                    LogUtils.logFxf("fxf--------" + filePath + "刪除成功");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Empties a folder but keeps the folder itself. Files are deleted directly, and each
     * subdirectory is emptied by recursion and then removed through deleteDir. A missing path or a
     * plain file returns at once.
     */
    public static void deleteDirContents(String fileFoler) {
        File file = new File(fileFoler);
        if (!file.exists()) {    //判断文件是否存在
            return;
        } else {
            if (!file.isDirectory()) {  //判断是否是文件夹
                return;
            }
            String[] tempList = file.list();   //文件夹下的所有文件或文件夹
            File temp = null;
            for (int i = 0; i < tempList.length; i++) {   //循环处理这些文件或文件夹
                System.out.println(fileFoler + tempList[i]);
                // The child path gets exactly one separator whether or not the caller's path
                // already ends in one.
                if (fileFoler.endsWith(File.separator)) {    //先判断dir最后的字符是不是分隔符，要不要补
                    temp = new File(fileFoler + tempList[i]);   //重新声明一个文件对象
                } else {
                    temp = new File(fileFoler + File.separator + tempList[i]);
                }
                if (temp.isFile()) {    //判断是否是文件
                    temp.delete();   //删除文件
                }
                // The recursion joins with a literal slash; deleteDir then walks the now-empty
                // folder again before removing it.
                if (temp.isDirectory()) {
                    deleteDirContents(fileFoler + "/" + tempList[i]);    //递归调用本函数，传入子文件夹作为dir
                    deleteDir(fileFoler + "/" + tempList[i]);    //删除子文件夹本身
                }
            }
        }
    }

    /**
     * File.delete removes only empty directories, so the contents are cleared first and the folder
     * itself is deleted afterwards. Exceptions are printed and swallowed.
     */
    public static void deleteDir(String folderPath) {
        try {
            deleteDirContents(folderPath);
            String filePath = folderPath;
            filePath = filePath.toString();
            File myFilePath = new File(filePath);
            myFilePath.delete(); //删除空文件夹
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param bitmap   要保存的图片内容
     * @param cachPath 缓存的文件夹
     * @param bitName  要保存的文件名称
     *                 Description:保存图片进行缓存
     */
    public static void saveBitmap(Bitmap bitmap, String cachPath, String bitName) {
        // Writes the bitmap as PNG to cachPath/bitName, replacing any existing file; the quality
        // value 100 has no effect on lossless PNG. The folder must already exist, because
        // FileOutputStream does not create parents, and errors are printed rather than returned.
        FileOutputStream fOut = null;
        File f = new File(cachPath, bitName);
        try {
            fOut = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * @param picPath  保存缓存的文件夹
     * @param picNmae  缓存的图片名称（不含扩展名）
     * @return 根据图片名称查找沙盒缓存
     */
    public static Bitmap loadBitmapByName(String picPath, String picNmae) {
        // Finds the first entry whose name, cut at its last dot, equals picNmae: avatar.png and
        // avatar.jpg both match avatar, and a.b.png matches a.b. When several match, listFiles
        // order decides. Returns null when the folder is missing, nothing matches or decoding
        // fails.
        File dir = new File(picPath);
        if (!dir.exists()) {
            return null;
        }

        File[] files = dir.listFiles();
        if (files != null) {
            List<File> fileList = Arrays.asList(files);
            for (File f : fileList) {
                int dotIndex = f.getName().lastIndexOf(".");
                String fileName = dotIndex < 0 ? f.getName() : f.getName().substring(0, dotIndex);
                if (picNmae.equals(fileName)) {
                    return BitmapFactory.decodeFile(f.getAbsolutePath());
                }
            }
        }

        return null;
    }


    /**
     * 拷贝文件到APP根目录
     *
     * @param context  应用程序的context对象。
     * @param fileUri  文件的Uri对象。
     * @return 文件的全路径
     */
    public static String copyUriToAppDir(Context context, Uri fileUri) {
        // The file keeps the name taken from the Uri path and lands directly in rootDir,
        // overwriting any file of that name. Null comes back when the name is empty, the target
        // resolves outside rootDir or the copy fails.
        String fileName = getFileNameFromUri(fileUri);
        if (!TextUtils.isEmpty(fileName)) {
            String appDir = MyApplication.getApp().rootDir;
            File destFile = new File(appDir + File.separator + fileName);
            // The name never contains a slash, but . or .. still resolve to rootDir itself or to
            // its parent, and the canonical check turns both away.
            if (!isInsideDir(destFile, appDir)) {
                return null;
            }
            if (!copyUriToFile(context, fileUri, destFile)) {
                return null;
            }
            return destFile.getAbsolutePath();
        } else {
            return null;
        }
    }

    private static boolean isInsideDir(File file, String dirPath) {
        try {
            // Both paths are canonicalised, so dot segments and symbolic links are resolved before
            // comparing. The separator is appended so that /data/app2/x does not pass as inside
            // /data/app, and the directory itself also fails because its canonical path lacks the
            // trailing separator.
            String dir = new File(dirPath).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = dir.endsWith(File.separator) ? dir : dir + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 从Uri中获取文件名
     *
     * @param fileUri  文件的Uri对象。
     * @return 文件名。
     */
    public static String getFileNameFromUri(Uri fileUri) {
        if (fileUri == null) {
            return null;
        }
        String fileName = null;
        String uriStr = fileUri.getPath();

        // Takes the text after the last slash of the Uri path. /document/report.pdf gives
        // report.pdf, a path ending in a slash gives an empty string, and a path without any slash
        // gives null.
        int index = uriStr.lastIndexOf('/');

        if (index != -1) {
            fileName = uriStr.substring(index + 1);
        }

        return fileName;
    }

    /**
     * 拷贝文件。
     *
     * @param context  应用程序的context对象。
     * @param fileUri  原始文件的文件的Uri对象。
     * @param destFile 目标文件
     * @return whether the content was copied
     */
    public static boolean copyUriToFile(Context context, Uri fileUri, File destFile) {
        try {
            // A null stream returns before destFile is opened, so no file is created. Any other
            // error is printed and answered with false.
            InputStream inputStream =  context.getContentResolver().openInputStream(fileUri);
            if (inputStream == null) {
                return false;
            }
            OutputStream outputStream;
            // If the target cannot be opened, the input stream is closed first and the exception
            // is then rethrown into the outer catch, which answers false.
            try {
                outputStream = new FileOutputStream(destFile);
            } catch (FileNotFoundException e) {
                inputStream.close();
                throw e;
            }

            // Copy the content to the destFile
            copyStream(inputStream, outputStream);
            // copyStream has already closed both streams through its buffered wrappers; these
            // calls close them again.
            inputStream.close();
            outputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies through 2 KB buffered wrappers until read reports end of stream, and returns the
     * number of bytes moved. The finally block closes both wrappers and with them the given
     * streams, so neither can be used after the call. Read and write errors propagate, while
     * errors from closing are ignored.
     */
    public static int copyStream(InputStream input, OutputStream output) throws Exception, IOException {
        final int BUFFER_SIZE = 1024 * 2;
        byte[] buffer = new byte[BUFFER_SIZE];

        BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);
        BufferedOutputStream out = new BufferedOutputStream(output, BUFFER_SIZE);
        int count = 0;
        int n = 0;

        try {
            while ((n = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                out.write(buffer, 0, n);
                count += n;
            }
            out.flush();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
            }
            try {
                in.close();
            } catch (IOException e) {
            }
        }

        return count;
    }




    public static Uri getFileUri(Context activity, final String fileType, File file) {
        if (activity == null) {
            Log.e("FileUtil", "getFileUri current activity is null.");
            return null;
        }

        if (file == null || !file.exists()) {
            Log.e("FileUtil", "getFileUri file is null or not exists.");
            return null;
        }

        Uri fileUri = null;

        // Android 7.0 及以上版本，构造 content 类型的 Uri。
        if (Build.VERSION.SDK_INT >= 24) {
            switch (fileType) {
                case "File":
                    fileUri =  queryFilesUri(activity, file);
                    break;
                case "IMAGE":
                    fileUri = queryImageUri(activity, file);
                    break;
                case "VIDEO":
                    fileUri = queryVideoUri(activity, file);
                    break;
                case "AUDIO":
                    fileUri = queryAudioUri(activity, file);
                    break;
                default:
                    break;
            }

        } else {
            fileUri = Uri.fromFile(file);
        }

        if (fileUri == null) {
            fileUri = toFileUri(file);
        }

        return fileUri;
    }

    /**
     * Looks up the row in the external Files collection whose DATA column equals the absolute
     * path, and builds its content Uri from the _ID. Unlike the image, video and audio lookups it
     * inserts nothing, so a file that is not indexed gives null.
     */
    private static Uri queryFilesUri(Context activity, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = activity.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                new String[] { MediaStore.MediaColumns._ID },
                MediaStore.MediaColumns.DATA + "=? ",
                new String[] { filePath }, null);

        Uri fileUri = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                fileUri = MediaStore.Files.getContentUri("external", id);
            }
            cursor.close();
        }

        return fileUri;
    }

    private static Uri queryImageUri(Context activity, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = activity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);

        Uri fileUri = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                fileUri = Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), "" + id);
            }
            cursor.close();
        }

        // 如果媒体数据库没有，则将文件插入媒体数据库。
        if (fileUri == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, filePath);
            fileUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        return fileUri;
    }

    /**
     * Same lookup-then-insert steps as queryImageUri, run against the video collection. The
     * projection uses the image _ID constant, which names the same _id column.
     */
    private static Uri queryVideoUri(Context activity, File videoFile) {
        String filePath = videoFile.getAbsolutePath();
        Cursor cursor = activity.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Video.Media.DATA+ "=? ",
                new String[] { filePath }, null);

        Uri fileUri = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                fileUri = Uri.withAppendedPath(Uri.parse("content://media/external/video/media"), "" + id);
            }
            cursor.close();
        }

        // 如果媒体数据库没有，则将文件插入媒体数据库。
        if (fileUri == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, filePath);
            fileUri = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }

        return fileUri;
    }

    private static Uri queryAudioUri(Context activity, File audioFile) {
        String filePath = audioFile.getAbsolutePath();
        Cursor cursor = activity.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID },
                MediaStore.Audio.Media.DATA+ "=? ",
                new String[] { filePath }, null);

        Uri fileUri = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                fileUri = Uri.withAppendedPath(Uri.parse("content://media/external/audio/media"), "" + id);
            }
            cursor.close();
        }

        // 如果媒体数据库没有，则将文件插入媒体数据库。
        if (fileUri == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, filePath);
            fileUri = activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }

        return fileUri;
    }

    private static Uri toFileUri(File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                Method method = StrictMode.class.getDeclaredMethod("disableDeathOnFileUriExposure");
                method.invoke(null);
            }
            catch(Exception e){
                Log.e("FileUtil", Log.getStackTraceString(e));
            }
        }
        return Uri.parse("file://" + file.getAbsolutePath());
    }

    /**
     * Prefers the EXTRA_STREAM extra. When that is absent on API 16 and above, the Uri of the
     * first ClipData item is used, and null is returned when neither is present.
     */
    public static Uri getIntentStreamUri(Intent intent) {

        Uri streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && streamUri == null)
        {
            if (intent.getClipData() != null) {
                ClipData.Item item = intent.getClipData().getItemAt(0);
                if (item != null) {
                    streamUri = item.getUri();
                }
            }
        }
        return streamUri;
    }

    /**
     * Returns the part after the last slash in lower case, so /sdcard/Docs/Report.PDF gives
     * report.pdf. A path without a slash is returned unchanged, case included.
     */
    public static String getFileNameOfMessage(ChatMessage chatMessage) {
        String tempFileName = chatMessage.getFilePath();
        if (tempFileName.contains("/")) {
            int index = tempFileName.lastIndexOf("/");
            if (index > -1) {
                tempFileName = tempFileName.substring(index + 1).toLowerCase();
            } else {
                tempFileName = InternationalizationHelper.getString("Unknown_file_name");
            }
        }
        return tempFileName;
    }

    /**
     * 将字节数组写入文件。
     *
     * @param data     要写入的字节数组。
     * @param filePath 文件路径。
     * @return 写入成功返回true，否则返回false。
     */
    public static boolean writeBytesToFile(byte[] data, String filePath) {
        // Creates or truncates the file and writes all bytes. The result is true only when write,
        // flush and close all succeed: a return inside finally replaces the pending true, so a
        // failing close yields false.
        FileOutputStream output = null;

        try {
            //创建文件
            output = new FileOutputStream(filePath);
            output.write(data);
            output.flush();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Blank or null text gives false; otherwise the path is made a directory as ensureDirectory
     * does.
     */
    public static boolean mkdirsForPath(String dir){
        return ensureDirectory(FileUtil.toFileOrNull(dir));
    }

    public static boolean ensureDirectory(File dir) {
        // True when dir already is a directory or mkdirs creates it along with any missing
        // parents. An existing regular file at that path gives false.
        return dir != null && (dir.exists() ? dir.isDirectory() : dir.mkdirs());
    }

    public static File toFileOrNull(String path) {
        return isBlankString(path) ? null : new File(path);
    }

    /**
     * Null, empty and whitespace-only strings all count as blank, for example three spaces or a
     * lone tab.
     */
    private static boolean isBlankString(String text) {
        if (text == null) {
            return true;
        }
        final int length = text.length();
        for (int i = 0; i < length; i++) {
            final char c = text.charAt(i);
            if (!Character.isWhitespace(c)) {
                return false;
            }
        }
        return true;
    }

    public static boolean fileExists(File fromFile) {
        boolean isExist = (fromFile != null && fromFile.exists());
        LogUtils.logFxf("fxf------------------------isExist="+isExist);
        return isExist;
    }

    /**
     * True when a regular file exists afterwards: an existing file gives true and an existing
     * directory false. Parent folders are created first, but a bare relative name such as a.txt
     * has no parent File and so gives false. createNewFile answers false if the file appears in
     * the meantime.
     */
    public static boolean createFileIfAbsent(File file){
        if(file == null) {
            LogUtils.logFxf("fxf--------------------1");
            return false;
        }
        if(file.exists()){
            LogUtils.logFxf("fxf--------------------2");
            return file.isFile();
        }
        if(!ensureDirectory(file.getParentFile())){
            LogUtils.logFxf("fxf--------------------3");
            return false;
        }
        try {
            LogUtils.logFxf("fxf--------------------4");
            return file.createNewFile();
        } catch (IOException e) {
            LogUtils.logFxf("fxf--------------------5-"+e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Picks external storage when it is mounted or not removable, and internal storage otherwise.
     * At API level Q and above the app-specific directories from Context are used. Below it, the
     * path is built by hand as <external root>/Android/data/<name>/files or <data
     * dir>/<name>/files, with the name taken from AppInfo.getCurrentProcessName().
     */
    public static String getStorageRoot(Context ctx) {
        String path;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                path = ctx.getExternalFilesDir(null).getPath();
            } else {
                path = Environment.getExternalStorageDirectory()
                        + File.separator + "Android" + File.separator + "data" + File.separator + AppInfo.getCurrentProcessName() + File.separator + "files";
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                path = ctx.getFilesDir().getPath();
            } else {
                path = Environment.getDataDirectory()
                        + File.separator + AppInfo.getCurrentProcessName() + File.separator + "files";
            }
        }
        return path;
    }

    public static String getUserStorageDir(Context ctx, String ntdsPath) {
        // Joins three parts with separators: the storage root, the path stored in LoginPrefs
        // (empty by default) and the given sub path.
        return getStorageRoot(ctx) + File.separator + LoginPrefs.getInstance(ctx).getNtdsPath("") + File.separator + ntdsPath;
    }
}
