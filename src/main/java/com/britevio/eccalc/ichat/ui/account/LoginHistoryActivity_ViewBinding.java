/*
 * Copies two views out of the given root into LoginHistoryActivity's license check box and
 * agreement text fields, then nulls them on unbind.
 */
package com.britevio.eccalc.ichat.ui.account;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class LoginHistoryActivity_ViewBinding implements Unbinder {
	private LoginHistoryActivity target;

	public LoginHistoryActivity_ViewBinding(LoginHistoryActivity target, View source) {
		this.target = target;

		target.licenseCheckBox = Utils.findRequiredViewAsType(source, R.id.license_check_box, "field 'licenseCheckBox'", CheckBox.class);
		target.agreeLicenseView = Utils.findRequiredViewAsType(source, R.id.agree_license_view, "field 'agreeLicenseView'", TextView.class);
	}

	@Override
	public void unbind() {
		LoginHistoryActivity target = this.target;
		// The target is cleared on the first unbind, so a second call throws here instead of
		// silently re-nulling fields.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.licenseCheckBox = null;
		target.agreeLicenseView = null;
	}
}
