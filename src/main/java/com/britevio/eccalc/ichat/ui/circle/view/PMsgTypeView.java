package com.britevio.eccalc.ichat.ui.circle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base of the views that show the typed part (audio, video ...) of a public message.
 */
public class PMsgTypeView extends FrameLayout {

    public PMsgTypeView(Context context) {
        super(context);
    }

    public PMsgTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PMsgTypeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
