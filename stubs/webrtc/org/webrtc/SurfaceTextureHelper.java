// Stand-in for the WebRTC media engine (native, not served on Maven Central as a plain jar): the helper capturers draw through. No GL thread is made.
package org.webrtc;

public class SurfaceTextureHelper {
    private final String threadName;
    private final EglBase.Context sharedContext;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        this.threadName = threadName;
        this.sharedContext = sharedContext;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    public void dispose() {
    }
}
