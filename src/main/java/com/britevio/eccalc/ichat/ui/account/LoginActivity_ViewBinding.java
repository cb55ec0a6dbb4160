/*
 * Binds the license checkbox and the agreement text view of a LoginActivity from a source view,
 * failing if either id is absent or has the wrong type. unbind clears both fields again.
 */
package com.britevio.eccalc.ichat.ui.account;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    target.licenseCheckBox = Utils.findRequiredViewAsType(source,
        R.id.license_check_box, "field 'licenseCheckBox'", CheckBox.class);
    target.agreeLicenseView = Utils.findRequiredViewAsType(source,
        R.id.agree_license_view, "field 'agreeLicenseView'", TextView.class);
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // After the first unbind the target is null, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.licenseCheckBox = null;
    target.agreeLicenseView = null;
  }
}
