// Stand-in for the doubango SIP/media engine (native, not served on Maven Central): settings by key.
package org.doubango.ngn.services;

public interface INgnConfigurationService extends INgnBaseService {
    boolean putString(String entry, String value);

    boolean putInt(String entry, int value);

    boolean putBoolean(String entry, boolean value);

    String getString(String entry, String defaultValue);

    int getInt(String entry, int defaultValue);

    boolean getBoolean(String entry, boolean defaultValue);

    boolean commit();
}
