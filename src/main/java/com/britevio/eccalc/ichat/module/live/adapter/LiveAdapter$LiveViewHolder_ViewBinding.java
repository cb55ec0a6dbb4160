/*
 * Fills the eight view fields of a LiveAdapter.LiveViewHolder from its row view and clears them
 * again. The constructor looks each view up by id and casts it to the field's type. unbind nulls
 * every field and the stored target, so it can run only once per binding.
 */
package com.britevio.eccalc.ichat.module.live.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class LiveAdapter$LiveViewHolder_ViewBinding implements Unbinder {
  private LiveAdapter.LiveViewHolder target;

  public LiveAdapter$LiveViewHolder_ViewBinding(LiveAdapter.LiveViewHolder target, View source) {
    this.target = target;

    // Each lookup fails with an exception when the id is absent from the row view or names a view
    // of another type, and the quoted field name goes into that error message.
    target.llItemLive = Utils.findRequiredViewAsType(source, R.id.ll_item_live, "field 'llItemLive'", LinearLayout.class);
    target.ivCover = Utils.findRequiredViewAsType(source, R.id.iv_item_live_cover, "field 'ivCover'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_item_live_title, "field 'tvTitle'", TextView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_item_live_name, "field 'tvName'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_item_live_time, "field 'tvTime'", TextView.class);
    target.ivDelete = Utils.findRequiredViewAsType(source, R.id.iv_item_live_delete, "field 'ivDelete'", ImageView.class);
    target.ivEdit = Utils.findRequiredViewAsType(source, R.id.iv_item_live_edit, "field 'ivEdit'", ImageView.class);
    target.ivLiveOn = Utils.findRequiredViewAsType(source, R.id.iv_live_on, "field 'ivLiveOn'", ImageView.class);
  }

  @Override
  public void unbind() {
    LiveAdapter.LiveViewHolder target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llItemLive = null;
    target.ivCover = null;
    target.tvTitle = null;
    target.tvName = null;
    target.tvTime = null;
    target.ivDelete = null;
    target.ivEdit = null;
    target.ivLiveOn = null;
  }
}
