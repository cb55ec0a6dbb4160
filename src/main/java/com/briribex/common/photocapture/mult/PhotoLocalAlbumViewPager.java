/*
 * Pages through album images while letting a child image view switch off the pager's touch
 * interception through the TouchLockListener calls, so a gesture the child is handling is not
 * taken over as a page swipe. The flag set by disableTouchIntercept stays on until
 * enableTouchIntercept is called.
 */
package com.briribex.common.photocapture.mult;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class PhotoLocalAlbumViewPager extends ViewPager implements PhotoLocalMatrixImageView.TouchLockListener{

    private boolean interceptBlocked = false;
    private PhotoLocalMatrixImageView.SingleTapListener singleTapListener;

    private com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener imageLoadListener = new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener(){

    };


    /**
     * Images are cached in memory only and decoded as RGB_565, two bytes per pixel instead of four
     * for ARGB_8888, halving bitmap memory.
     */
    com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions =  new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(false)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
            .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
            .build();


    public PhotoLocalAlbumViewPager(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

    /*
     * While touch intercept is disabled, the pager leaves the gesture to its child views.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Returning false leaves every event with the children; otherwise ViewPager decides
        // whether a drag becomes a page swipe.
        if (interceptBlocked) {
            return false;
        }else{
            return super.onInterceptTouchEvent(ev);
        }
    }


    @Override
    public void disableTouchIntercept() {

        interceptBlocked = true;
    }

    @Override
    public void enableTouchIntercept() {
        interceptBlocked = false;
    }


    public void setOnSingleTapListener(PhotoLocalMatrixImageView.SingleTapListener singleTapListener){

        this.singleTapListener = singleTapListener;

    }



}
