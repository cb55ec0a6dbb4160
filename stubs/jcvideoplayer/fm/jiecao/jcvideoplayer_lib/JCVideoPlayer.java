// Stand-in for the JieCao video player library (not served on Maven Central): a video view
// with a thumbnail and a start button over it, playing through android.widget.VideoView (so
// through the platform MediaPlayer). Only one player plays at a time.
package fm.jiecao.jcvideoplayer_lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;

/**
 * Unlike the library's player, this one has no progress bar, fullscreen mode or title view. A tap
 * on a playing video only pauses it and shows the start button. The screen mode and objects given
 * to setUp are only stored here and change nothing on screen, whereas the library's player lays
 * out its controls by that mode.
 */
public class JCVideoPlayer extends FrameLayout {

    public ImageView thumbImageView;
    public ImageView startButton;
    protected VideoView videoView;
    protected String url;
    protected Object[] objects;
    protected int currentScreen;

    public JCVideoPlayer(Context context) {
        this(context, null);
    }

    public JCVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF000000);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        thumbImageView = new ImageView(context);
        thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(thumbImageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        startButton = new ImageView(context);
        startButton.setImageDrawable(new PlayIcon());
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        addView(startButton, new LayoutParams(size, size, Gravity.CENTER));
        startButton.setOnClickListener(v -> startPlay());
        videoView.setOnCompletionListener(mp -> showIdle());
        videoView.setOnErrorListener((mp, what, extra) -> {
            showIdle();
            return true;
        });
        videoView.setOnClickListener(v -> {
            if (videoView.isPlaying()) {
                videoView.pause();
                startButton.setVisibility(VISIBLE);
            }
        });
    }

    /** url is a local path or a URL; screen is the screen mode (0 list); objects[0] a title. */
    public boolean setUp(String url, int screen, Object... objects) {
        if (JCMediaManager.instance().isCurrent(this)) {
            stopPlayback();
        }
        this.url = url;
        this.currentScreen = screen;
        this.objects = objects;
        showIdle();
        return true;
    }

    public void startPlay() {
        if (url == null || url.isEmpty()) {
            return;
        }
        JCMediaManager.instance().setCurrent(this);
        thumbImageView.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);
        if (videoView.isPlaying() || videoView.getCurrentPosition() > 0) {
            videoView.start();
            return;
        }
        Uri uri = url.startsWith("/") ? Uri.fromFile(new File(url)) : Uri.parse(url);
        videoView.setVideoURI(uri);
        videoView.start();
    }

    void stopPlayback() {
        videoView.stopPlayback();
        showIdle();
        JCMediaManager.instance().clearCurrent(this);
    }

    private void showIdle() {
        thumbImageView.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.VISIBLE);
    }

    /** Stops whatever video plays (e.g. when a screen closes). */
    public static void releaseAllVideos() {
        JCMediaManager.instance().releaseMediaPlayer();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (JCMediaManager.instance().isCurrent(this)) {
            JCMediaManager.instance().releaseMediaPlayer();
        }
        super.onDetachedFromWindow();
    }

    /** A white play triangle in a dark disc. */
    private static class PlayIcon extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float r = Math.min(b.width(), b.height()) / 2f;
            float cx = b.exactCenterX(), cy = b.exactCenterY();
            paint.setColor(0x88000000);
            canvas.drawCircle(cx, cy, r, paint);
            path.reset();
            path.moveTo(cx - r * 0.3f, cy - r * 0.45f);
            path.lineTo(cx + r * 0.5f, cy);
            path.lineTo(cx - r * 0.3f, cy + r * 0.45f);
            path.close();
            paint.setColor(0xFFFFFFFF);
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
