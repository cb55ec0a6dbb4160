/*
 * Binds UpdateDialog's close icon and list fields and sends close and confirm clicks to
 * UpdateDialog.onClick, and unbind undoes both. The close view is both a field and a click target,
 * while the confirm view is kept here only so that unbind can remove its listener.
 */
package com.britevio.eccalc.ichat.view.dialog;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class UpdateDialog_ViewBinding implements Unbinder {
  private UpdateDialog target;

  private View closeView;
  private View confirmView;

  public UpdateDialog_ViewBinding(UpdateDialog target, View source) {
    this.target = target;

    View viewClose = Utils.findRequiredView(source, R.id.iv_update_close, "field 'ivUpdateClose' and method 'onClick'");
    // castView checks that the view already found is an ImageView and throws if the layout uses
    // another type.
    target.ivUpdateClose = Utils.castView(viewClose, R.id.iv_update_close, "field 'ivUpdateClose'", ImageView.class);
    closeView = viewClose;
    viewClose.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });

    target.mRecycleContent = Utils.findRequiredViewAsType(source, R.id.recycle_update_content, "field 'mRecycleContent'", RecyclerView.class);

    View viewConfirm = Utils.findRequiredView(source, R.id.tv_update_confirm, "method 'onClick'");
    confirmView = viewConfirm;
    // Both listeners debounce, so a quick second tap is dropped before onClick's own filter is
    // reached.
    viewConfirm.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    UpdateDialog target = this.target;
    // Throws on a second unbind, because target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivUpdateClose = null;
    target.mRecycleContent = null;

    closeView.setOnClickListener(null);
    closeView = null;
    confirmView.setOnClickListener(null);
    confirmView = null;
  }
}
