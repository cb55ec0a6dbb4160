/*
 * Wires one dialer key view: it stores the key's int tag and click listener and fills in its digit
 * and letter labels.
 */
package com.britevio.eccalc.ichat.call;

import android.view.View;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;

public class DialerButtonBinder {

    public static void bindDialerButton(View dialerButton, String numbers, String letters, int tag, View.OnClickListener clickListener){
        // The tag lets one shared listener tell which key was pressed.
        dialerButton.setTag(tag);
        dialerButton.setOnClickListener(clickListener);

        ((TextView)dialerButton.findViewById(R.id.view_dialer_button_text_textView_num)).setText(numbers);
        ((TextView)dialerButton.findViewById(R.id.view_dialer_button_text_textView_text)).setText(letters);
    }
}
