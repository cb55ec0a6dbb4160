// Stand-in for Firebase (Google Maven only, not on Maven Central): the instance id. The token is
// made on this device on first use and kept in shared preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final String PREFS_NAME = "firebase_iid";
    private static FirebaseInstanceId instance;
    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(FirebaseApp.getInstance());
        }
        return instance;
    }

    public synchronized String getId() {
        return read("id", 11);
    }

    /**
     * Always returns the id, a colon and a locally made random string at once; Firebase's
     * getToken() may return null until its servers have issued a token.
     */
    public synchronized String getToken() {
        return getId() + ":" + read("token", 140);
    }

    public synchronized void deleteInstanceId() {
        prefs().edit().clear().apply();
    }

    private SharedPreferences prefs() {
        return app.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String read(String key, int length) {
        SharedPreferences prefs = prefs();
        String value = prefs.getString(key, null);
        if (value == null) {
            final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
            SecureRandom random = new SecureRandom();
            StringBuilder sb = new StringBuilder(length);
            for (int i = 0; i < length; i++) {
                sb.append(chars.charAt(random.nextInt(chars.length())));
            }
            value = sb.toString();
            prefs.edit().putString(key, value).apply();
        }
        return value;
    }
}
