/*
 * Binds the activity's pull-to-refresh list field to its layout view by id when constructed.
 * unbind clears that field and the stored target and throws if called again.
 */
package com.britevio.eccalc.ichat.ui.message;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.britevio.eccalc.ichat.R;

public class GroupVerifyListActivity_ViewBinding implements Unbinder {
  private GroupVerifyListActivity target;

  public GroupVerifyListActivity_ViewBinding(GroupVerifyListActivity target, View source) {
    this.target = target;

    target.verifyListView = Utils.findRequiredViewAsType(source, R.id.verify_list_view, "field 'verifyListView'", PullToRefreshListView.class);
  }

  @Override
  public void unbind() {
    GroupVerifyListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling the target first makes a second unbind call hit the exception above.
    this.target = null;

    target.verifyListView = null;
  }
}
