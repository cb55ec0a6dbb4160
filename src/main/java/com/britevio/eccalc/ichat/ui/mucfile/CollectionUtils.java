package com.britevio.eccalc.ichat.ui.mucfile;

import android.view.View;
import android.view.ViewGroup;

/**
 * Layout helpers of the pickers.
 */
public class CollectionUtils {

    /**
     * The height the view wants at its own width, measured before it is laid out (0 for a null
     * view). A view with an exact layout height reports that height.
     */
    public static int measureHeight(View view) {
        if (view == null) {
            return 0;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int heightSpec;
        if (lp != null && lp.height > 0) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY);
        } else {
            heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredHeight();
    }
}
