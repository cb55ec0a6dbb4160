// Stand-in for Tencent LiteAV (native live-video SDK, not served on Maven Central):
// SDK-wide settings. setLicence keeps the licence URL and key it is given but never verifies
// them: there is no licence server, so the licence stays unverified and no licensed feature is
// granted.
package com.tencent.rtmp;

import android.content.Context;

public class TXLiveBase {
    private static final TXLiveBase INSTANCE = new TXLiveBase();

    private String licenceUrl;
    private String licenceKey;

    private TXLiveBase() {
    }

    public static TXLiveBase getInstance() {
        return INSTANCE;
    }

    public synchronized void setLicence(Context context, String url, String key) {
        licenceUrl = url;
        licenceKey = key;
    }

    /** Always "": no licence has been verified. */
    public synchronized String getLicenceInfo(Context context) {
        return "";
    }

    /** Always false: the licence is never verified here. */
    public synchronized boolean isLicenceVerified() {
        return false;
    }

    public static String getSDKVersionStr() {
        return "0.0.0-standin";
    }
}
