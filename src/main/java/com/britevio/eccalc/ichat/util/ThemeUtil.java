/*
 * Derives the skin colour from the skin number MyApplication holds and applies it to views. Icons
 * get it as a colour filter or background tint, panels as a plain background colour, and buttons
 * as a new rounded drawable. Each colour getter returns that same colour, read afresh on every
 * call, so a skin change affects views styled afterwards, not ones already styled.
 */
package com.britevio.eccalc.ichat.util;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import com.britevio.eccalc.ichat.MyApplication;

/**
 * Colours of the chosen skin ("Current_Skin": 0 default, 1 blue, 2 black, 3 red, 4 pink; 2 when
 * none is saved). The title-bar icons are tinted with the skin colour and the main buttons get a
 * rounded background of it.
 */
public class ThemeUtil {

    /**
     * Indexed by skin number; the array's length bounds the numbers skin() accepts.
     */
    private static final int[] SKIN_COLORS = {
            0xFF2962FF, // default
            0xFF1565C0, // blue
            0xFF333333, // black
            0xFFD32F2F, // red
            0xFFD81B60  // pink
    };

    private static int skin() {
        MyApplication app = MyApplication.getApp();
        // Without an application object, skin 2 (0xFF333333) is used.
        int skin = app == null ? 2 : app.getCurrentSkin();
        // Out-of-range numbers also fall back to 2: skin 7 or -1 gives 0xFF333333, while skin 3
        // gives 0xFFD32F2F.
        return skin >= 0 && skin < SKIN_COLORS.length ? skin : 2;
    }

    /** The colour of the current skin. */
    public static int getThemeColor() {
        return SKIN_COLORS[skin()];
    }

    public static int getTitleColor() {
        return getThemeColor();
    }

    public static int getTitleTextColor() {
        return getThemeColor();
    }

    public static int getThemeTextColor() {
        return getThemeColor();
    }

    public static int getTextColor() {
        return getThemeColor();
    }

    /** A new rounded background in the skin colour (each view needs its own drawable). */
    public static Drawable getButtonBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // Converts 8 dp to pixels: at density 3 the radius is 24 px, and 16 px through density()'s
        // fallback of 2.
        drawable.setCornerRadius(8 * density());
        drawable.setColor(getThemeColor());
        return drawable;
    }

    public static Drawable getThemeDrawable() {
        return getButtonBackground();
    }

    private static float density() {
        MyApplication app = MyApplication.getApp();
        // Falls back to 2 when there is no application object to read display metrics from.
        return app == null ? 2f : app.getResources().getDisplayMetrics().density;
    }

    /** Tints an icon (an ImageView's image, another view's background) with the skin colour. */
    public static void tintIcon(View view) {
        if (view == null) {
            return;
        }
        // SRC_IN keeps the image's shape and alpha but paints it in the skin colour; the filter
        // replaces any earlier one on the view.
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(getThemeColor(), PorterDuff.Mode.SRC_IN);
        } else {
            // Other views get the colour as a background tint, which shows only on a view that has
            // a background drawable.
            view.setBackgroundTintList(ColorStateList.valueOf(getThemeColor()));
        }
    }

    public static void applyThemeBackground(View view) {
        if (view != null) {
            // Unlike tintIcon, this replaces the whole background with a solid colour.
            view.setBackgroundColor(getThemeColor());
        }
    }

    /**
     * This method and each one after it to the end of the class only forward to tintIcon, so they
     * behave identically, including doing nothing for a null view.
     */
    public static void applyBackIcon(View view) {
        tintIcon(view);
    }

    public static void applyIconColor(View view) {
        tintIcon(view);
    }

    public static void applyIconTheme(View view) {
        tintIcon(view);
    }

    public static void applyIconTint(View view) {
        tintIcon(view);
    }

    public static void applyRightIcon(View view) {
        tintIcon(view);
    }

    public static void applyTheme(View view) {
        tintIcon(view);
    }

    public static void applyThemeIcon(View view) {
        tintIcon(view);
    }

    public static void applyTint(View view) {
        tintIcon(view);
    }

    public static void applyTitleIcon(View view) {
        tintIcon(view);
    }

    public static void setBackIcon(View view) {
        tintIcon(view);
    }

    public static void styleBackButton(View view) {
        tintIcon(view);
    }

    public static void styleTitleIcon(View view) {
        tintIcon(view);
    }

    public static void styleTitleLeftIcon(View view) {
        tintIcon(view);
    }

    public static void styleTitleRightIcon(View view) {
        tintIcon(view);
    }

    public static void tintBackIcon(View view) {
        tintIcon(view);
    }

    public static void tintImage(View view) {
        tintIcon(view);
    }

    public static void tintImageView(View view) {
        tintIcon(view);
    }

    public static void tintLeftIcon(View view) {
        tintIcon(view);
    }

    public static void tintRightIcon(View view) {
        tintIcon(view);
    }

    public static void tintTitleIcon(View view) {
        tintIcon(view);
    }

}
