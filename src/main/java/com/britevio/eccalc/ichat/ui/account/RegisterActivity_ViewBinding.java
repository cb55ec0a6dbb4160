/*
 * Puts the hidden image-code layout from the given root into RegisterActivity's field, and clears
 * it once on unbind.
 */
package com.britevio.eccalc.ichat.ui.account;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class RegisterActivity_ViewBinding implements Unbinder {
    private RegisterActivity target;

    public RegisterActivity_ViewBinding(RegisterActivity target, View source) {
        this.target = target;

        target.inputImageCodeLayout = Utils.findRequiredViewAsType(source, R.id.input_image_code_layout, "field 'inputImageCodeLayout'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        RegisterActivity target = this.target;
        // The target is nulled on the first unbind, so any later call throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.inputImageCodeLayout = null;
    }
}
