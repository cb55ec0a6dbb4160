/*
 * Looks up dialRootLayout on DialActivity by id from the source view, failing if it is missing or
 * of another type. unbind clears it, and a second unbind throws IllegalStateException.
 */
package com.britevio.eccalc.ichat.ui.dail;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class DialActivity_ViewBinding implements Unbinder {
  private DialActivity target;

  public DialActivity_ViewBinding(DialActivity target, View source) {
    this.target = target;

    target.dialRootLayout = Utils.findRequiredViewAsType(source, R.id.dial_root_layout, "field 'dialRootLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    DialActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dialRootLayout = null;
  }
}
