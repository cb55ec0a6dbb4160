/*
 * Butter Knife binding for MyLiveFragment. The constructor finds the four annotated views in the
 * inflated layout, assigns them to the fragment's fields, and attaches click listeners that
 * forward to the fragment's onClick for the apply row and the empty-state apply text. unbind
 * reverses this by clearing the fields and detaching the listeners, and it may run only once.
 */
package com.britevio.eccalc.ichat.module.live.fragment;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public class MyLiveFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind is detected.
   */
  private MyLiveFragment target;

  /**
   * Kept only so unbind can detach the listener. The empty-state text has no field in the
   * fragment, so its view is held only in tvEmptyApplyView.
   */
  private View llApplyLiveView;

  private View tvEmptyApplyView;

  public MyLiveFragment_ViewBinding(final MyLiveFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the id is missing from the layout or the view has another type. The quoted text
    // names the field in that error.
    target.llEmpty = Utils.findRequiredViewAsType(source, R.id.ll_empty_my_live, "field 'llEmpty'", LinearLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycle_my_live, "field 'recyclerView'", RecyclerView.class);
    // The apply row is both a field and a click target, so it is found once, cast separately, and
    // stored for unbind.
    view = Utils.findRequiredView(source, R.id.ll_my_live_apply_live, "field 'llApplyLive' and method 'onClick'");
    target.llApplyLive = Utils.castView(view, R.id.ll_my_live_apply_live, "field 'llApplyLive'", LinearLayout.class);
    llApplyLiveView = view;
    // Forwards to onClick, where DuplicateActionFilter adds its own per-id check.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout_my_live, "field 'refreshLayout'", SmartRefreshLayout.class);
    view = Utils.findRequiredView(source, R.id.tv_my_live_empty_apply, "method 'onClick'");
    tvEmptyApplyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    MyLiveFragment target = this.target;
    // The second call throws instead of silently passing, because the first call nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llEmpty = null;
    target.recyclerView = null;
    target.llApplyLive = null;
    target.refreshLayout = null;

    // Listeners are removed so the views no longer reach the fragment through the forwarding
    // callbacks.
    llApplyLiveView.setOnClickListener(null);
    llApplyLiveView = null;
    tvEmptyApplyView.setOnClickListener(null);
    tvEmptyApplyView = null;
  }
}
