/*
 * Binds the flag ListView of SelectFlagActivity when ButterKnife.bind runs, and clears it again in
 * unbind.
 */
package com.britevio.eccalc.ichat.ui.tool;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class SelectFlagActivity_ViewBinding implements Unbinder {
  private SelectFlagActivity target;

  public SelectFlagActivity_ViewBinding(SelectFlagActivity target, View source) {
    this.target = target;

    target.flagListView = Utils.findRequiredViewAsType(source, R.id.flag_list_view, "field 'flagListView'", ListView.class);
  }

  @Override
  public void unbind() {
    SelectFlagActivity target = this.target;
    // Unbind works only once, because the target is dropped here; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.flagListView = null;
  }
}
