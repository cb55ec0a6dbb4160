package com.britevio.eccalc.ichat.ui.main;

import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.chat.ChatWorld;
import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.auth.AppConfigPrefs;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.ConfigBean;
import com.britevio.eccalc.ichat.bean.LoginRegisterResult;
import com.britevio.eccalc.ichat.net.ObjectResponse;
import com.britevio.eccalc.ichat.session.LoginSession;
import com.britevio.eccalc.ichat.util.DeviceIdHasher;
import com.britevio.eccalc.ichat.xmpp.CoreService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import replacement.api.ApiServer;

/**
 * The API replacement on a free loopback port, the app pointed at it, and a logged-in start: an
 * account is registered, logged in at the server as the log-in screen sends it, and the reply goes
 * through the app's own LoginSession.handleLoginResult, which writes the state a start restores.
 */
public final class MainServer {

    private MainServer() {
    }

    public static ApiServer start() throws IOException {
        ApiServer server = new ApiServer().start(0);
        System.setProperty("ichat.server", server.baseUrl());
        ConfigBean bean = new ConfigBean();
        bean.setApiUrl(server.baseUrl());
        AppConfig.saveConfig(bean);
        MyApplication.getApp().setMessageHelper(AppConfig.getConfig());
        // A fresh device: nothing of an earlier session is kept (the prefs outlive a test's app).
        LoginPrefs.getInstance(MyApplication.getAppContext()).clear();
        // Not the first run: the agreement was accepted before.
        AppConfigPrefs.getInstance(MyApplication.getAppContext()).setIsFirst(1);
        return server;
    }

    /** Registers the account and logs it in; returns its user id. */
    public static String logIn(ApiServer server, String phone, String password, String nickname) throws IOException {
        post(server, "/verify/code/send", "areaCode=86&isRegister=1&telephone=" + phone);
        String code = server.lastSmsCode("86", phone);
        JSONObject registered = post(server, "/user/register", "areaCode=86&telephone=" + phone + "&randcode=" + code
                + "&password=" + DeviceIdHasher.hash(password) + "&nickname=" + URLEncoder.encode(nickname, "UTF-8"));
        if (registered.getIntValue("resultCode") != 1) {
            throw new IllegalStateException(registered.toJSONString());
        }
        JSONObject reply = post(server, "/user/login", "telephone=" + DeviceIdHasher.hash(phone) + "&areaCode=86"
                + "&password=" + DeviceIdHasher.hash(password) + "&xmppVersion=1&serial=test");
        ObjectResponse<LoginRegisterResult> response = new ObjectResponse<>();
        response.setResultCode(reply.getIntValue("resultCode"));
        response.setResultMsg(reply.getString("resultMsg"));
        response.setData(JSON.parseObject(reply.getString("data"), LoginRegisterResult.class));
        if (!LoginSession.handleLoginResult(MyApplication.getApp(), phone, DeviceIdHasher.hash(password), 86, response, null)) {
            throw new IllegalStateException("log-in refused: " + reply.toJSONString());
        }
        serveCoreService();
        return response.getData().getUserId();
    }

    /** What the system does for a bound service: CoreService is created and hands out its binder. */
    private static void serveCoreService() {
        CoreService core = Robolectric.buildService(CoreService.class, CoreService.getComponentIntent()).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                CoreService.getComponentIntent().getComponent(), core.onBind(CoreService.getComponentIntent()));
    }

    /** Runs the main looper until the condition holds (HTTP replies come on other threads). */
    public static void await(String what, BooleanSupplier condition) {
        ChatWorld.await(what, condition);
    }

    public static JSONObject post(ApiServer server, String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return JSON.parseObject(s.hasNext() ? s.next() : "{}");
        } finally {
            c.disconnect();
        }
    }
}
