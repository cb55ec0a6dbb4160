package com.britevio.eccalc.ichat.ui.account;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.chat.ChatWorld;
import com.britevio.eccalc.ichat.ui.main.MainServer;
import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.ConfigBean;
import com.britevio.eccalc.ichat.util.DeviceIdHasher;

import org.robolectric.shadows.ShadowNetworkCapabilities;


import java.io.IOException;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import replacement.api.ApiServer;

/** Starts the API replacement on a free loopback port and points the app at it; waits for replies. */
final class AccountServer {

    private AccountServer() {
    }

    /**
     * Forgets what the previous test left in this process's singletons (preferences and database
     * access made for another test's Application), as a fresh start of the app would.
     */
    static void resetProcess() {
        ChatWorld.resetProcess();
    }

    /** Starts the server and points the app at it, the way the app itself moves to another API address. */
    static ApiServer start() throws IOException {
        // The phone is on a network with internet access.
        ConnectivityManager connectivity = (ConnectivityManager) MyApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), caps);

        resetProcess();
        ApiServer server = new ApiServer().start(0);
        System.setProperty("ichat.server", server.baseUrl());
        ConfigBean bean = new ConfigBean();
        bean.setApiUrl(server.baseUrl());
        AppConfig.saveConfig(bean);
        MyApplication.getApp().setMessageHelper(AppConfig.getConfig());
        return server;
    }

    /** Runs the main looper until the condition holds (the app's HTTP replies come on other threads). */
    static void await(String what, BooleanSupplier condition) {
        ChatWorld.await(what, condition);
    }

    /** Registers an account straight on the server (SMS code, then register), as a set-up step. */
    static void registerAccount(ApiServer server, String phone, String password, String nickname) throws IOException {
        post(server, "/verify/code/send", "areaCode=86&isRegister=1&telephone=" + phone);
        String code = server.lastSmsCode("86", phone);
        JSONObject reply = post(server, "/user/register", "areaCode=86&telephone=" + phone + "&randcode=" + code
                + "&password=" + DeviceIdHasher.hash(password) + "&nickname=" + URLEncoder.encode(nickname, "UTF-8"));
        if (reply.getIntValue("resultCode") != 1) {
            throw new IllegalStateException(reply.toJSONString());
        }
    }

    /** Whether the server lets this phone and password in (a log-in as the app sends it). */
    static boolean canLogIn(ApiServer server, String phone, String password) throws IOException {
        JSONObject reply = post(server, "/user/login", "telephone=" + DeviceIdHasher.hash(phone)
                + "&password=" + DeviceIdHasher.hash(password) + "&serial=test");
        return reply.getIntValue("resultCode") == 1;
    }

    static JSONObject post(ApiServer server, String path, String form) throws IOException {
        return MainServer.post(server, path, form);
    }
}
