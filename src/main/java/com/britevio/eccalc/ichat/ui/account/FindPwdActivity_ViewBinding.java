/*
 * Binds the activity's six annotated view fields by looking each one up in the source view by id
 * and type, and assigns them directly. unbind() nulls those fields and the stored target, so
 * calling unbind a second time throws IllegalStateException.
 */
package com.britevio.eccalc.ichat.ui.account;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class FindPwdActivity_ViewBinding implements Unbinder {
  private FindPwdActivity target;

  public FindPwdActivity_ViewBinding(FindPwdActivity target, View source) {
    this.target = target;

    // A required view that is missing or of another type makes the lookup fail. The quoted field
    // description is used in that error message.
    target.inputImageCodeLayout = Utils.findRequiredViewAsType(source, R.id.input_image_code_layout, "field 'inputImageCodeLayout'", LinearLayout.class);
    target.toyouNumView = Utils.findRequiredViewAsType(source, R.id.toyou_num_view, "field 'toyouNumView'", TextView.class);
    target.phoneNumTitleView = Utils.findRequiredViewAsType(source, R.id.phone_num_title_view, "field 'phoneNumTitleView'", TextView.class);
    target.phoneNumView = Utils.findRequiredViewAsType(source, R.id.phone_num_view, "field 'phoneNumView'", TextView.class);
    target.modifyLayout = Utils.findRequiredViewAsType(source, R.id.modify_layout, "field 'modifyLayout'", LinearLayout.class);
    target.inputPhoneLayout = Utils.findRequiredViewAsType(source, R.id.input_phone_layout, "field 'inputPhoneLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    FindPwdActivity target = this.target;
    // A null target means unbind already ran, so the second call is refused.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.inputImageCodeLayout = null;
    target.toyouNumView = null;
    target.phoneNumTitleView = null;
    target.phoneNumView = null;
    target.modifyLayout = null;
    target.inputPhoneLayout = null;
  }
}
