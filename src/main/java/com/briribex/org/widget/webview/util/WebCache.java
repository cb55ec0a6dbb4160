package com.briribex.org.widget.webview.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.URLUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WebCache {

	private static String basePath;
	
	public static String getCacheDir(Context context){
		return "/data/data/"+context.getPackageName()+"/ecwebview/cache/";
	}
	
	public static String toLocalUrl(String url) {
		if(isAssetUrl(url)){
			return replaceAssetPrefix(url);
		}else{
			return url;
		}
	}
	
	public static boolean isAssetUrl(String url){
		return isLegacyAndroid() && url != null && URLUtil.isAssetUrl(url);
	}
	
	// Asset URLs are redirected to the local base path only on API 11 to 15.
	public static boolean isLegacyAndroid() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
	}
	
	public static String replaceAssetPrefix(String oldUrl){
		return oldUrl.replaceFirst("file:///android_asset/", getAssetPrefix());
	}
	
	public static String getAssetPrefix(){
		return "file://" + getBasePath();
	}
	
	public static String getBasePath(){
		return basePath;
	}
	
	public static void setBasePath(String path){
		basePath = path;
	}
	
	public static boolean startsWithPrefix(String url, String prefix) {
		return isLegacyAndroid() && url.startsWith(prefix);
	}
	
	public static String getPathAfterRemoving(String oldUrl, String regex){
		return parsePath(oldUrl.replaceFirst(regex, ""));
	}
	
	public static String getPathOf(String url){
		return parsePath(url);
	}
	
	public static String parsePath(String url){
        Uri uri = Uri.parse(url);
        return uri.getPath();
    }
	
	public static boolean copyAsset(Context context, String assetPath, String localPath){
		AssetManager assetManager = context.getAssets();
		InputStream inputStream = null;
        OutputStream outputStream = null;
        File localFile = new File(localPath);
        localFile.getParentFile().mkdirs();
        try {
            inputStream = assetManager.open(assetPath);
            outputStream = new FileOutputStream(localFile);
            byte[] buf = new byte[1024];
            int index;
            while ((index = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, index);
            }
            inputStream.close();
            outputStream.flush();
            outputStream.close();
            return true;
        } catch (Exception e) {
            // Any failure, such as a missing asset or an unwritable path, is printed and the
            // method returns false.
            e.printStackTrace();
        } finally {
            // Both streams are closed here however the try block ended, and streams still null
            // after an early failure are skipped by closeQuietly.
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
        return false;
	}
	
	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
}
