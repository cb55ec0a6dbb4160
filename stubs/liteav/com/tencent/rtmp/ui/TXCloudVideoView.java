// Stand-in for Tencent LiteAV (native live-video SDK, not served on Maven Central):
// the view a live stream is drawn into. No video is decoded here, so it stays an empty frame.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    private final float[] logMargin = new float[4];
    private boolean showLog;

    public TXCloudVideoView(Context context) {
        super(context);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Margins (left, right, top, bottom) of the SDK's on-screen log. */
    public void setLogMargin(float left, float right, float top, float bottom) {
        logMargin[0] = left;
        logMargin[1] = right;
        logMargin[2] = top;
        logMargin[3] = bottom;
    }

    public void showLog(boolean show) {
        showLog = show;
    }

    public void onDestroy() {
        removeAllViews();
    }
}
