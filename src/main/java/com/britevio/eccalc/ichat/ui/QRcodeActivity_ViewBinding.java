/*
 * ButterKnife binding for QRcodeActivity: the constructor looks up the share button and the link
 * view in the source view, stores them in the activity's fields and routes button clicks to
 * onViewClicked; unbind clears those references again.
 */
package com.britevio.eccalc.ichat.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class QRcodeActivity_ViewBinding implements Unbinder {
    private QRcodeActivity target;

    private View shareButtonView;

    public QRcodeActivity_ViewBinding(final QRcodeActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView fails with the given description if the id is missing from the layout.
        view = Utils.findRequiredView(source, R.id.share_qrcode_btn, "field 'shareQrcodeBtn' and method 'onViewClicked'");
        target.shareQrcodeBtn = Utils.castView(view, R.id.share_qrcode_btn, "field 'shareQrcodeBtn'", Button.class);
        shareButtonView = view;
        // The debouncing listener drops clicks that arrive in quick succession before calling
        // onViewClicked.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked();
            }
        });
        target.linkView = Utils.findRequiredViewAsType(source, R.id.link_view, "field 'linkView'", TextView.class);
    }

    @Override
    public void unbind() {
        QRcodeActivity target = this.target;
        // A second unbind throws, because the first call nulls target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.shareQrcodeBtn = null;
        target.linkView = null;

        shareButtonView.setOnClickListener(null);
        shareButtonView = null;
    }
}
