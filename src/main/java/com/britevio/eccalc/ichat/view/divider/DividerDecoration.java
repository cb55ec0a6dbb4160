/*
 * Adds dividers to a RecyclerView. getItemOffsets reserves dividerSize pixels after each item in
 * the scroll direction, plus a leading gap for grid items outside the first span. onDraw then
 * paints a right-hand strip and a bottom strip around every visible child in the paint's colour.
 * The layout manager is read on the first offsets call and reused after that; size and colour
 * default to 1 px and red and change through the chained setters.
 */
package com.britevio.eccalc.ichat.view.divider;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView item divider.
 * <p/>
 * 示例：
 * recyclerView.addItemDecoration(new DividerDecoration()
 * .setColor(Color.WHITE)
 * .setDividerSize(10));
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private Paint paint;
    /**
     * Size in pixels, used without dp conversion.
     */
    private int dividerSize;
    /**
     * Cached from the first getItemOffsets call and not read again afterwards.
     */
    private RecyclerView.LayoutManager layoutManager;

    public DividerDecoration() {
        dividerSize = 1;
        ensurePaint();
        paint.setColor(Color.RED);
    }

    /**
     * Creates the fill paint lazily; its colour is set separately by the constructor or setColor.
     */
    private void ensurePaint() {
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    public DividerDecoration setDividerSize(int dividerSize) {
        this.dividerSize = dividerSize;
        return this;
    }

    public DividerDecoration setColor(int dividerColor) {
        ensurePaint();
        this.paint.setColor(dividerColor);
        return this;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (layoutManager == null) {
            layoutManager = parent.getLayoutManager();
        }
        // GridLayoutManager extends LinearLayoutManager, so grids also take this branch; other
        // managers get no offsets.
        if (layoutManager instanceof LinearLayoutManager) {
            int orientation = ((LinearLayoutManager)layoutManager).getOrientation();
            // Vertical lists get a gap below each item, horizontal ones a gap to the right.
            if(orientation == LinearLayoutManager.VERTICAL){
                outRect.bottom = dividerSize;
            }else if (orientation == LinearLayoutManager.HORIZONTAL) {
                outRect.right = dividerSize;
            }
            if (layoutManager instanceof GridLayoutManager){
                GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
                // Span index 0 is the first column or row; example: in a 3-span vertical grid,
                // spans 1 and 2 get a left gap that separates them from the column before.
                final int spanIndex = layoutParams != null ? layoutParams.getSpanIndex() : 0;
                if (orientation == LinearLayoutManager.VERTICAL && spanIndex > 0){
                    outRect.left = dividerSize;
                }else if (orientation == LinearLayoutManager.HORIZONTAL && spanIndex > 0){
                    outRect.top = dividerSize;
                }
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // Half the size, rounded up, stretches each strip across the corners where strips meet;
        // example: dividerSize 3 gives ceil(1.5) = 2.
        int halfSize = (int) Math.ceil(dividerSize*1f/2f);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Vertical strip just right of the child, spanning its height plus margins.
            int startH = child.getRight() + params.rightMargin;//绘制横向
            int endH = startH + dividerSize;
            c.drawRect(startH, child.getTop()-halfSize - params.topMargin, endH, child.getBottom() + halfSize +
                    params.bottomMargin, paint);
            // Horizontal strip just below the child, spanning its width plus margins.
            int startV = child.getLeft()-halfSize - params.leftMargin;//绘制纵向
            int endV = child.getRight() + halfSize +  params.rightMargin;
            int topV = child.getBottom() + params.bottomMargin;
            c.drawRect(startV, topV, endV, topV + dividerSize, paint);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

    }

}
