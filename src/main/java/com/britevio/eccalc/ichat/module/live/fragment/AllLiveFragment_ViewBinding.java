/*
 * Binds the refresh layout, the empty-state view and the list of an AllLiveFragment from its root
 * view by id, and clears those three fields on unbind.
 */
package com.britevio.eccalc.ichat.module.live.fragment;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public class AllLiveFragment_ViewBinding implements Unbinder {
  private AllLiveFragment target;

  public AllLiveFragment_ViewBinding(AllLiveFragment target, View source) {
    this.target = target;

    // Each required lookup throws if the id is missing or names a view of another type.
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout_all_live, "field 'refreshLayout'", SmartRefreshLayout.class);
    target.llEmpty = Utils.findRequiredViewAsType(source, R.id.ll_empty_my_live, "field 'llEmpty'", LinearLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycle_my_live, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    AllLiveFragment target = this.target;
    // Because target is nulled before the fields, any later unbind call throws rather than
    // clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.refreshLayout = null;
    target.llEmpty = null;
    target.recyclerView = null;
  }
}
