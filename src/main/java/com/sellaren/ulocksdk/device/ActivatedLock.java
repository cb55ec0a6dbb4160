/*
 * Lock variant of ActivatedDevice that reports which kind of core object backs it and a reading
 * fetched from that core through the application context.
 */
package com.sellaren.ulocksdk.device;

import android.app.Application;

import unnamed.AbstractLockInfo;
import unnamed.AppContextHolder;
import unnamed.LockInfoWithKey;
import unnamed.SyncedLockInfo;
import unnamed.TimedLockInfo;

public class ActivatedLock extends ActivatedDevice {

	/**
	 * Returns 0, 1 or 2 for the known core kinds, 999 when unknown.
	 */
	public int getCoreType() {
		// The checks run in order and the first match wins, so a core matching several types gets
		// the lowest number; null and unmatched cores both give 999.
		if (core == null) {
			return 999;
		}
		else if (core instanceof SyncedLockInfo) {
			return 0;
		}
		else if (core instanceof LockInfoWithKey) {
			return 1;
		}
		else if (core instanceof TimedLockInfo) {
			return 2;
		}
		else {
			return 999;
		}
	}

	public Integer getBatteryLevel() {
		if (core == null) {
			return null;
		}
		else {
			Application context = AppContextHolder.getInstance().application;
			if (context == null) {
				return null;
			}
			else {
				return ((AbstractLockInfo)core).fetchRssi(context);
			}
		}
	}

}
