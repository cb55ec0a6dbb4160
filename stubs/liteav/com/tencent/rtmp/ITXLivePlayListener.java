// Stand-in for Tencent LiteAV (native live-video SDK, not served on Maven Central): events of a player.
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXLivePlayListener {
    void onPlayEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
