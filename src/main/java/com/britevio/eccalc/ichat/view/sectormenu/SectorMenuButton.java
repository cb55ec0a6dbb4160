/*
 * Makes a FrameLayout holding one image into a button that opens a fan menu over the whole
 * activity. setItems numbers the items and shows item 0's icon on the button. A tap calls
 * openMenu, which adds a full-screen overlay to the activity's content view. The overlay holds
 * items 1 to n-1 on an arc around the button's centre, with a rotated copy of the button on top,
 * and a blurred screenshot becomes its background when ready. close removes and clears the
 * overlay, and the open flag keeps open and close from running twice.
 */
package com.britevio.eccalc.ichat.view.sectormenu;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab bar button that opens a fan of menu items. The first item given to setItems is the button
 * itself; a tap on it lays the other items on an arc above it (over a blurred, dimmed copy of
 * the screen). A tap on an item reports its index (1 and up) to onItemSelected and closes the
 * fan; a tap elsewhere closes it. Open and close are reported too.
 */
public class SectorMenuButton extends FrameLayout {

    private static final float FROM_DEGREE = 200f;
    private static final float TO_DEGREE = 340f;

    private final List<SectorMenuItem> items = new ArrayList<>();
    private final ImageView mainButton;
    /**
     * Taps on the main button that the guard reports as repeats are ignored.
     */
    private final RepeatClickGuard clickGuard = new RepeatClickGuard(300);
    private SectorMenuListener listener;
    /**
     * Non-null only while the fan is open; a pending blur also compares against it.
     */
    private FrameLayout overlay;
    private boolean open;

    public SectorMenuButton(Context context) {
        this(context, null);
    }

    public SectorMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainButton = new ImageView(context);
        mainButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(mainButton, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mainButton.setOnClickListener(v -> {
            if (clickGuard.isRepeatClick()) {
                return;
            }
            if (open) {
                close();
            } else {
                openMenu();
            }
        });
    }

    public void setItems(List<SectorMenuItem> buttonItems) {
        items.clear();
        if (buttonItems != null) {
            for (int i = 0; i < buttonItems.size(); i++) {
                SectorMenuItem item = buttonItems.get(i);
                // Each item learns its position and, after the loop, the total count including
                // item 0.
                item.setIndex(i);
                items.add(item);
            }
            for (SectorMenuItem item : items) {
                item.setCount(items.size());
            }
        }
        mainButton.setImageDrawable(items.isEmpty() ? null : items.get(0).getIcon());
    }

    public void setButtonEventListener(SectorMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Unwraps ContextWrapper layers until an Activity turns up; it returns null when there is
     * none, and openMenu then does nothing.
     */
    private Activity findActivity() {
        Context c = getContext();
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    private void openMenu() {
        Activity activity = findActivity();
        // With fewer than two items there is nothing to fan out, and open stays false.
        if (activity == null || items.size() < 2) {
            return;
        }
        final ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        open = true;
        float density = getResources().getDisplayMetrics().density;
        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0x99000000);
        overlay.setOnClickListener(v -> close());
        // The screenshot is taken before the overlay joins the content view, so the overlay is not
        // in it.
        blurBackground(activity, content);

        int[] contentLoc = new int[2];
        content.getLocationOnScreen(contentLoc);
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        // Screen positions are made relative to the content view, because the overlay's margins
        // are measured from its top-left corner.
        int centerX = loc[0] - contentLoc[0] + getWidth() / 2;
        int centerY = loc[1] - contentLoc[1] + getHeight() / 2;
        int count = items.size() - 1;
        int radius = (int) (110 * density);
        ArcPointCalculator arc = new ArcPointCalculator(FROM_DEGREE, TO_DEGREE, count);
        for (int i = 1; i < items.size(); i++) {
            final SectorMenuItem item = items.get(i);
            // An item size of 0 or less falls back to 52 dp, which is 104 px at density 2;
            // subtracting half of it centres the icon on its arc point.
            int size = (int) ((item.getSize() > 0 ? item.getSize() : 52) * density);
            ImageView iv = new ImageView(activity);
            iv.setImageDrawable(item.getIcon());
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setEnabled(item.isEnabled());
            LayoutParams lp = new LayoutParams(size, size);
            // i runs from 1 to count and is passed unchanged to the arc calculator built for count
            // points.
            lp.leftMargin = centerX + arc.getX(radius, i) - size / 2;
            lp.topMargin = centerY + arc.getY(radius, i) - size / 2;
            final int index = i;
            iv.setOnClickListener(v -> {
                // Only the tapped item is marked selected, and the menu closes before the listener
                // hears the index: with items main, A and B, a tap on B reports 2.
                for (SectorMenuItem it : items) {
                    it.setSelected(it == item);
                }
                close();
                if (listener != null) {
                    listener.onItemSelected(index);
                }
            });
            overlay.addView(iv, lp);
        }
        // the main button stays on top so a second tap closes the fan
        ImageView closeButton = new ImageView(activity);
        closeButton.setImageDrawable(items.get(0).getIcon());
        closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        closeButton.setRotation(45);
        // Same size as the real button and centred on the same point, so it covers it exactly.
        LayoutParams clp = new LayoutParams(getWidth(), getHeight());
        clp.leftMargin = centerX - getWidth() / 2;
        clp.topMargin = centerY - getHeight() / 2;
        closeButton.setOnClickListener(v -> close());
        overlay.addView(closeButton, clp);
        content.addView(overlay, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) {
            listener.onOpen();
        }
    }

    private void blurBackground(Activity activity, View content) {
        // A view that has not been laid out can't be captured, so the overlay keeps only its dim
        // colour.
        if (content.getWidth() == 0 || content.getHeight() == 0) {
            return;
        }
        try {
            Bitmap shot = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
            content.draw(new Canvas(shot));
            final FrameLayout target = overlay;
            BitmapBlurTask task = new BitmapBlurTask();
            task.setParams(bitmap -> {
                // The blur is applied only if this same overlay is still open; once close sets
                // overlay to null, or a new open creates another, the result is dropped.
                if (target == overlay && bitmap != null) {
                    BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
                    d.setColorFilter(0x66000000, android.graphics.PorterDuff.Mode.SRC_ATOP);
                    target.setBackground(d);
                }
            }, activity, shot, 15f);
            task.execute();
        } catch (RuntimeException | OutOfMemoryError e) {
            // no blur on this device: the dimmed background stays
        }
    }

    private void close() {
        // A second call, e.g. from both the overlay and the copy button, does nothing after the
        // first.
        if (!open) {
            return;
        }
        open = false;
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        overlay = null;
        if (listener != null) {
            listener.onClose();
        }
    }
}
