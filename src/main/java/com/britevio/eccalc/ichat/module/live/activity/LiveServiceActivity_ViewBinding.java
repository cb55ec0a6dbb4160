/*
 * Connects LiveServiceActivity to its layout. The constructor looks up each required view by id,
 * stores it in the activity's fields, and gives the two tab labels and the back button a
 * debouncing click listener that forwards to the activity's onClick. The clickable views are also
 * kept here so that unbind can detach their listeners and clear every field, and the binding can
 * be undone only once.
 */
package com.britevio.eccalc.ichat.module.live.activity;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class LiveServiceActivity_ViewBinding implements Unbinder {
  private LiveServiceActivity target;

  private View view7f0807b6;

  private View view7f0807b7;

  private View view7f080316;

  /**
   * Uses the window's decor view as the search root, so views anywhere in the activity's content
   * are found.
   */
  public LiveServiceActivity_ViewBinding(LiveServiceActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public LiveServiceActivity_ViewBinding(final LiveServiceActivity target, View source) {
    this.target = target;

    View view;
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager_live_service, "field 'viewPager'", ViewPager.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_common_title, "field 'tvTitle'", TextView.class);
    target.viewCursor = Utils.findRequiredView(source, R.id.view_cursor, "field 'viewCursor'");
    // Each tab label is looked up once and used twice: it is cast to TextView for the field, then
    // given the click listener.
    view = Utils.findRequiredView(source, R.id.tv_live_service_all, "field 'tvAll' and method 'onClick'");
    target.tvAll = Utils.castView(view, R.id.tv_live_service_all, "field 'tvAll'", TextView.class);
    view7f0807b6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_live_service_my, "field 'tvMy' and method 'onClick'");
    target.tvMy = Utils.castView(view, R.id.tv_live_service_my, "field 'tvMy'", TextView.class);
    view7f0807b7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The back button has no field in the activity; it is kept here only so its listener can be
    // removed.
    view = Utils.findRequiredView(source, R.id.iv_common_back, "method 'onClick'");
    view7f080316 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    LiveServiceActivity target = this.target;
    // A second unbind finds target null and throws here instead of touching views already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.tvTitle = null;
    target.viewCursor = null;
    target.tvAll = null;
    target.tvMy = null;

    // Each anonymous listener holds the activity through target, so removing the listeners drops
    // those references.
    view7f0807b6.setOnClickListener(null);
    view7f0807b6 = null;
    view7f0807b7.setOnClickListener(null);
    view7f0807b7 = null;
    view7f080316.setOnClickListener(null);
    view7f080316 = null;
  }
}
