package com.britevio.eccalc.ichat.config;

/**
 * Keys of the outside SDKs. They are not kept in the source: each comes from a setting (a system
 * property) and is empty when none is given, so the SDK concerned then refuses to work.
 */
public class SdkConfig {

    /** Licence of the live-streaming SDK: its address and key. */
    public static final String licenseUrl = System.getProperty("ichat.live.licenseUrl", "");
    public static final String licenseKey = System.getProperty("ichat.live.licenseKey", "");

    /** App id at WeChat's open platform. */
    public static final String wxAppId = System.getProperty("ichat.wx.appId", "");

    /** Default number of worker threads, also the starting size of small per-screen collections. */
    public static final int threadCount = 5;
}
