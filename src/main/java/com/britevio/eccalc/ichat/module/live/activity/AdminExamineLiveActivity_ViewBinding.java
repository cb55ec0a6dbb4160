/*
 * Connects AdminExamineLiveActivity's annotated fields and click handler to views in its layout.
 * The constructor looks up each view by id, and Utils.findRequired* fails if a view is absent or
 * has the wrong type. It attaches debouncing listeners to the back, top and adopt views, and each
 * listener forwards to target.onClick. unbind undoes this by nulling the fields, removing the
 * listeners and dropping the target, so a second call throws.
 */
package com.britevio.eccalc.ichat.module.live.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class AdminExamineLiveActivity_ViewBinding implements Unbinder {
  private AdminExamineLiveActivity target;

  /**
   * The clickable views are kept so that unbind can remove their listeners.
   */
  private View viewBack;

  private View viewAdopt;

  private View viewTop;

  /**
   * Uses the window's decor view as the search root, so the activity's content view must already
   * be set.
   */
  public AdminExamineLiveActivity_ViewBinding(AdminExamineLiveActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public AdminExamineLiveActivity_ViewBinding(final AdminExamineLiveActivity target, View source) {
    this.target = target;

    View view;
    // The quoted field name appears in the exception message if the id is missing or the view is
    // not a TextView.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_common_title, "field 'tvTitle'", TextView.class);
    target.tvAuthorName = Utils.findRequiredViewAsType(source, R.id.tv_admin_examine_author_name, "field 'tvAuthorName'", TextView.class);
    target.tvAuthorId = Utils.findRequiredViewAsType(source, R.id.tv_admin_examine_author_id, "field 'tvAuthorId'", TextView.class);
    target.tvLiveDate = Utils.findRequiredViewAsType(source, R.id.tv_admin_examine_live_date, "field 'tvLiveDate'", TextView.class);
    target.tvLiveTime = Utils.findRequiredViewAsType(source, R.id.tv_admin_examine_live_time, "field 'tvLiveTime'", TextView.class);
    target.tvLiveTitle = Utils.findRequiredViewAsType(source, R.id.tv_admin_examine_live_title, "field 'tvLiveTitle'", TextView.class);
    target.tvLiveIntroduction = Utils.findRequiredViewAsType(source, R.id.tv_admin_examine_live_introduction, "field 'tvLiveIntroduction'", TextView.class);
    target.tvHorse = Utils.findRequiredViewAsType(source, R.id.tv_admin_examine_live_horse, "field 'tvHorse'", TextView.class);
    target.ivHead = Utils.findRequiredViewAsType(source, R.id.iv_admin_examine_author_head, "field 'ivHead'", ImageView.class);
    target.ivCover = Utils.findRequiredViewAsType(source, R.id.iv_admin_examine_author_cover, "field 'ivCover'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.iv_common_back, "method 'onClick'");
    viewBack = view;
    // The clicked view is passed through unchanged, so onClick can switch on its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_admin_examine_live_top, "method 'onClick'");
    viewTop = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_admin_examine_live_adopt, "method 'onClick'");
    viewAdopt = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    AdminExamineLiveActivity target = this.target;
    // target also serves as the bound flag: it is null after the first unbind, and a second call
    // throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.tvAuthorName = null;
    target.tvAuthorId = null;
    target.tvLiveDate = null;
    target.tvLiveTime = null;
    target.tvLiveTitle = null;
    target.tvLiveIntroduction = null;
    target.tvHorse = null;
    target.ivHead = null;
    target.ivCover = null;

    // Listeners are cleared so the views no longer hold references back to the activity.
    viewBack.setOnClickListener(null);
    viewBack = null;
    viewTop.setOnClickListener(null);
    viewTop = null;
    viewAdopt.setOnClickListener(null);
    viewAdopt = null;
  }
}
