/*
 * Wraps a row's front content in a LinearLayout that refuses all touch events while marked open
 * through setOpend and dispatches them normally otherwise.
 */
package com.briribex.common.widget.slidelistview.wrap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class FrontViewWrapLayout extends LinearLayout{

    /** 标记 是否打开 */
    private boolean opened = false;
    
    public FrontViewWrapLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public FrontViewWrapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrontViewWrapLayout(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(opened) {
            // Returning false reports the event as unhandled, so neither this wrapper nor its
            // children see it, and a parent that gets false for a DOWN stops sending the rest of
            // that gesture here.
            return false;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }
    
    public void setOpend(boolean opened){
        this.opened = opened;
    }
}
