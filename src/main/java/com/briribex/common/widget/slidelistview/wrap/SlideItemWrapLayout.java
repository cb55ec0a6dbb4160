/*
 * Builds one slide-list row as a RelativeLayout holding optional left and right back views beneath
 * a full-width FrontViewWrapLayout. RelativeLayout first measures and places every child. The row
 * then re-measures each back view against its own final exact size and re-lays it out centered
 * vertically. In SCROLL mode the back view is placed against the front view's edge instead of
 * where RelativeLayout put it. Callers reveal or hide each back view through the two show setters.
 */
package com.briribex.common.widget.slidelistview.wrap;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.briribex.common.widget.slidelistview.SlideMode;

public class SlideItemWrapLayout extends RelativeLayout {
    private SlideMode leftMode;
    private SlideMode rightMode;

    /**
     * Created in the constructor and never null after it returns; onLayout reads its edges
     * whenever a side uses SCROLL.
     */
    private FrontViewWrapLayout frontView;
    private View leftBackView;
    private View rightBackView;
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Re-measuring with EXACTLY specs of the row's own measured size makes each back view's
        // WRAP_CONTENT or MATCH_PARENT resolve against the row's final size.
        int parentWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int parentHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        
        if(leftBackView != null) {
            RelativeLayout.LayoutParams lllp = (RelativeLayout.LayoutParams) leftBackView.getLayoutParams();     
            int widthSpec = ViewGroup.getChildMeasureSpec(parentWidthSpec, getPaddingLeft() + getPaddingRight() + lllp.leftMargin
                    + lllp.rightMargin, lllp.width);
            // Padding and margins shrink the space offered, e.g. a 300px-tall row with 10px top
            // and bottom padding and no margins gives a WRAP_CONTENT back view AT_MOST 280px, or
            // EXACTLY 280px for MATCH_PARENT.
            int heightSpec = ViewGroup.getChildMeasureSpec(parentHeightSpec, getPaddingTop() + getPaddingBottom() + lllp.topMargin
                    + lllp.bottomMargin, lllp.height);
            leftBackView.measure(widthSpec, heightSpec);
        }
        
        if(rightBackView != null) {
            RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) rightBackView.getLayoutParams();     
            int widthSpec = ViewGroup.getChildMeasureSpec(parentWidthSpec, getPaddingLeft() + getPaddingRight() + rllp.leftMargin
                    + rllp.rightMargin, rllp.width);
            int heightSpec = ViewGroup.getChildMeasureSpec(parentHeightSpec, getPaddingTop() + getPaddingBottom() + rllp.topMargin
                    + rllp.bottomMargin, rllp.height);
            rightBackView.measure(widthSpec, heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The back views are laid out again after RelativeLayout has placed them, so their
        // vertical position here replaces the one it chose.
        super.onLayout(changed, l, t, r, b);
        
        if(leftBackView != null) {
            // Read before the re-layout, so the non-SCROLL branch keeps the horizontal edges that
            // ALIGN_PARENT_LEFT produced.
            int backRight = leftBackView.getRight();
            // b - t is the row's height, so a 60px back view in a 100px row gets top 20 and bottom
            // 80 in the row's coordinates.
            int backTop =  (b - t - leftBackView.getMeasuredHeight()) / 2;
            int backBottom = backTop + leftBackView.getMeasuredHeight();
            
            // SCROLL moves the left edge to one measured width left of frontView's left edge. The
            // right edge moves to frontView's left edge. frontView must be non-null here.
            if(leftMode == SlideMode.SCROLL) {
                int backLeft = frontView.getLeft() - leftBackView.getMeasuredWidth();
                leftBackView.layout(backLeft, backTop, frontView.getLeft(), backBottom);
            } else {
                int backLeft = leftBackView.getLeft();
                leftBackView.layout(backLeft, backTop, backRight, backBottom);
            }
        }
        
        if(rightBackView != null) {
            int backTop =  (b - t - rightBackView.getMeasuredHeight()) / 2;
            int backBottom = backTop + rightBackView.getMeasuredHeight();
            
            if(rightMode == SlideMode.SCROLL) {
                // The back view goes immediately right of the front view at its measured width,
                // e.g. front right edge 480 and width 120 give 480 to 600.
                int backLeft = frontView.getRight();
                int backRight = backLeft + rightBackView.getMeasuredWidth();
                rightBackView.layout(backLeft, backTop, backRight, backBottom);
            } else {
                int backLeft = rightBackView.getLeft();
                int backRight = rightBackView.getRight();
                rightBackView.layout(backLeft, backTop, backRight, backBottom);
            }
        }
    }
    
    /**
     * @return the frontView
     */
    public FrontViewWrapLayout getFrontView() {
        return frontView;
    }

    /**
     * @return the leftBackView
     */
    public View getLeftBackView() {
        return leftBackView;
    }

    public View getRightBackView() {
        return rightBackView;
    }
    
    public void setLeftBackViewShow(boolean isShow) {
        setBackViewVisible(leftBackView, isShow);
    }

    public void setRightBackViewShow(boolean isShow) {
        setBackViewVisible(rightBackView, isShow);
    }

    /**
     * Shared by both show setters. A null view is ignored, and visibility is only set when it
     * differs. Hiding uses INVISIBLE rather than GONE, so the view is still measured and laid out.
     */
    private void setBackViewVisible(View backView, boolean isShow) {
        if(backView == null) {
            return;
        }
        
        if(isShow) {
            if(backView.getVisibility() != View.VISIBLE) {
                backView.setVisibility(View.VISIBLE);
            }
        } else {
            if(backView.getVisibility() != View.INVISIBLE) {
                backView.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * One row of a slide list: the back views (either may be null) lie at the row's left and right
     * edges, hidden until the row slides; the row's own view goes into the front wrapper above them.
     */
    public SlideItemWrapLayout(Context context, SlideMode leftMode, SlideMode rightMode,
            View leftBackView, View rightBackView, View frontContent) {
        super(context);
        this.leftMode = leftMode;
        this.rightMode = rightMode;
        this.leftBackView = leftBackView;
        this.rightBackView = rightBackView;
        if (leftBackView != null) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            addView(leftBackView, lp);
            setLeftBackViewShow(false);
        }
        if (rightBackView != null) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            addView(rightBackView, lp);
            setRightBackViewShow(false);
        }
        // Added after the back views, so it is drawn above them and is offered touches before
        // them.
        frontView = new FrontViewWrapLayout(context);
        frontView.addView(frontContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(frontView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

}
