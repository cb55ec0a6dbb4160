/*
 * Extends WebRTC's SurfaceViewRenderer with a fullScreen flag. The flag is only stored; nothing in
 * this class reads it to change size or layout.
 */
package com.britevio.eccalc.ichat.ui.audiocall;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.SurfaceViewRenderer;

public class MySurfaceViewRenderer extends SurfaceViewRenderer {

    public MySurfaceViewRenderer(Context context) {
        super(context);
    }

    /**
     * This constructor lets the renderer be inflated from an XML layout.
     */
    public MySurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean fullScreen;
    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }


}
