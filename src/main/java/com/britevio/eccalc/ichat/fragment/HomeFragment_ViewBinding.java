/*
 * Binds the home screen's live indicator image into HomeFragment by looking it up in the source
 * view, and clears that reference on unbind. Calling unbind a second time throws, because the
 * target is already null.
 */
package com.britevio.eccalc.ichat.fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class HomeFragment_ViewBinding implements Unbinder {
  private HomeFragment target;

  public HomeFragment_ViewBinding(HomeFragment target, View source) {
    this.target = target;

    target.ivLiveOn = Utils.findRequiredViewAsType(source, R.id.iv_live_on, "field 'ivLiveOn'", ImageView.class);
  }

  @Override
  public void unbind() {
    HomeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivLiveOn = null;
  }
}
