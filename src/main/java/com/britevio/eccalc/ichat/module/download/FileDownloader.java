/*
 * Downloads a URL into the app's storage root under the URL's last path segment and reports the
 * outcome through a DownloadListener. download() builds the target path and skips the network when
 * a file already exists there. Otherwise it creates an empty file and subscribes to the
 * repository's download, and writeToFile() streams the response body into that file, reporting
 * progress and success and deleting the file on failure. For a network download the listener is
 * called on an RxJava io thread, not the main thread.
 */
package com.britevio.eccalc.ichat.module.download;

import android.content.Context;

import com.britevio.eccalc.ichat.http.ApiRepository;
import com.britevio.eccalc.ichat.module.download.callback.DownloadListener;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.LogUtils;
import com.britevio.eccalc.ichat.util.PathUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;

/**
 * 文件下载类
 */
public class FileDownloader {

    /**
     * download() fills these fields and writeToFile() reports the path of the file it is given,
     * so an instance holds the state of its latest call.
     */
    private Context context;
    private String downloadPath;
    private String cacheDir;
    private File downloadFile;

    public FileDownloader(Context context) {
        this.context = context;
    }

    /**
     * 开始下载
     *
     * @param url      下载地址
     * @param listener 下载回调
     */
    public void download(String url, final DownloadListener listener) {
        //获取缓存目录
        cacheDir = PathUtils.getStorageRoot(context);
        // Reset so that a URL without '/' or a failed mkdirs leaves it null, and the method then
        // returns below without calling the listener at all.
        downloadPath = null;
        //确保目录存在
        if (PathUtils.mkdirsForPath(cacheDir)) {
            //截取文件名称
            int index = url.lastIndexOf('/');
            if (index != -1) {
                // The substring keeps the leading slash, so a URL ending in "/files/pkg.zip" gives
                // fileName "/pkg.zip" and a path of cacheDir + "/pkg.zip".
                String fileName = url.substring(index);
                downloadPath = cacheDir + fileName;
            }
        }
        if (CheckUtils.isEmpty(downloadPath)) {
            return;
        }
        downloadFile = new File(downloadPath);
        // A local copy for the observer, so its callbacks act on this call's file even if a later
        // download() replaces the field.
        final File file = downloadFile;
        //文件不存在且创建空文件成功时才下载
        if (!PathUtils.fileExists(downloadFile) && PathUtils.createFileIfAbsent(downloadFile)) {
            // Both subscribeOn and observeOn use Schedulers.io(), so the Observer's methods and
            // the listener calls they make run off the main thread.
            ApiRepository.getInstance(context).downloadFile(url)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(new Observer<ResponseBody>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {

                        }

                        @Override
                        public void onNext(ResponseBody response) {
                            //下载成功，处理文件
                            writeToFile(response, file, listener);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A network error is logged, the empty file removed and the listener told.
                            file.delete();
                            LogUtils.log("dev---------------e1=" + e.toString());
                            listener.onFail("网络错误！");
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        } else {
            //文件已存在，那么文件已下载，直接返回文件路径
            listener.onSuccess(downloadPath);
        }
    }

    /**
     * 写出到文件
     *
     * @param response 下载返回的内容
     * @param file     写入的目标文件
     * @param listener 下载回调
     */
    private void writeToFile(ResponseBody response, File file, DownloadListener listener) {
        // onStart is reported before the null check, so a listener can see onStart followed
        // directly by onFail.
        listener.onStart();
        if (response == null) {
            file.delete();
            listener.onFail("资源错误！");
            return;
        }
        InputStream inputStream = response.byteStream();

        FileOutputStream fileOutputStream = null;
        try {
            // contentLength() is -1 or 0 when the size is unknown, and in that case no progress is
            // reported.
            long totalLength = response.contentLength();
            fileOutputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            long lengthSum = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, len);
                lengthSum += len;
                if (totalLength > 0) {
                    // The multiplication is done in long before dividing, so large files don't
                    // overflow; a 2048-byte body read in 1024-byte chunks reports 50 and then 100.
                    int progress = (int) ((lengthSum * 100) / totalLength);
                    listener.onProgress(progress);
                    // Success is reported from inside the loop once the written bytes reach the
                    // content length; without a known length it is reported after the loop.
                    if (progress == 100)
                        listener.onSuccess(file.getPath());
                }
            }
            if (totalLength <= 0) {
                listener.onSuccess(file.getPath());
            }
        } catch (FileNotFoundException e) {
            // The FileOutputStream constructor throws this when the target can't be opened;
            // deleting the file stops a later download() from taking it as already present.
            file.delete();
            listener.onFail("未找到文件！");
            LogUtils.log("dev---------------e3=" + e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            LogUtils.log("dev---------------e4=" + e.toString());
            // Deleting on a read or write error keeps a partial file from passing the exists check
            // in a later download().
            file.delete();
            listener.onFail("IO错误！");
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure while closing one still lets the
            // other close.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    LogUtils.log("dev---------------e5=" + e.toString());
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogUtils.log("dev---------------e6=" + e.toString());
                    e.printStackTrace();
                }
            }
        }
        LogUtils.log("dev---------------------write-finish");

    }

}
