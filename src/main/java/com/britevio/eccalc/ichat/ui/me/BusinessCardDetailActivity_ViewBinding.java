/*
 * Looks up the two industry TextViews by id in the given view and writes them into the activity's
 * fields. findRequiredViewAsType fails if a view is missing or has another type. unbind nulls
 * those fields and the target, so a second unbind throws IllegalStateException.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class BusinessCardDetailActivity_ViewBinding implements Unbinder {
  private BusinessCardDetailActivity target;

  public BusinessCardDetailActivity_ViewBinding(BusinessCardDetailActivity target, View source) {
    this.target = target;

    target.industryTitleView = Utils.findRequiredViewAsType(source, R.id.industry_title_view, "field 'industryTitleView'", TextView.class);
    target.industryTextView = Utils.findRequiredViewAsType(source, R.id.industry_view, "field 'industryTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    BusinessCardDetailActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.industryTitleView = null;
    target.industryTextView = null;
  }
}
