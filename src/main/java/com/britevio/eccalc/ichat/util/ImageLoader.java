/*
 * Shows remote pictures and drawable resources in ImageView widgets through Glide. Every public
 * method gets a RequestManager for the host from with(host), loads a URL or resource id,
 * optionally applies RequestOptions or rounded corners, and hands the result to the view. The
 * class holds no state besides its single shared instance, and its many alias methods differ only
 * in name.
 */
package com.britevio.eccalc.ichat.util;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

/**
 * Loads pictures into image views with Glide, tied to the lifetime of the given host (a
 * Fragment, an Activity or another Context).
 */
public class ImageLoader {

    private static final ImageLoader INSTANCE = new ImageLoader();

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Binds the request to the host's lifecycle, so Glide pauses or drops it when that Fragment or
     * Activity stops or is destroyed. FragmentActivity is tested before Activity because it is a
     * subclass with its own overload. Any host that is neither a Fragment nor a Context fails the
     * final cast with a ClassCastException.
     */
    private RequestManager with(Object host) {
        if (host instanceof Fragment) {
            return Glide.with((Fragment) host);
        }
        if (host instanceof FragmentActivity) {
            return Glide.with((FragmentActivity) host);
        }
        if (host instanceof Activity) {
            return Glide.with((Activity) host);
        }
        return Glide.with((Context) host);
    }

    public void display(Object host, ImageView view, String url) {
        with(host).load(url).into(view);
    }

    public void display(Object host, ImageView view, String url, RequestOptions options) {
        with(host).load(url).apply(options).into(view);
    }

    /** With the corners rounded by radius pixels. */
    public void display(Object host, ImageView view, String url, int radius) {
        // The radius is kept to at least one pixel: 0 or -5 becomes 1, and 12 stays 12.
        with(host).load(url).apply(RequestOptions.bitmapTransform(new RoundedCorners(Math.max(1, radius)))).into(view);
    }

    public void display(Object host, ImageView view, int resId) {
        with(host).load(resId).into(view);
    }

    public void displayImage(Object host, ImageView view, String url) {
        display(host, view, url);
    }

    public void displayImage(Object host, ImageView view, String url, RequestOptions options) {
        display(host, view, url, options);
    }

    public void displayImage(Object host, ImageView view, int resId) {
        display(host, view, resId);
    }

    /**
     * Unlike the other displayImage overloads, this one builds the request itself instead of
     * delegating to display.
     */
    public void displayImage(Object host, ImageView view, int resId, RequestOptions options) {
        with(host).load(resId).apply(options).into(view);
    }

    public void load(Object host, ImageView view, String url) {
        display(host, view, url);
    }

    public void loadImage(Object host, ImageView view, String url) {
        display(host, view, url);
    }

    public void loadImage(Object host, ImageView view, String url, RequestOptions options) {
        display(host, view, url, options);
    }

    public void displayResourceImage(Object host, ImageView view, int resId) {
        display(host, view, resId);
    }

    public void loadResource(Object host, ImageView view, int resId) {
        display(host, view, resId);
    }
}
