// Stand-in for the WebRTC media engine (native, not served on Maven Central as a plain jar): an audio source (no microphone is opened).
package org.webrtc;

public class AudioSource extends MediaSource {
    AudioSource() {
    }
}
