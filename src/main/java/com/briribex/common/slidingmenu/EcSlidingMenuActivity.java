/*
 * Puts the content view and an optional menu view into one FrameLayout that becomes the activity's
 * content, with the menu at index 0 so it lies underneath. Showing the menu makes it visible and
 * animates the content sideways by a share of the container width. Showing the content animates it
 * back and hides the menu when the animation ends. menuShowing is the state the other members
 * check, and Back closes an open menu instead of leaving the activity.
 */
package com.briribex.common.slidingmenu;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * An Activity whose content can slide aside to show a menu behind it. Without a behind view set
 * through setBehindContentView it is a plain Activity.
 */
public abstract class EcSlidingMenuActivity extends Activity {

    /**
     * Created on first use by getContainer and shared by both setters, so either setter can run
     * first.
     */
    private FrameLayout container;
    private View behindView;
    private View contentView;
    private boolean menuShowing;

    /**
     * Share of the screen width the content moves aside when the menu shows.
     */
    private float menuWidthRatio = 0.75f;

    @Override
    public void setContentView(int layoutResID) {
        // Inflated against the container so the layout's root parameters are resolved, but not
        // attached; the View overload does the attaching.
        setContentView(LayoutInflater.from(this).inflate(layoutResID, getContainer(), false));
    }

    @Override
    public void setContentView(View view) {
        FrameLayout frame = getContainer();
        // Replacing the content removes the previous view, so the frame holds only one content
        // view.
        if (contentView != null) {
            frame.removeView(contentView);
        }
        contentView = view;
        frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        super.setContentView(frame);
    }

    public void setBehindContentView(int layoutResID) {
        setBehindContentView(LayoutInflater.from(this).inflate(layoutResID, getContainer(), false));
    }

    /**
     * The menu view, laid under the content.
     */
    public void setBehindContentView(View view) {
        FrameLayout frame = getContainer();
        if (behindView != null) {
            frame.removeView(behindView);
        }
        behindView = view;
        // A menu set while the menu is open shows at once; otherwise it stays hidden until
        // showMenu.
        view.setVisibility(menuShowing ? View.VISIBLE : View.INVISIBLE);
        // Index 0 places the menu under the content in drawing order, whichever setter ran first.
        frame.addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenuWidthRatio(float ratio) {
        menuWidthRatio = ratio;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showMenu() {
        // Does nothing until both views exist.
        if (behindView == null || contentView == null) {
            return;
        }
        menuShowing = true;
        behindView.setVisibility(View.VISIBLE);
        // Example: with ratio 0.75 on a 1080 px wide container, the content ends 810 px to the
        // right, uncovering the menu's left part.
        contentView.animate().translationX(getContainer().getWidth() * menuWidthRatio).start();
    }

    public void showContent() {
        if (contentView == null) {
            return;
        }
        menuShowing = false;
        contentView.animate().translationX(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                // menuShowing is checked again because showMenu may run before the animation ends,
                // and hiding then would blank the menu that was just reopened.
                if (!menuShowing && behindView != null) {
                    behindView.setVisibility(View.INVISIBLE);
                }
            }
        }).start();
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    @Override
    public void onBackPressed() {
        // An open menu absorbs Back; the activity is only left once the menu is closed.
        if (menuShowing) {
            showContent();
            return;
        }
        super.onBackPressed();
    }

    private FrameLayout getContainer() {
        if (container == null) {
            container = new FrameLayout(this);
        }
        return container;
    }
}
