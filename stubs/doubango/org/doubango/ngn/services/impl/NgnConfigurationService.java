// Stand-in for the doubango SIP/media engine (native, not served on Maven Central):
// settings kept in memory and written to the "ngn_config" shared preferences on commit().
package org.doubango.ngn.services.impl;

import android.content.Context;
import android.content.SharedPreferences;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.services.INgnConfigurationService;

import java.util.HashMap;
import java.util.Map;

public class NgnConfigurationService extends NgnBaseService implements INgnConfigurationService {
    private static final String PREFS_NAME = "ngn_config";
    private final Map<String, Object> pending = new HashMap<>();

    private SharedPreferences prefs() {
        Context context = NgnApplication.getContext();
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    @Override
    public synchronized boolean putString(String entry, String value) {
        pending.put(entry, value);
        return true;
    }

    @Override
    public synchronized boolean putInt(String entry, int value) {
        pending.put(entry, value);
        return true;
    }

    @Override
    public synchronized boolean putBoolean(String entry, boolean value) {
        pending.put(entry, value);
        return true;
    }

    /**
     * Values put but not yet committed are returned here, because pending is checked before the
     * shared preferences. Doubango's getters read only the shared preferences, so uncommitted puts
     * are not seen there.
     */
    private synchronized Object lookup(String entry) {
        if (pending.containsKey(entry)) {
            return pending.get(entry);
        }
        SharedPreferences prefs = prefs();
        return prefs == null ? null : prefs.getAll().get(entry);
    }

    @Override
    public String getString(String entry, String defaultValue) {
        Object value = lookup(entry);
        return value == null ? defaultValue : value.toString();
    }

    @Override
    public int getInt(String entry, int defaultValue) {
        Object value = lookup(entry);
        if (value instanceof Integer) {
            return (Integer) value;
        }
        try {
            return value == null ? defaultValue : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public boolean getBoolean(String entry, boolean defaultValue) {
        Object value = lookup(entry);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    @Override
    public synchronized boolean commit() {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return false;
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Object> e : pending.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Integer) {
                editor.putInt(e.getKey(), (Integer) v);
            } else if (v instanceof Boolean) {
                editor.putBoolean(e.getKey(), (Boolean) v);
            } else {
                editor.putString(e.getKey(), v == null ? null : v.toString());
            }
        }
        boolean ok = editor.commit();
        if (ok) {
            pending.clear();
        }
        return ok;
    }
}
