// Stand-in for Tencent LiteAV (native live-video SDK, not served on Maven Central): events of a pusher.
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXLivePushListener {
    void onPushEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
