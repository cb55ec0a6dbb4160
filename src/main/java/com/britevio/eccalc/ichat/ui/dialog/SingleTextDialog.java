/*
 * A BaseDialog subclass showing a title and a text message with one themed confirm button. Links
 * in the text are made clickable. Confirm closes the dialog first and then calls the optional
 * listener with the clicked view.
 */
package com.britevio.eccalc.ichat.ui.dialog;

import android.app.Activity;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.dialog.base.BaseDialog;
import com.britevio.eccalc.ichat.util.ThemeUtil;

public class SingleTextDialog extends BaseDialog {
    /**
     * Named this way because contentView is the inherited root view that the children are looked
     * up on.
     */
    private TextView contentView2;
    private TextView titleView;
    private Button sureButton;
    private View.OnClickListener confirmListener;

    public SingleTextDialog(Activity mContext, String title, String content, View.OnClickListener confirmListener) {
        layoutId = R.layout.dialog_sigle_text;
        this.activity = mContext;
        // Assigned before inflateView, though the click handler reads it only when the button is
        // pressed.
        this.confirmListener = confirmListener;
        inflateView();
        titleView.setText(title);
        contentView2.setText(content);
    }

    public SingleTextDialog(Activity mContext, String title, String content, View.OnClickListener confirmListener, boolean cancelable) {
        this(mContext, title, content, confirmListener);
        // Set only after the four-argument constructor has already inflated the views.
        this.cancelable = cancelable;
    }

    @Override
    protected void inflateView() {
        super.inflateView();

        titleView = (TextView) contentView.findViewById(R.id.title);
        contentView2 = (TextView) contentView.findViewById(R.id.content);
        sureButton = (Button) contentView.findViewById(R.id.sure_btn);
        // Turns web addresses, email addresses, phone numbers and map addresses in the content
        // into tappable links.
        contentView2.setAutoLinkMask(Linkify.ALL);
        sureButton.setBackground(ThemeUtil.getButtonBackground());
        sureButton.setText(InternationalizationHelper.getString("JX_Confirm"));
        sureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing comes first, so a null listener still leaves a working OK button, and
                // the listener runs with the dialog already dismissed.
                dialog.dismiss();
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }
            }
        });
    }
}
