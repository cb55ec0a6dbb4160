/*
 * Binds the activity's scrollView by id from source. Unbinding nulls it and throws if called a
 * second time.
 */
package com.britevio.eccalc.ichat.ui;

import android.view.View;

import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class KnowledgeCommentActivity_ViewBinding implements Unbinder {
  private KnowledgeCommentActivity target;

  public KnowledgeCommentActivity_ViewBinding(KnowledgeCommentActivity target, View source) {
    this.target = target;

    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view_knowledge_comment, "field 'scrollView'", NestedScrollView.class);
  }

  @Override
  public void unbind() {
    KnowledgeCommentActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scrollView = null;
  }
}
