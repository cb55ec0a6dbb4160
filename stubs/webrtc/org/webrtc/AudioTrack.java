// Stand-in for the WebRTC media engine (native, not served on Maven Central as a plain jar): an audio track; its volume is kept, nothing plays.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private double volume = 1;

    AudioTrack(String id) {
        super(id, "audio");
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public double getVolume() {
        return volume;
    }
}
