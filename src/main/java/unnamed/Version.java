/*
 * Holds process-wide version data in static fields: channel stays null until setChannel, version
 * has a default that setVersion can replace, and getFullVersion joins the current version and the
 * fixed build time with a dot.
 */
package unnamed;

public final class Version {
    private static String channel, version = "3.21", buildTime = "201906241200";

    public static String getChannel() {
        return channel;
    }

    public static void setChannel(String c) {
        channel = c;
    }

    public static void setVersion(String v) {
        version = v;
    }

    public static String getVersion() {
        return version;
    }

    public static String getFullVersion() {
        return version + '.' + buildTime;
    }
}
