/*
 * Binds MainActivity's four bottom menu items, me, home, iot and knowledge. Each is looked up as a
 * required LinearLayout, stored on the target and given a debounced click listener that forwards
 * to target.onClick. Each bound view is also kept in a field, so unbind can both null the target's
 * fields and detach the listeners. A second unbind throws.
 */
package com.britevio.eccalc.ichat.ui;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Kept only so unbind can remove this view's click listener.
   */
  private View menuMeView;

  private View menuHomeView;

  private View menuIotView;

  private View menuKnowledgeView;

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing, and castView throws if the view is not a
    // LinearLayout.
    view = Utils.findRequiredView(source, R.id.ll_menu_me, "field 'llMe' and method 'onClick'");
    target.llMe = Utils.castView(view, R.id.ll_menu_me, "field 'llMe'", LinearLayout.class);
    menuMeView = view;
    // ButterKnife's DebouncingOnClickListener drops a click that arrives before the previous
    // debounced click has been released on the main thread.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_menu_home, "field 'llHome' and method 'onClick'");
    target.llHome = Utils.castView(view, R.id.ll_menu_home, "field 'llHome'", LinearLayout.class);
    menuHomeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_menu_iot, "field 'llIot' and method 'onClick'");
    target.llIot = Utils.castView(view, R.id.ll_menu_iot, "field 'llIot'", LinearLayout.class);
    menuIotView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_menu_knowledge, "field 'llKnowledge' and method 'onClick'");
    target.llKnowledge = Utils.castView(view, R.id.ll_menu_knowledge, "field 'llKnowledge'", LinearLayout.class);
    menuKnowledgeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A null target means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llMe = null;
    target.llHome = null;
    target.llIot = null;
    target.llKnowledge = null;

    // Removing the listeners stops these views from forwarding clicks to the activity after
    // unbind.
    menuMeView.setOnClickListener(null);
    menuMeView = null;
    menuHomeView.setOnClickListener(null);
    menuHomeView = null;
    menuIotView.setOnClickListener(null);
    menuIotView = null;
    menuKnowledgeView.setOnClickListener(null);
    menuKnowledgeView = null;
  }
}
