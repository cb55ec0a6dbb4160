/*
 * Handles touches on a TextView's clickable spans inside list rows. A touch on a link is consumed
 * and opens the link on release, while a touch beside a link returns false so the row keeps its
 * own click.
 */
package com.britevio.eccalc.ichat.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Lets the links of a text in a list row be tapped, while a tap beside them still goes to the row.
 */
public class ClickableLinkMovement extends LinkMovementMethod {

    private static ClickableLinkMovement sharedInstance;

    /**
     * Created on first use; the method is synchronized so concurrent first calls share one
     * instance.
     */
    public static synchronized ClickableLinkMovement getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ClickableLinkMovement();
        }
        return sharedInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            // Turns the touch point into text-layout coordinates by removing padding and adding
            // the scroll offset, so the offset lookup matches what is drawn.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            if (layout == null) {
                return false;
            }
            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);
            ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
            if (links.length == 0) {
                // Not on a link: let the row handle the touch.
                return false;
            }
            if (action == MotionEvent.ACTION_UP) {
                links[0].onClick(widget);
            }
            // Returning true on ACTION_DOWN over a link claims the gesture, so its ACTION_UP comes
            // back here.
            return true;
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
