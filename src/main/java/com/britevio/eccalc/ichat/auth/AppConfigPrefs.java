/*
 * Keeps app-wide settings in the "table_appconfig" preferences file through one shared instance.
 * It holds integer flags for first run, the dial dialog and the battery manager, a push switch,
 * the stored version code and name, and a minimum app version. Each setter writes straight through
 * PrefsStore, and each getter returns a fixed default when the key was never written.
 */
package com.britevio.eccalc.ichat.auth;

import android.content.Context;

public class AppConfigPrefs extends PrefsStore {

    private static AppConfigPrefs instance;

    /**
     * Only the first caller's context opens the file, and contexts passed on later calls are
     * ignored. The second null check inside the lock stops two threads that both saw null from
     * each creating an instance.
     */
    public static final AppConfigPrefs getInstance(Context context){
        if( instance==null ){
            synchronized ( AppConfigPrefs.class ){
                if( instance==null ){
                    instance = new AppConfigPrefs(context);
                }
            }
        }
        return instance;
    }

    private AppConfigPrefs(Context context) {
        super(context, "table_appconfig");
    }

    private final String ISFIRST = "isfirst";
    private final String SHOW_DIALOG_DIAL = "show_dialog_dial";
    private final String OPEN_BATTERY_MANAGER = "open_battery_manager";
    private final String ISPUSH = "ispush";
    private final String VERSION_CODE = "version_code";
    private final String VERSION_NAME = "version_name";


    public int getIsFirst() {
        // Reads 0 until set, so a key never written and an explicit 0 look the same.
        return getInt(ISFIRST, 0);
    }

    public void setIsFirst(int isFirst) {
        putInt(ISFIRST, isFirst);
    }
    public int getShowDialogDial() {
        return getInt(SHOW_DIALOG_DIAL, 0);
    }

    public void setShowDialogDial(int showDialogDial) {
        putInt(SHOW_DIALOG_DIAL, showDialogDial);
    }

    public int getOpenBatteryManager() {
        return getInt(OPEN_BATTERY_MANAGER, 0);
    }

    public void setOpenBatteryManager(int openBatteryManager) {
        putInt(OPEN_BATTERY_MANAGER, openBatteryManager);
    }

    public void setIsPush(boolean isPush) {
        putBoolean(ISPUSH, isPush);
    }

    public boolean isPush() {
        // Defaults to true, so push counts as on until setIsPush(false) has been stored.
        return getBoolean(ISPUSH, true);
    }

    public String getVersionCode() {
        // Version code and name are kept as strings, with an empty string returned when nothing
        // was stored.
        return getString(VERSION_CODE, "");
    }

    public void setVersionCode(String versionCode) {
        putString(VERSION_CODE, versionCode);
    }

    public String getVersionName() {
        return getString(VERSION_NAME, "");
    }

    public void setVersionName(String versionName) {
        putString(VERSION_NAME, versionName);
    }

    public void setMinAppVersion(int minAppVersion) {
        putInt("minappversion", minAppVersion);
    }
}
