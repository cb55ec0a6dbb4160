/*
 * Reads and writes typed key/value settings through the shared Constants.remoteService, and falls
 * back to the local PreferenceHelper store when the call throws a NullPointerException, such as
 * when that service field is not set. A RemoteException is only logged: setters then store nothing
 * anywhere, and getters return the caller's default. The Context argument is used only on the
 * local fallback path.
 */
package cn.jpush.android.command;

import android.content.Context;
import android.os.RemoteException;

import cn.jpush.android.Constants;
import cn.jpush.android.http.Logger;
import cn.jpush.android.http.PreferenceHelper;

public final class RemotePrefsHelper {
    public static void putInt(Context context, String key, int value) {
        try {
            // A put that fails with RemoteException is not retried locally, so PreferenceHelper
            // receives values only on the NullPointerException path.
            Constants.remoteService.putInt(key, value);
        } catch (RemoteException e) {
            Logger.warn();
        } catch (NullPointerException npe) {
            Logger.verbose();

            PreferenceHelper.putInt(context, key, value);
        }
    }

    public static void putLong(Context context, String key, long value) {
        try {
            Constants.remoteService.putLong(key, value);
        } catch (RemoteException e) {
            Logger.warn();
        } catch (NullPointerException npe) {
            Logger.verbose();

            PreferenceHelper.putLong(context, key, value);
        }
    }

    public static void putString(Context context, String key, String value) {
        try {
            Constants.remoteService.putString(key, value);
        } catch (RemoteException e) {
            Logger.warn();
        } catch (NullPointerException npe) {
            Logger.verbose();

            PreferenceHelper.putString(context, key, value);
        }
    }

    public static void putBoolean(Context context, String key, boolean value) {
        try {
            Constants.remoteService.putBoolean(key, value);
        } catch (RemoteException e) {
            Logger.warn();
        } catch (NullPointerException npe) {
            Logger.verbose();

            PreferenceHelper.putBoolean(context, key, value);
        }
    }

    public static int getInt(Context context, String key, int defaultValue) {
        try {
            // Three possible results: the remote value, PreferenceHelper's value after a
            // NullPointerException, or defaultValue when a RemoteException falls through to the
            // return below.
            return Constants.remoteService.getInt(key, defaultValue);
        } catch (RemoteException e) {
            Logger.warn();
        } catch (NullPointerException npe) {
            Logger.verbose();

            return PreferenceHelper.getInt(context, key, defaultValue);
        }

        // Reached only after a RemoteException; the local store is not consulted on this path.
        return defaultValue;
    }

    public static long getLong(Context context, String key, long defaultValue) {
        try {
            return Constants.remoteService.getLong(key, defaultValue);
        } catch (RemoteException e) {
            Logger.warn();
        } catch (NullPointerException npe) {
            Logger.verbose();

            return PreferenceHelper.getLong(context, key, defaultValue);
        }

        return defaultValue;
    }

    public static String getString(Context context, String key, String defaultValue) {
        try {
            // defaultValue may be null; it is passed unchanged to whichever store is asked.
            return Constants.remoteService.getString(key, defaultValue);
        } catch (RemoteException e) {
            Logger.warn();
        } catch (NullPointerException npe) {
            Logger.verbose();

            return PreferenceHelper.getString(context, key, defaultValue);
        }

        return defaultValue;
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        try {
            return Constants.remoteService.getBoolean(key, defaultValue);
        } catch (RemoteException e) {
            Logger.warn();
        } catch (NullPointerException npe) {
            Logger.verbose();

            return PreferenceHelper.getBoolean(context, key, defaultValue);
        }

        return defaultValue;
    }
}
