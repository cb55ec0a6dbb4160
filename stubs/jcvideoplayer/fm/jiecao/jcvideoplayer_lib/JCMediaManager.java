// Stand-in for the JieCao video player library (not served on Maven Central): keeps the one
// player that is playing, so that starting another or leaving a screen stops it.
package fm.jiecao.jcvideoplayer_lib;

public class JCMediaManager {

    private static final JCMediaManager INSTANCE = new JCMediaManager();
    private JCVideoPlayer current;

    public static JCMediaManager instance() {
        return INSTANCE;
    }

    void setCurrent(JCVideoPlayer player) {
        if (current != null && current != player) {
            current.stopPlayback();
        }
        current = player;
    }

    boolean isCurrent(JCVideoPlayer player) {
        return current == player;
    }

    void clearCurrent(JCVideoPlayer player) {
        if (current == player) {
            current = null;
        }
    }

    /** Stops and releases the video that is playing, if any. */
    public void releaseMediaPlayer() {
        JCVideoPlayer player = current;
        current = null;
        if (player != null) {
            player.stopPlayback();
        }
    }
}
