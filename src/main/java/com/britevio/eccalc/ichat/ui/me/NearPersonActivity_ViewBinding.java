/*
 * Connects NearPersonActivity's two @BindView fields to their views in the given root, and unbind
 * clears them again. The constructor looks up each view by id and fails if it is missing or has
 * the wrong type.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class NearPersonActivity_ViewBinding implements Unbinder {
  private NearPersonActivity target;

  public NearPersonActivity_ViewBinding(NearPersonActivity target, View source) {
    this.target = target;

    target.recylerView = Utils.findRequiredViewAsType(source, R.id.fragment_list_recyview, "field 'recylerView'", RecyclerView.class);
    target.mSSRlayout = Utils.findRequiredViewAsType(source, R.id.fragment_list_swip, "field 'mSSRlayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    NearPersonActivity target = this.target;
    // target is nulled on the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recylerView = null;
    target.mSSRlayout = null;
  }
}
