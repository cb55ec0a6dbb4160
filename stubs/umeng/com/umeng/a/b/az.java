// Stand-in for a class of the Umeng analytics SDK (not served on Maven Central) that the tree's
// com.umeng.a.e_2 calls by its shrunk name; the real name can't be told. It keeps the two strings
// e_2 hands it in the app's shared preferences.
package com.umeng.a.b;

import android.content.Context;
import android.content.SharedPreferences;

public class az {
    private static final String PREFS_NAME = "umeng_az";
    private static az instance;
    private final SharedPreferences prefs;

    private az(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized az a(Context context) {
        if (instance == null) {
            instance = new az(context);
        }
        return instance;
    }

    /** Saves both values. */
    public void a(String first, String second) {
        prefs.edit().putString("a0", first).putString("a1", second).apply();
    }

    /** Both saved values, or null when either is missing. */
    public String[] a() {
        String first = prefs.getString("a0", null);
        String second = prefs.getString("a1", null);
        if (first == null || second == null || first.isEmpty() || second.isEmpty()) {
            return null;
        }
        return new String[]{first, second};
    }
}
