/*
 * Binds one AdminExamineAdapter row. The constructor finds the row's container, cover image, title
 * and author name views in the item view and assigns them to the holder's fields; unbind sets
 * those fields back to null. Every lookup is required, so a row layout missing one of these ids
 * fails at bind time.
 */
package com.britevio.eccalc.ichat.module.live.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class AdminExamineAdapter$LiveViewHolder_ViewBinding implements Unbinder {
  private AdminExamineAdapter.LiveViewHolder target;

  public AdminExamineAdapter$LiveViewHolder_ViewBinding(AdminExamineAdapter.LiveViewHolder target,
      View source) {
    this.target = target;

    target.llItemLive = Utils.findRequiredViewAsType(source, R.id.ll_item_admin_examine, "field 'llItemLive'", LinearLayout.class);
    target.ivCover = Utils.findRequiredViewAsType(source, R.id.iv_item_admin_examine_cover, "field 'ivCover'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_item_admin_examine_title, "field 'tvTitle'", TextView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_item_admin_examine_name, "field 'tvName'", TextView.class);
  }

  @Override
  public void unbind() {
    AdminExamineAdapter.LiveViewHolder target = this.target;
    // Unbinding can happen only once; a second call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llItemLive = null;
    target.ivCover = null;
    target.tvTitle = null;
    target.tvName = null;
  }
}
