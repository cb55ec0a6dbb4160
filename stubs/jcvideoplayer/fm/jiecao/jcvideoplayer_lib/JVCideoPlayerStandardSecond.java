// Stand-in for the JieCao video player library (not served on Maven Central): the player
// variant used in lists (thumbnail, start button, tap to pause).
package fm.jiecao.jcvideoplayer_lib;

import android.content.Context;
import android.util.AttributeSet;

public class JVCideoPlayerStandardSecond extends JCVideoPlayer {

    public JVCideoPlayerStandardSecond(Context context) {
        super(context);
    }

    public JVCideoPlayerStandardSecond(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
