// Stand-in for the Android-PickerView library (not served on Maven Central): told every time a
// wheel of the time picker moves.
package com.bigkoo.pickerview.listener;

import java.util.Date;

public interface OnTimeSelectChangeListener {
    void onTimeSelectChanged(Date date);
}
