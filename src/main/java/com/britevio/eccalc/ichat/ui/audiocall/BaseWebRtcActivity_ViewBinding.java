/*
 * Binds the activity's rootLayout field to the root_layout LinearLayout inside the source view,
 * and clears that reference on unbind.
 */
package com.britevio.eccalc.ichat.ui.audiocall;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class BaseWebRtcActivity_ViewBinding implements Unbinder {
  private BaseWebRtcActivity target;

  public BaseWebRtcActivity_ViewBinding(BaseWebRtcActivity target, View source) {
    this.target = target;

    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'rootLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    BaseWebRtcActivity target = this.target;
    // Calling unbind a second time throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootLayout = null;
  }
}
