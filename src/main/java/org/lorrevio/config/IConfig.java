package org.lorrevio.config;

import java.io.File;

/**
 * Read access to a configuration file's values by key.
 */
public interface IConfig {

	boolean load(File file);

	String getStringValue(String key);

	String[] getStringArrayValue(String key);

	Long getLongValue(String key);

	Double getDoubleValue(String key);

	boolean getBooleanValue(String key);
}
