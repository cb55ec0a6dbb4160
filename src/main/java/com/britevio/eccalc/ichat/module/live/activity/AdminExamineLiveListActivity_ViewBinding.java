/*
 * Binds AdminExamineLiveListActivity's title, refresh layout, empty layout and RecyclerView by id.
 * Clicks on the back view go through a debouncing listener to target.onClick. unbind clears those
 * fields and the listener, and it throws if the bindings were already cleared.
 */
package com.britevio.eccalc.ichat.module.live.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public class AdminExamineLiveListActivity_ViewBinding implements Unbinder {
  private AdminExamineLiveListActivity target;

  private View viewBack;

  /**
   * The decor view is the lookup root, so this must run after the activity's layout has been set.
   */
  public AdminExamineLiveListActivity_ViewBinding(AdminExamineLiveListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public AdminExamineLiveListActivity_ViewBinding(final AdminExamineLiveListActivity target,
      View source) {
    this.target = target;

    View view;
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_common_title, "field 'tvTitle'", TextView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout_admin_examine, "field 'refreshLayout'", SmartRefreshLayout.class);
    target.llEmpty = Utils.findRequiredViewAsType(source, R.id.ll_empty_admin_examine, "field 'llEmpty'", LinearLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycle_admin_examine, "field 'recyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.iv_common_back, "method 'onClick'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    AdminExamineLiveListActivity target = this.target;
    // A null target means unbind has already run once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.refreshLayout = null;
    target.llEmpty = null;
    target.recyclerView = null;

    // Removing the listener drops the view's reference to the activity.
    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
