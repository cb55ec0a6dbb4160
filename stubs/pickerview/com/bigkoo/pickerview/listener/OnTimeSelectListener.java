// Stand-in for the Android-PickerView library (not served on Maven Central): told the chosen
// time when the picker's confirm button is pressed.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
