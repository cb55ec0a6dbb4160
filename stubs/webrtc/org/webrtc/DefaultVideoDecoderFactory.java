// Stand-in for the WebRTC media engine (native, not served on Maven Central as a plain jar): the default decoder factory (no codecs).
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
