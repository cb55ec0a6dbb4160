// Stand-in for Tencent LiteAV (native live-video SDK, not served on Maven Central): pusher settings.
package com.tencent.rtmp;

import android.graphics.Bitmap;

public class TXLivePushConfig {
    boolean frontCamera = true;
    Bitmap pauseImg;

    public void setFrontCamera(boolean front) {
        frontCamera = front;
    }

    /** Picture sent in place of the camera while the pusher is paused. */
    public void setPauseImg(Bitmap bitmap) {
        pauseImg = bitmap;
    }
}
