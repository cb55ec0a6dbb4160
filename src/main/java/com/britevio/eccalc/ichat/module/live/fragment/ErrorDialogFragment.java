package com.britevio.eccalc.ichat.module.live.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.britevio.eccalc.ichat.R;

/**
 * Tells that the live had to stop: shows the "errorMsg" argument (and the "errorCode" when it is
 * not 0); its only button closes the dialog and the screen.
 */
public class ErrorDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int errorCode = args.getInt("errorCode");
        String message = args.getString("errorMsg", "");
        if (errorCode != 0) {
            message = message + " (" + errorCode + ")";
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.commonDialog)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton("确定", (d, which) -> {
                    d.dismiss();
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
