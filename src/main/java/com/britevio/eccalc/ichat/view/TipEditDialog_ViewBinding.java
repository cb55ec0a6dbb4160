/*
 * Assigns TipEditDialog's view fields from a source view by resource id and nulls them again on
 * unbind. The constructor does every lookup at once, and findRequiredViewAsType throws if an id is
 * absent or the view is not of the expected type, naming the field in its message.
 */
package com.britevio.eccalc.ichat.view;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class TipEditDialog_ViewBinding implements Unbinder {
  private TipEditDialog target;

  public TipEditDialog_ViewBinding(TipEditDialog target, View source) {
    this.target = target;

    target.remindContentTv = Utils.findRequiredViewAsType(source, R.id.remind_content_tv, "field 'remindContentTv'", TextView.class);
    target.editRequestView = Utils.findRequiredViewAsType(source, R.id.edit_request_view, "field 'editRequestView'", EditText.class);
    target.confirmView = Utils.findRequiredViewAsType(source, R.id.confirm_view, "field 'confirmView'", TextView.class);
    target.cancelView = Utils.findRequiredViewAsType(source, R.id.cancel_view, "field 'cancelView'", TextView.class);
    target.tipView = Utils.findRequiredViewAsType(source, R.id.tip_view, "field 'tipView'", TextView.class);
  }

  @Override
  public void unbind() {
    TipEditDialog target = this.target;
    // Unbinding works once; target is nulled below, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.remindContentTv = null;
    target.editRequestView = null;
    target.confirmView = null;
    target.cancelView = null;
    target.tipView = null;
  }
}
