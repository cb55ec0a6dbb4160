/*
 * ButterKnife binding that sets searchEdit from R.id.search_et, failing if that view is missing or
 * of another type, and nulls it in unbind, which throws if called twice.
 */
package com.britevio.eccalc.ichat.ui.message;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.view.ClearEditText;

public class InstantMessageActivity_ViewBinding implements Unbinder {
    private InstantMessageActivity target;

    public InstantMessageActivity_ViewBinding(InstantMessageActivity target, View source) {
        this.target = target;

        target.searchEdit = Utils.findRequiredViewAsType(source, R.id.search_et, "field 'searchEdit'", ClearEditText.class);
    }

    @Override
    public void unbind() {
        InstantMessageActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.searchEdit = null;
    }
}
