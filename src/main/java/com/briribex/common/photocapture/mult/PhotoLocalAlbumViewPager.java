package com.briribex.common.photocapture.mult;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Child image views call the TouchLockListener methods to stop the pager from taking over their
 * gestures.
 */
public class PhotoLocalAlbumViewPager extends ViewPager implements PhotoLocalMatrixImageView.TouchLockListener{

    private boolean interceptBlocked = false;
    private PhotoLocalMatrixImageView.SingleTapListener singleTapListener;

    private com.d.a.b.e.a_2 imageLoadListener = new com.d.a.b.e.a_2(){

    };


    com.d.a.b.b_2 displayOptions =  new com.d.a.b.b_2.a_2()
            .a(true).b(false)
            .a(Bitmap.Config.RGB_565)
            .a(com.d.a.b.a.a_2.EXACTLY)
            .a(new com.d.a.b.c.b_2())
            .a();


    public PhotoLocalAlbumViewPager(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

    /*
     * While touch intercept is disabled, the pager leaves the gesture to its child views.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (interceptBlocked) {
            return false;
        }else{
            return super.onInterceptTouchEvent(ev);
        }
    }


    /**
     * Stays in effect until enableTouchIntercept is called; without that call the pager never
     * intercepts a gesture and cannot be swiped.
     */
    @Override
    public void disableTouchIntercept() {

        interceptBlocked = true;
    }

    @Override
    public void enableTouchIntercept() {
        interceptBlocked = false;
    }


    /**
     * Only stored; the pager itself never calls it.
     */
    public void setOnSingleTapListener(PhotoLocalMatrixImageView.SingleTapListener singleTapListener){

        this.singleTapListener = singleTapListener;

    }



}
