package com.britevio.eccalc.ichat.price;

import com.britevio.eccalc.ichat.chat.ChatWorld;
import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.ConfigBean;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import replacement.api.ApiServer;

/** Starts the API replacement on a free loopback port and points the app (AppConfig, config.xml's links) at it. */
final class WebServer {

    private WebServer() {
    }

    static ApiServer start() throws IOException {
        freeSpace();
        ApiServer server = new ApiServer().start(0);
        System.setProperty("ichat.server", server.baseUrl());
        ConfigBean bean = new ConfigBean();
        bean.setApiUrl(server.baseUrl());
        AppConfig.saveConfig(bean);
        MyApplication.getApp().setMessageHelper(AppConfig.getConfig());
        return server;
    }

    /**
     * A device with its shared storage mounted, the app's external files under it (as on a phone),
     * and room on it (Robolectric's storage reports none by default).
     */
    static void freeSpace() {
        android.content.Context context = MyApplication.getAppContext();
        java.io.File appFiles = context.getExternalFilesDir(null);
        java.io.File shared = appFiles.getParentFile().getParentFile().getParentFile();
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(shared.toPath());
        ShadowStatFs.registerStats(shared, 1 << 20, 1 << 19, 1 << 19);
        ShadowStatFs.registerStats(context.getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
    }

    /** Runs the main looper until the condition holds (replies come on other threads). */
    static void await(String what, BooleanSupplier condition) {
        ChatWorld.await(what, condition);
    }

    /** GET: the status and the body. */
    static Object[] get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new Object[]{status, out.toByteArray()};
        } finally {
            c.disconnect();
        }
    }
}
