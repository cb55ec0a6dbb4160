// Stand-in for the wysaid camera-filter engine (android-gpuimage-plus, native, not served on Maven Central):
// the camera preview view. With no GL filter engine and no camera it is a plain SurfaceView:
// it keeps the settings asked for and tells the create callback that creation failed.
package org.wysaid.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.wysaid.camera.CameraInstance;

public class CameraGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    public interface OnCreateCallback {
        void createOver(boolean success);
    }

    public interface ReleaseOKCallback {
        void releaseOK();
    }

    private OnCreateCallback onCreateCallback;
    protected boolean fitFullView;
    protected boolean cameraForward;
    protected int recordWidth = 480;
    protected int recordHeight = 640;
    protected String flashLightMode;
    protected String filterConfig = "";
    protected final float[] clearColor = new float[4];

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnCreateCallback(OnCreateCallback callback) {
        onCreateCallback = callback;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (onCreateCallback != null) {
            onCreateCallback.createOver(false);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public CameraInstance cameraInstance() {
        return CameraInstance.getInstance();
    }

    /** False: there is no camera whose flash could be set. */
    public boolean setFlashLightMode(String mode) {
        flashLightMode = mode;
        return false;
    }

    public void setFitFullView(boolean fit) {
        fitFullView = fit;
    }

    public void presetCameraForward(boolean front) {
        cameraForward = front;
    }

    public void switchCamera() {
        cameraForward = !cameraForward;
    }

    public void presetRecordingSize(int width, int height) {
        recordWidth = width;
        recordHeight = height;
    }

    public void setPictureSize(int width, int height, boolean isBigger) {
    }

    /** Focus fails at once: there is no camera. */
    public void focusAtPoint(float x, float y, Camera.AutoFocusCallback focusCallback) {
        if (focusCallback != null) {
            focusCallback.onAutoFocus(false, null);
        }
    }

    public void setFilterWithConfig(String config) {
        filterConfig = config;
    }

    public void setClearColor(float r, float g, float b, float a) {
        clearColor[0] = r;
        clearColor[1] = g;
        clearColor[2] = b;
        clearColor[3] = a;
    }

    public void release(ReleaseOKCallback callback) {
        cameraInstance().stopCamera();
        if (callback != null) {
            callback.releaseOK();
        }
    }

    public void onPause() {
        cameraInstance().stopCamera();
    }

    public void onResume() {
    }
}
