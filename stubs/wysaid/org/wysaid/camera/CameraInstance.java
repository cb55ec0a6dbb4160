// Stand-in for the wysaid camera-filter engine (android-gpuimage-plus, native, not served on Maven Central):
// the shared camera. No camera is opened here; the settings asked for are kept.
package org.wysaid.camera;

public class CameraInstance {
    private static CameraInstance instance;
    private String focusMode;
    private boolean cameraOpened;

    public static synchronized CameraInstance getInstance() {
        if (instance == null) {
            instance = new CameraInstance();
        }
        return instance;
    }

    public boolean isCameraOpened() {
        return cameraOpened;
    }

    public void stopCamera() {
        cameraOpened = false;
    }

    public void setFocusMode(String focusMode) {
        this.focusMode = focusMode;
    }

    public String getFocusMode() {
        return focusMode;
    }
}
