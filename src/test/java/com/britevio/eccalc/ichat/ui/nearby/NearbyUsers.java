package com.britevio.eccalc.ichat.ui.nearby;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.chat.ChatWorld;
import com.britevio.eccalc.ichat.ui.main.MainServer;
import com.britevio.eccalc.ichat.util.DeviceIdHasher;


import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URLEncoder;

import replacement.api.ApiServer;

/** Another user of the API replacement (their own phone, outside this app), and this phone's place. */
public final class NearbyUsers {

    private NearbyUsers() {
    }

    /**
     * Forgets the database access the previous test of this process made (the DAO singletons and
     * ORMLite's helper), as a fresh start of the app would (as ui.account's AccountServer does).
     */
    public static void freshProcess() {
        ChatWorld.resetProcess();
    }

    /** Registers and logs in another account at the server; returns its access token. */
    public static String otherUser(ApiServer server, String phone, String nickname) throws IOException {
        MainServer.post(server, "/verify/code/send", "areaCode=86&isRegister=1&telephone=" + phone);
        String code = server.lastSmsCode("86", phone);
        MainServer.post(server, "/user/register", "areaCode=86&telephone=" + phone + "&randcode=" + code
                + "&password=" + DeviceIdHasher.hash("secret9") + "&nickname=" + URLEncoder.encode(nickname, "UTF-8"));
        JSONObject reply = MainServer.post(server, "/user/login", "telephone=" + DeviceIdHasher.hash(phone)
                + "&areaCode=86&password=" + DeviceIdHasher.hash("secret9") + "&serial=other");
        return reply.getJSONObject("data").getString("access_token");
    }

    /** The phone's location service knows this place (GPS on, location permission granted). */
    public static void placePhoneAt(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }
}
