package com.britevio.eccalc.ichat.imageloader;

import android.view.View;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Wrapper for image loading aware View. Keeps {@link Reference references} to View.
 * 感知？？Reference<View>  viewRef
 */
public class ImageAware {
    private boolean viewNull;
    //弱引用
    protected Reference<View> viewRef;


    /**
     * Provides reference to View which is causing restrictions for back-ground image processing.
     * 可以影响后台图片加载的view
     */
    public ImageAware(View wrappedView) {
        if (wrappedView == null) {
            viewNull = true;
        } else {
            viewRef = new WeakReference<>(wrappedView);
        }
    }

    /**
     * Returns wrapped view
     */
    public View getWrappedView() {
        if (viewNull) {
            return null;
        } else {
            return viewRef.get();
        }
    }

    /**
     * Returns <b>true</b> if wrapped view is collected by GC
     */
    public boolean isCollected() {
        if (viewNull) {
            return false;
        } else {
            return viewRef.get() == null;
        }
    }

    public int getViewHash() {
        if (viewNull) {
            return super.hashCode();
        } else {
            View view = viewRef.get();
            return view == null ? super.hashCode() : view.hashCode();
        }
    }
}
