package org.lorrevio.config;

import java.io.File;

/**
 * Inert config: load reports success without reading the file, and every lookup gives null or
 * false.
 */
public class DefaultConfig implements IConfig {
	private static IConfig instance = new DefaultConfig();

	private DefaultConfig() {
	}

	public static IConfig getInstance() {
		return instance;
	}

	@Override
	public boolean load(File file) {
		return true;
	}

	@Override
	public String getStringValue(String key) {
		return null;
	}

	@Override
	public String[] getStringArrayValue(String key) {
		return null;
	}

	@Override
	public Long getLongValue(String key) {
		return null;
	}

	@Override
	public Double getDoubleValue(String key) {
		return null;
	}

	@Override
	public boolean getBooleanValue(String key) {
		return false;
	}
}
