/*
 * Connects PrivacySettingActivity's three @BindView fields to their views and routes taps on the
 * Save button to onViewClicked. The constructor requires each view to exist with the right type.
 * It keeps the Save view so that unbind can detach its listener, and unbind also nulls the fields.
 * Because target is cleared on the first call, a second unbind throws.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.view.SwitchButton;

public class PrivacySettingActivity_ViewBinding implements Unbinder {
  private PrivacySettingActivity target;

  private View saveBtnView;

  public PrivacySettingActivity_ViewBinding(final PrivacySettingActivity target, View source) {
    this.target = target;

    View view;
    target.showPrivateTextview = Utils.findRequiredViewAsType(source, R.id.show_private_textview, "field 'showPrivateTextview'", TextView.class);
    target.privateInfoSwitchbtn = Utils.findRequiredViewAsType(source, R.id.private_info_switchbtn, "field 'privateInfoSwitchbtn'", SwitchButton.class);
    view = Utils.findRequiredView(source, R.id.saveBtn, "field 'saveBtn' and method 'onViewClicked'");
    target.saveBtn = Utils.castView(view, R.id.saveBtn, "field 'saveBtn'", Button.class);
    saveBtnView = view;
    // DebouncingOnClickListener drops rapid repeat taps, so a quick double tap does not start two
    // saves.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    PrivacySettingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.showPrivateTextview = null;
    target.privateInfoSwitchbtn = null;
    target.saveBtn = null;

    // Detaching the listener releases the reference it holds to the activity.
    saveBtnView.setOnClickListener(null);
    saveBtnView = null;
  }
}
