// Stand-in for the wysaid camera-filter engine (android-gpuimage-plus, native, not served on Maven Central):
// the recording preview. There is no encoder, so a recording never starts.
package org.wysaid.view;

import android.content.Context;
import android.util.AttributeSet;

public class CameraRecordGLSurfaceView extends CameraGLSurfaceView {
    public interface StartRecordingCallback {
        void startRecordingOver(boolean success);
    }

    public interface EndRecordingCallback {
        void endRecordingOK();
    }

    private boolean recording;

    public CameraRecordGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isRecording() {
        return recording;
    }

    public void startRecording(String filename, StartRecordingCallback callback) {
        recording = false;
        if (callback != null) {
            callback.startRecordingOver(false);
        }
    }

    public void endRecording(EndRecordingCallback callback) {
        recording = false;
        if (callback != null) {
            callback.endRecordingOK();
        }
    }
}
