/*
 * Looks up the industry label, the industry field and the root layout in the source view and
 * stores them on IdentifyCardActivity. unbind nulls all three and clears its own target, so a
 * second unbind throws IllegalStateException.
 */
package com.britevio.eccalc.ichat.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class IdentifyCardActivity_ViewBinding implements Unbinder {
  private IdentifyCardActivity target;

  public IdentifyCardActivity_ViewBinding(IdentifyCardActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the view is missing or of another type, and names the
    // field in its message.
    target.industryTextView = Utils.findRequiredViewAsType(source, R.id.industry_text_view, "field 'industryTextView'", TextView.class);
    target.industryEditView = Utils.findRequiredViewAsType(source, R.id.industry_edit, "field 'industryEditView'", TextView.class);
    target.rootLinear = Utils.findRequiredViewAsType(source, R.id.rootLinear, "field 'rootLinear'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    IdentifyCardActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.industryTextView = null;
    target.industryEditView = null;
    target.rootLinear = null;
  }
}
