/*
 * Shows a dialog with a time and a member count from the fragment's arguments, and closes both the
 * dialog and its activity from the cancel button.
 */
package com.britevio.eccalc.ichat.module.live.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;

public class FinishDetailDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog mDetailDialog = new Dialog(getActivity(), R.style.commonDialog);
        mDetailDialog.setContentView(R.layout.dialog_publish_detail);

        mDetailDialog.setCancelable(false);

        TextView canceTextView = (TextView) mDetailDialog.findViewById(R.id.anchor_btn_cancel);
        canceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDetailDialog.dismiss();
                // Finishing the hosting activity after the dismiss means this button ends that
                // screen as well.
                FinishDetailDialogFragment.this.getActivity().finish();
            }
        });

        TextView timeTextView = (TextView) mDetailDialog.findViewById(R.id.tv_time);
        TextView membersTextView = (TextView) mDetailDialog.findViewById(R.id.tv_members);
        // Arguments must be set before the dialog is shown, or getArguments returns null here;
        // both values are read as strings.
        timeTextView.setText(getArguments().getString("time"));
        membersTextView.setText(getArguments().getString("totalMemberCount"));

        return mDetailDialog;
    }
}
