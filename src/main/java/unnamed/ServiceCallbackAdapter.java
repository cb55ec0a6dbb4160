/*
 * Adapts a DeleteCallback result to DeviceAuthCallback.onDeviceAuth by passing every argument
 * through and adding the stored ActivatedDevice. The field named service holds the
 * DeviceAuthCallback, and the field named callback holds the ActivatedDevice.
 */
package unnamed;

import com.sellaren.ulocksdk.DeviceAuthCallback;
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.device.ActivatedDevice;
import com.sellaren.ulocksdk.device.DeviceHandle;

public final class ServiceCallbackAdapter implements DeleteDeviceTask.DeleteCallback {
	
	private DeviceAuthCallback service;
	private ActivatedDevice callback;
	
	public ServiceCallbackAdapter(LockSdk sdk, DeviceAuthCallback callback, ActivatedDevice device) {
		
		this.service = callback;
		this.callback = device;
	}
	
	public final void onResult(int code, int errorCode, String message, DeviceHandle handle) {
		
		this.service.onDeviceAuth(code, errorCode, message, handle, this.callback);
	}

}
