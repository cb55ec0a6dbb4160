/*
 * Builds an AlertDialog whose body is the inflated custom_dialog layout, filled with the given
 * icon, title and message, and returns it without showing it. Each of the two buttons is added
 * only when both its label and its listener are non-null, so a null in either leaves that button
 * out.
 */
package com.britevio.eccalc.ichat.call;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;

public class CustomDialog {

    public static AlertDialog createDialog(Context context, int iconResource, String title, String message,
                                           String positiveString, DialogInterface.OnClickListener positiveListener,
                                           String negativeString, DialogInterface.OnClickListener negativeListener) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with a null parent because the builder's setView attaches it
        // later, so the root's XML layout params are not applied by the inflater.
        final View layout = inflater.inflate(R.layout.custom_dialog, null);

        ((ImageView) layout.findViewById(R.id.custom_dialog_imageView_icon)).setImageResource(iconResource);

        ((TextView) layout.findViewById(R.id.custom_dialog_textView_title)).setText(title != null ? title : "");
        ((TextView) layout.findViewById(R.id.custom_dialog_textView_msg)).setText(message);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setView(layout);

        if (positiveListener != null && positiveString != null) {
            dialogBuilder.setPositiveButton(positiveString, positiveListener);
        }
        if (negativeListener != null && negativeString != null) {
            dialogBuilder.setNegativeButton(negativeString, negativeListener);
        }

        return dialogBuilder.create();
    }
}
