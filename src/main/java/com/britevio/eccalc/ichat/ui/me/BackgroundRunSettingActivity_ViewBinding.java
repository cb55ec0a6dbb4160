/*
 * Connects BackgroundRunSettingActivity to its view tree. The constructor looks up every required
 * id in source, casts each view to its field type and stores it in the target's fields. It also
 * gives the three clickable rows debounced click listeners that call the activity's onViewClicked
 * overloads. unbind reverses all of this and may be called only once, because after the first call
 * the stored target is null.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

/**
 * Keeps the target and the three clickable rows so that unbind can null the fields and detach the
 * listeners it attached.
 */
public class BackgroundRunSettingActivity_ViewBinding implements Unbinder {
  private BackgroundRunSettingActivity target;

  private View selfRunLayoutView;

  private View batteryManagerLayoutView;

  private View lockScreenLayoutView;

  /**
   * Each lookup throws if the id is missing from source or the view has the wrong type; the
   * description string names the field, and the method if there is one, in that error.
   */
  public BackgroundRunSettingActivity_ViewBinding(final BackgroundRunSettingActivity target,
      View source) {
    this.target = target;

    View view;
    target.selfRunView = Utils.findRequiredViewAsType(source, R.id.self_run_view, "field 'selfRunView'", TextView.class);
    target.batteryManagerView = Utils.findRequiredViewAsType(source, R.id.battery_manager_view, "field 'batteryManagerView'", TextView.class);
    target.currentPhoneBrandView = Utils.findRequiredViewAsType(source, R.id.currentPhoneBrandView, "field 'currentPhoneBrandView'", TextView.class);
    // The row is looked up once and used both as the selfRunLayout field and as the view holding
    // the click listener; it is also saved for unbind.
    view = Utils.findRequiredView(source, R.id.self_run_layout, "field 'selfRunLayout' and method 'onViewClicked'");
    target.selfRunLayout = Utils.castView(view, R.id.self_run_layout, "field 'selfRunLayout'", LinearLayout.class);
    selfRunLayoutView = view;
    // DebouncingOnClickListener drops a click that arrives before the main thread re-enables
    // clicks, so an accidental double tap does not start two activities or flip a toggle twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    // Routed to the same onViewClicked(View) as the self-run row; the activity tells them apart by
    // the clicked view's id.
    view = Utils.findRequiredView(source, R.id.battery_manager_layout, "field 'batteryManagerLayout' and method 'onViewClicked'");
    target.batteryManagerLayout = Utils.castView(view, R.id.battery_manager_layout, "field 'batteryManagerLayout'", LinearLayout.class);
    batteryManagerLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    target.phoneTypeTitleView = Utils.findRequiredViewAsType(source, R.id.phoneTypeTitle, "field 'phoneTypeTitleView'", TextView.class);
    target.whyTileView = Utils.findRequiredViewAsType(source, R.id.why_tile_view, "field 'whyTileView'", TextView.class);
    target.reasonView = Utils.findRequiredViewAsType(source, R.id.reason_view, "field 'reasonView'", TextView.class);
    target.howSetTitle = Utils.findRequiredViewAsType(source, R.id.how_set_title, "field 'howSetTitle'", TextView.class);
    target.lockScreenView = Utils.findRequiredViewAsType(source, R.id.lock_screen_view, "field 'lockScreenView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.lock_screen_layout, "field 'lockScreenLayout' and method 'onViewClicked'");
    target.lockScreenLayout = Utils.castView(view, R.id.lock_screen_layout, "field 'lockScreenLayout'", LinearLayout.class);
    lockScreenLayoutView = view;
    // The lock-screen row calls the no-argument onViewClicked overload, which shows the confirm
    // dialog instead of switching on the brand.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked();
      }
    });
    target.runDetailView = Utils.findRequiredViewAsType(source, R.id.run_detail_view, "field 'runDetailView'", TextView.class);
    target.batteryDetailView = Utils.findRequiredViewAsType(source, R.id.battery_detail_view, "field 'batteryDetailView'", TextView.class);
    target.autoBootSpecialShowView = Utils.findRequiredViewAsType(source, R.id.auto_boot_special_show_view, "field 'autoBootSpecialShowView'", TextView.class);
    target.antiClearSpecialShowView = Utils.findRequiredViewAsType(source, R.id.anti_clear_special_show_view, "field 'antiClearSpecialShowView'", TextView.class);
    target.specialDescription = Utils.findRequiredViewAsType(source, R.id.special_description, "field 'specialDescription'", TextView.class);
  }

  /**
   * Clears every binding made in the constructor.
   */
  @Override
  public void unbind() {
    BackgroundRunSettingActivity target = this.target;
    // A second call finds target already null and throws, so unbind must be called exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the field resets so the binding no longer refers to the activity.
    this.target = null;

    target.selfRunView = null;
    target.batteryManagerView = null;
    target.currentPhoneBrandView = null;
    target.selfRunLayout = null;
    target.batteryManagerLayout = null;
    target.phoneTypeTitleView = null;
    target.whyTileView = null;
    target.reasonView = null;
    target.howSetTitle = null;
    target.lockScreenView = null;
    target.lockScreenLayout = null;
    target.runDetailView = null;
    target.batteryDetailView = null;
    target.autoBootSpecialShowView = null;
    target.antiClearSpecialShowView = null;
    target.specialDescription = null;

    // Removing the listeners stops the rows from holding the anonymous listener objects, which
    // hold the activity as target.
    selfRunLayoutView.setOnClickListener(null);
    selfRunLayoutView = null;
    batteryManagerLayoutView.setOnClickListener(null);
    batteryManagerLayoutView = null;
    lockScreenLayoutView.setOnClickListener(null);
    lockScreenLayoutView = null;
  }
}
