/*
 * Binds the single text field of UpdateContentAdapter's view holder to the text_view id and clears
 * it in unbind. Calling unbind a second time throws.
 */
package com.britevio.eccalc.ichat.view.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class UpdateContentAdapter$UpdateContentViewHolder_ViewBinding implements Unbinder {
  private UpdateContentAdapter.UpdateContentViewHolder target;

  public UpdateContentAdapter$UpdateContentViewHolder_ViewBinding(UpdateContentAdapter.UpdateContentViewHolder target,
      View source) {
    this.target = target;

    // Fails at bind time if the row layout has no TextView with this id.
    target.mTextItem = Utils.findRequiredViewAsType(source, R.id.text_view, "field 'mTextItem'", TextView.class);
  }

  @Override
  public void unbind() {
    UpdateContentAdapter.UpdateContentViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTextItem = null;
  }
}
