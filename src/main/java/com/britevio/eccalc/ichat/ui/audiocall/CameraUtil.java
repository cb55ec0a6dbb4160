/*
 * Builds a camera capturer for WebRTC video. It uses the Camera2 enumerator when the app context
 * supports it and the Camera1 enumerator otherwise. It asks for a front-facing camera first, then
 * any other camera, and returns null when no device gives a capturer.
 */
package com.britevio.eccalc.ichat.ui.audiocall;

import com.britevio.eccalc.ichat.MyApplication;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.Logging;

public class CameraUtil {

    /**
     * 获取前置摄像头 失败再获取后置摄像头
     */
    public static CameraVideoCapturer createDefaultCapturer() {
        CameraVideoCapturer videoCapturer = null;
        if (Camera2Enumerator.isSupported(MyApplication.getAppContext())) {
            videoCapturer = createFirstAvailableCapturer(new Camera2Enumerator(MyApplication.getAppContext()));
        } else {
            // The true argument asks Camera1 to capture frames into a texture.
            videoCapturer = createFirstAvailableCapturer(new Camera1Enumerator(true));
        }
        return videoCapturer;
    }

    /**
     * 获取摄像头
     */
    public static CameraVideoCapturer createFirstAvailableCapturer(CameraEnumerator cameraEnumerator) {
        final String[] deviceNames = cameraEnumerator.getDeviceNames();

        // The first pass tries only front-facing devices; a null from createCapturer moves on to
        // the next name.
        for (final String deviceName : deviceNames) {
            if (cameraEnumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = cameraEnumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        // This fallback runs only if no front camera produced a capturer; it tries the other
        // devices in enumeration order.
        for (final String deviceName : deviceNames) {
            if (!cameraEnumerator.isFrontFacing(deviceName)) {
                Logging.d("CameraUtil++++", "Creating other camera captor.");

                CameraVideoCapturer videoCapturer = cameraEnumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Reached when the device list is empty or every createCapturer call returned null, so
        // callers must check for null.
        return null;
    }

}
