package com.sellaren.ulocksdk.device;

import unnamed.LockManager;
import unnamed.Logger;

public abstract class ActivatedDevice {

	private final static String TAG = "a";

	/**
	 * Package-private so subclasses in this package, such as ActivatedLock, can read it.
	 */
	Object core;
	private String deviceName;
	private String code;
	private String displayName;

	/**
	 * To create a new ActivatedDevice instance.
	 *
	 * @param deviceName
	 *            The device name of the created lock.
	 * @param code
	 *            The code of the created lock.
	 * @return The created ActivatedDevice instance.
	 */
	public static ActivatedDevice create(String deviceName, String code) {
		// Every failure below logs and returns null rather than throwing, so callers must check
		// for null.
		ActivatedDevice instance = null;
		if (deviceName == null || "".equals(deviceName)) {
			Logger.e(TAG, "deviceName should not be null or empty.");
			return null;
		}

		if (code == null || "".equals(code)) {
			Logger.e(TAG, "codeStr should not be null or empty.");
			return null;
		}

		instance = LockManager.getInstance().createLockFromCode(deviceName, code);

		if (instance == null) {
			Logger.e(TAG, "Failed to create ActivatedDevice instance.");
			return null;
		}

		// Set after the factory call, so displayName always starts equal to deviceName.
		instance.deviceName = deviceName;
		instance.code = code;
		instance.displayName = deviceName;

		// Runs only after the fields are set, so the lookup receives a populated instance. An
		// instance without a core is never returned.
		instance.core = LockManager.getInstance().getDeviceFor(instance);
		if (instance.core == null) {
			Logger.e(TAG, "Failed to get core for ActivatedDevice instance.");
			return null;
		}

		return instance;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getCode() {
		return code;
	}

	public String getDisplayName() {
		return displayName;
	}

}
