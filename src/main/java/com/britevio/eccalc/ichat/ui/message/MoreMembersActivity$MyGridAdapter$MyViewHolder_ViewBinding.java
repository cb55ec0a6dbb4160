/*
 * Gives a member grid cell's holder its avatar, delete button, clickable layout and name label.
 * Each view is looked up in the cell view by id and checked against its expected type. unbind
 * clears the four fields again.
 */
package com.britevio.eccalc.ichat.ui.message;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.view.CircleImageView;

public class MoreMembersActivity$MyGridAdapter$MyViewHolder_ViewBinding implements Unbinder {
  private MoreMembersActivity.MyGridAdapter.MyViewHolder target;

  public MoreMembersActivity$MyGridAdapter$MyViewHolder_ViewBinding(MoreMembersActivity.MyGridAdapter.MyViewHolder target,
      View source) {
    this.target = target;

    target.headImageView = Utils.findRequiredViewAsType(source, R.id.content, "field 'headImageView'", CircleImageView.class);
    target.deleteBtn = Utils.findRequiredViewAsType(source, R.id.btn_del, "field 'deleteBtn'", Button.class);
    target.mucLayout = Utils.findRequiredViewAsType(source, R.id.muc_ava, "field 'mucLayout'", RelativeLayout.class);
    target.memberNameView = Utils.findRequiredViewAsType(source, R.id.member_name, "field 'memberNameView'", TextView.class);
  }

  @Override
  public void unbind() {
    MoreMembersActivity.MyGridAdapter.MyViewHolder target = this.target;
    // A second unbind fails here, because target was set to null the first time; this keeps the
    // holder's fields from being cleared twice without notice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headImageView = null;
    target.deleteBtn = null;
    target.mucLayout = null;
    target.memberNameView = null;
  }
}
