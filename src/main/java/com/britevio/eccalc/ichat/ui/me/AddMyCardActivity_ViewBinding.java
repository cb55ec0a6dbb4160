/*
 * Sets the three @BindView fields of AddMyCardActivity from a root view, and sets them back to
 * null when unbound.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class AddMyCardActivity_ViewBinding implements Unbinder {
    private AddMyCardActivity target;

    public AddMyCardActivity_ViewBinding(AddMyCardActivity target, View source) {
        this.target = target;

        // Each lookup finds the id in source and casts it to the given type. The quoted field name
        // appears in the exception if a view is missing or has the wrong type.
        target.industryTextView = Utils.findRequiredViewAsType(source, R.id.industry_text_view, "field 'industryTextView'", TextView.class);
        target.industryEditView = Utils.findRequiredViewAsType(source, R.id.industry_edit, "field 'industryEditView'", TextView.class);
        target.rootLinear = Utils.findRequiredViewAsType(source, R.id.rootLinear, "field 'rootLinear'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        AddMyCardActivity target = this.target;
        // target is set to null before the fields are cleared, so a second unbind call throws
        // instead of running again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.industryTextView = null;
        target.industryEditView = null;
        target.rootLinear = null;
    }
}
