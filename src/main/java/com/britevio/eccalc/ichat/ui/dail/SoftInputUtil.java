package com.britevio.eccalc.ichat.ui.dail;

import android.app.Activity;
import android.view.WindowManager;

public class SoftInputUtil {
    /**
     * Keep the soft keyboard of an Activity always hidden
     */
    public static void adjustSoftInput(Activity activity) {
        // The keyboard is kept hidden whenever this window receives focus.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
