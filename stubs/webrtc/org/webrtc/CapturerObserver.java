// Stand-in for the WebRTC media engine (native, not served on Maven Central as a plain jar): what a capturer reports to.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
