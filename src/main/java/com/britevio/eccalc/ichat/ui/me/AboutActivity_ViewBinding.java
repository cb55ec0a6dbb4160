/*
 * Butter Knife binding for AboutActivity: finds license_tv and stores it in licenseTv, and sends
 * clicks from it and rl_about_protocol to onViewClicked through debouncing listeners; unbind
 * reverses this.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class AboutActivity_ViewBinding implements Unbinder {
  private AboutActivity target;

  private View licenseClickView;
  private View protocolView;

  public AboutActivity_ViewBinding(AboutActivity target, View source) {
    this.target = target;

    View view;
    // Fails with this description if the id is missing from the layout.
    view =Utils.findRequiredView(source, R.id.license_tv, "field 'licenseTv' and method 'onViewClicked'");
    target.licenseTv =Utils.castView(view, R.id.license_tv, "field 'licenseTv'", TextView.class);
    licenseClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view =Utils.findRequiredView(source, R.id.rl_about_protocol, "method 'onViewClicked'");
    protocolView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    AboutActivity target = this.target;
    // A second unbind throws, because the first clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.licenseTv = null;

    // Removing the listeners stops the views from calling back into the activity.
    licenseClickView.setOnClickListener(null);
    licenseClickView = null;
    protocolView.setOnClickListener(null);
    protocolView = null;
  }
}
