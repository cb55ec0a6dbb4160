// Stand-in for the doubango SIP/media engine (native, not served on Maven Central): the configuration keys.
package org.doubango.ngn.utils;

/**
 * Only keys are defined here, each equal to its own name; the doubango class also has DEFAULT_
 * values for its keys, which this stub lacks.
 */
public class NgnConfigurationEntry {
    public static final String GENERAL_SEND_DEVICE_INFO = "GENERAL_SEND_DEVICE_INFO";

    public static final String IDENTITY_DISPLAY_NAME = "IDENTITY_DISPLAY_NAME";
    public static final String IDENTITY_IMPI = "IDENTITY_IMPI";
    public static final String IDENTITY_IMPU = "IDENTITY_IMPU";
    public static final String IDENTITY_PASSWORD = "IDENTITY_PASSWORD";

    public static final String NETWORK_REALM = "NETWORK_REALM";
    public static final String NETWORK_IP_VERSION = "NETWORK_IP_VERSION";
    public static final String NETWORK_PCSCF_DISCOVERY = "NETWORK_PCSCF_DISCOVERY";
    public static final String NETWORK_PCSCF_HOST = "NETWORK_PCSCF_HOST";
    public static final String NETWORK_PCSCF_PORT = "NETWORK_PCSCF_PORT";
    public static final String NETWORK_TRANSPORT = "NETWORK_TRANSPORT";
    public static final String NETWORK_USE_SIGCOMP = "NETWORK_USE_SIGCOMP";
    public static final String NETWORK_USE_WIFI = "NETWORK_USE_WIFI";
    public static final String NETWORK_USE_3G = "NETWORK_USE_3G";
    public static final String NETWORK_REGISTRATION_TIMEOUT = "NETWORK_REGISTRATION_TIMEOUT";

    public static final String QOS_PREF_VIDEO_SIZE = "QOS_PREF_VIDEO_SIZE";

    public static final String MEDIA_CODECS = "MEDIA_CODECS";

    public static final String NATT_HACK_AOR = "NATT_HACK_AOR";
    public static final String NATT_USE_STUN = "NATT_USE_STUN";
    public static final String NATT_USE_ICE = "NATT_USE_ICE";
    public static final String NATT_STUN_DISCO = "NATT_STUN_DISCO";
    public static final String NATT_STUN_SERVER = "NATT_STUN_SERVER";
    public static final String NATT_STUN_PORT = "NATT_STUN_PORT";
}
