// Stand-in for the DanmakuFlameMaster library (not served on Maven Central): a transparent view
// across which comments ("danmaku") fly from right to left in lanes, drawn with Canvas. Each
// added comment enters at the right edge of the freest lane and leaves at the left.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DanmakuView extends View {

    private static final class Item {
        StaticLayout layout;
        float x;
        int lane;
    }

    private final List<Item> items = new ArrayList<>();
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private float speedPxPerFrame;
    private boolean paused;
    private boolean released;

    public DanmakuView(Context context) {
        this(context, null);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        paint.setShadowLayer(2 * density, 0, 0, 0xFF000000);
        speedPxPerFrame = 2.5f * density;
    }

    /** Adds a comment drawn in the given colour (spans such as images are kept). */
    public void addDanmaku(CharSequence text, int color) {
        // The library's addDanmaku takes a BaseDanmaku built through a DanmakuContext, on a view
        // that has been prepared with a parser. Here a plain CharSequence and a colour are enough,
        // and the view needs no preparing.
        if (released || text == null) {
            return;
        }
        TextPaint p = new TextPaint(paint);
        p.setColor(color);
        int width = (int) Math.ceil(Layout.getDesiredWidth(text, p));
        Item item = new Item();
        item.layout = new StaticLayout(text, p, Math.max(width, 1), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        item.x = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        item.lane = freestLane(item.layout.getHeight());
        items.add(item);
        postInvalidateOnAnimation();
    }

    private int lanes(int itemHeight) {
        int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels / 3;
        return Math.max(1, h / Math.max(1, itemHeight + 8));
    }

    private int freestLane(int itemHeight) {
        int count = lanes(itemHeight);
        float[] rightmost = new float[count];
        for (Item it : items) {
            if (it.lane < count) {
                rightmost[it.lane] = Math.max(rightmost[it.lane], it.x + it.layout.getWidth());
            }
        }
        int best = 0;
        for (int i = 1; i < count; i++) {
            if (rightmost[i] < rightmost[best]) {
                best = i;
            }
        }
        return best;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        postInvalidateOnAnimation();
    }

    /** Drops all comments; the view takes no more. */
    public void release() {
        released = true;
        items.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (items.isEmpty()) {
            return;
        }
        Iterator<Item> it = items.iterator();
        while (it.hasNext()) {
            Item item = it.next();
            if (!paused) {
                item.x -= speedPxPerFrame;
            }
            if (item.x + item.layout.getWidth() < 0) {
                it.remove();
                continue;
            }
            canvas.save();
            canvas.translate(item.x, item.lane * (item.layout.getHeight() + 8) + 4);
            item.layout.draw(canvas);
            canvas.restore();
        }
        if (!paused && !items.isEmpty() && getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
