/*
 * Logs a WebRTC data channel's buffered-amount changes and incoming messages. State changes are
 * ignored, and the payload bytes of a message are never decoded.
 */
package com.britevio.eccalc.ichat.ui.audiocall;

import android.util.Log;

import org.webrtc.DataChannel;

public class DataChannelObserver implements DataChannel.Observer {

    private String logTag = "DateChannelObserver";

    @Override
    public void onBufferedAmountChange(long l) {
        Log.d(logTag, "onBufferedAmountChange : " + l);
    }

    @Override
    public void onStateChange() {

    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        Log.d(logTag, "onMessage DataChannel : " + buffer.toString());

    }
}
