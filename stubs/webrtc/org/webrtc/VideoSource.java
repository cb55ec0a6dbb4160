// Stand-in for the WebRTC media engine (native, not served on Maven Central as a plain jar): a video source; captured frames go to the tracks
// made from it.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
    private final boolean isScreencast;
    private final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            if (state() == State.LIVE) {
                for (VideoTrack track : tracks) {
                    track.deliver(frame);
                }
            }
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public boolean isScreencast() {
        return isScreencast;
    }

    void attach(VideoTrack track) {
        tracks.addIfAbsent(track);
    }
}
