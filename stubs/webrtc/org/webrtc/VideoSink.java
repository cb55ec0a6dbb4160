// Stand-in for the WebRTC media engine (native, not served on Maven Central as a plain jar): what video frames are drawn to.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
