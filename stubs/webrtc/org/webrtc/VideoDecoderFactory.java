// Stand-in for the WebRTC media engine (native, not served on Maven Central as a plain jar): makes video decoders.
package org.webrtc;

public interface VideoDecoderFactory {
}
