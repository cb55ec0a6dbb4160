// Stand-in for the wysaid camera-filter engine (android-gpuimage-plus, native, not served on Maven Central):
// the recording preview. There is no filter engine, so a recording is made without filters by the
// platform: the camera chosen (front or back) and the microphone go through android.media.MediaRecorder
// into an MPEG-4 file of the preset size. Callbacks come on the calling thread.
package org.wysaid.view;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.util.Log;

/**
 * startRecording opens the camera whose facing matches cameraForward (camera 0 when none matches)
 * and unlocks it so MediaRecorder can take it over; any failure releases both and reports false.
 * endRecording stops only a started recorder, logs the RuntimeException that stop throws when no
 * data was taken, and then always releases both.
 */
public class CameraRecordGLSurfaceView extends CameraGLSurfaceView {
    public interface StartRecordingCallback {
        void startRecordingOver(boolean success);
    }

    public interface EndRecordingCallback {
        void endRecordingOK();
    }

    private boolean recording;
    private Camera camera;
    private MediaRecorder recorder;

    public CameraRecordGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isRecording() {
        return recording;
    }

    private static int cameraFacing(boolean front) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int wanted = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                return i;
            }
        }
        return 0;
    }

    public void startRecording(String filename, StartRecordingCallback callback) {
        recording = false;
        try {
            camera = Camera.open(cameraFacing(cameraForward));
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoSize(recordWidth, recordHeight);
            recorder.setOutputFile(filename);
            recorder.setPreviewDisplay(getHolder().getSurface());
            recorder.prepare();
            recorder.start();
            recording = true;
        } catch (Exception e) {
            Log.e("libCGE_java", "recording not started", e);
            releaseRecorder();
        }
        if (callback != null) {
            callback.startRecordingOver(recording);
        }
    }

    public void endRecording(EndRecordingCallback callback) {
        if (recording && recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e("libCGE_java", "recording stopped without data", e);
            }
        }
        recording = false;
        releaseRecorder();
        if (callback != null) {
            callback.endRecordingOK();
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
