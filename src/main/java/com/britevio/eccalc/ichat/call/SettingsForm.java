/*
 * Builds a form in code. The constructor sets the activity's title and replaces its content with a
 * scroll view holding a vertical column. Each add call appends widgets to the end of that column
 * and returns the input widget for the caller to read later. Screens show fields in the order they
 * add them, and must create the form before adding anything.
 */
package com.britevio.eccalc.ichat.call;

import android.app.Activity;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A settings form built in code: a scrolling column of labelled text fields and check boxes, used
 * by the SIP settings screens that have no layout of their own.
 */
final class SettingsForm {

    private final Activity activity;
    private final LinearLayout column;

    SettingsForm(Activity activity, String title) {
        this.activity = activity;
        activity.setTitle(title);
        column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // 16 dp is converted to pixels for the current screen, e.g. 32 px at density 2.0.
        int pad = dp(16);
        column.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(activity);
        // The column wraps its content height, so the scroll view can scroll it when the fields
        // outgrow the screen.
        scroll.addView(column, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(scroll);
    }

    EditText addText(String label, String value, int inputType) {
        TextView labelView = new TextView(activity);
        labelView.setText(label);
        // The label gets 8 dp of top space to separate it from the widget above; the field follows
        // directly below its label.
        labelView.setPadding(0, dp(8), 0, 0);
        column.addView(labelView);
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        // Callers pass flags here, such as numeric or password input; the one-argument overload
        // uses plain text.
        field.setInputType(inputType);
        field.setText(value);
        column.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return field;
    }

    EditText addText(String label, String value) {
        return addText(label, value, InputType.TYPE_CLASS_TEXT);
    }

    CheckBox addCheck(String label, boolean checked) {
        CheckBox box = new CheckBox(activity);
        box.setText(label);
        box.setChecked(checked);
        column.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return box;
    }

    private int dp(float value) {
        // The int cast truncates, e.g. 8 dp at density 1.33 is 10.64 and becomes 10 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }
}
