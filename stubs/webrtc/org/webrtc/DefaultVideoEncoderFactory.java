// Stand-in for the WebRTC media engine (native, not served on Maven Central as a plain jar): the default encoder factory (no codecs).
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
