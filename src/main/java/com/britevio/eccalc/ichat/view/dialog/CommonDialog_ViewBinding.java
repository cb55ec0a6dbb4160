/*
 * Assigns CommonDialog's six view fields from the inflated layout and clears them again in unbind,
 * following ButterKnife's binder pattern. The constructor looks up each id under source, and
 * unbind may be called only once.
 */
package com.britevio.eccalc.ichat.view.dialog;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class CommonDialog_ViewBinding implements Unbinder {
  private CommonDialog target;

  public CommonDialog_ViewBinding(CommonDialog target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view has another type, so a
    // layout without these views fails at bind time rather than later in refreshViews.
    target.mTextContentFirst = Utils.findRequiredViewAsType(source, R.id.text_content_first, "field 'mTextContentFirst'", TextView.class);
    target.mTextContentSecond = Utils.findRequiredViewAsType(source, R.id.text_content_second, "field 'mTextContentSecond'", TextView.class);
    target.mTextSingle = Utils.findRequiredViewAsType(source, R.id.text_single, "field 'mTextSingle'", TextView.class);
    target.mLayoutDouble = Utils.findRequiredViewAsType(source, R.id.layout_double, "field 'mLayoutDouble'", LinearLayout.class);
    target.mTextLeft = Utils.findRequiredViewAsType(source, R.id.text_left, "field 'mTextLeft'", TextView.class);
    target.mTextRight = Utils.findRequiredViewAsType(source, R.id.text_right, "field 'mTextRight'", TextView.class);
  }

  @Override
  public void unbind() {
    CommonDialog target = this.target;
    // A second unbind finds target already null and throws instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTextContentFirst = null;
    target.mTextContentSecond = null;
    target.mTextSingle = null;
    target.mLayoutDouble = null;
    target.mTextLeft = null;
    target.mTextRight = null;
  }
}
