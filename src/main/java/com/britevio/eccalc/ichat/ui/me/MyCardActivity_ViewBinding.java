/*
 * Fills MyCardActivity's three @BindView fields from a root view and sets them back to null in
 * unbind, which throws if called a second time.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class MyCardActivity_ViewBinding implements Unbinder {
  private MyCardActivity target;

  public MyCardActivity_ViewBinding(MyCardActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing from source or its view is not of the named class,
    // so the layout must contain all three.
    target.industryTextView = Utils.findRequiredViewAsType(source, R.id.industry_text_view, "field 'industryTextView'", TextView.class);
    target.industryEdit = Utils.findRequiredViewAsType(source, R.id.industry_edit, "field 'industryEdit'", TextView.class);
    target.rootLinear = Utils.findRequiredViewAsType(source, R.id.rootLinear, "field 'rootLinear'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    MyCardActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.industryTextView = null;
    target.industryEdit = null;
    target.rootLinear = null;
  }
}
