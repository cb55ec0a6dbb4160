/*
 * Binds MeFragment's views from a root view and routes taps on twelve views to the fragment's
 * single onClick, then undoes it all in unbind. The constructor copies five views into the
 * fragment's fields, the avatar among them. It attaches a debouncing click listener to twelve
 * views and keeps each of those twelve in a field of this class. unbind may run only once: it
 * clears the fragment's fields, detaches every listener and drops the kept references.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.view.CircleImageView;

public class MeFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound. unbind sets this to null, and that is how a second unbind call is
   * detected.
   */
  private MeFragment target;

  /**
   * This and the other View fields below hold a tapped view only so that unbind can remove its
   * listener later; the fragment never sees them.
   */
  private View avatarImgView;

  private View settingView;

  private View myCollectionView;

  private View designerRegisterView;

  private View projectRegisterView;

  private View adminExamineView;

  private View qrCodeView;

  private View myOrderView;

  private View myLiveView;

  private View serviceView;

  private View messageServiceView;

  private View suggestionView;

  public MeFragment_ViewBinding(final MeFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is absent from source or the view is not of the
    // given class. The quoted text only names the member in that error message.
    target.llAdmin = Utils.findRequiredViewAsType(source, R.id.ll_my_admin, "field 'llAdmin'", LinearLayout.class);
    target.tvCollection = Utils.findRequiredViewAsType(source, R.id.tv_my_collection, "field 'tvCollection'", TextView.class);
    // The avatar is both a field and a click target. It is looked up once as a plain View, then
    // cast to CircleImageView for the fragment's field and kept as a View for unbind.
    view = Utils.findRequiredView(source, R.id.avatar_img, "field 'mAvatarImg' and method 'onClick'");
    target.mAvatarImg = Utils.castView(view, R.id.avatar_img, "field 'mAvatarImg'", CircleImageView.class);
    avatarImgView = view;
    // DebouncingOnClickListener drops a click that arrives while an earlier one is still being
    // handled, so a quick double tap reaches onClick once. Every listener here calls the same
    // target.onClick, so the fragment has to branch on the view it is passed.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // This uses the constructor's final target parameter, not the field that unbind clears;
        // unbind removes the listener, so it cannot fire afterwards.
        target.onClick(v);
      }
    });
    target.ivUnReadMessage = Utils.findRequiredViewAsType(source, R.id.iv_un_read_message, "field 'ivUnReadMessage'", ImageView.class);
    target.tvUserName = Utils.findRequiredViewAsType(source, R.id.tv_user_name, "field 'tvUserName'", TextView.class);
    // Views bound only for clicks are not stored in the fragment; the only reference is kept here.
    view = Utils.findRequiredView(source, R.id.iv_setting, "method 'onClick'");
    settingView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_my_collection, "method 'onClick'");
    myCollectionView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_my_designer_register, "method 'onClick'");
    designerRegisterView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_project_register, "method 'onClick'");
    projectRegisterView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_my_admin_examine, "method 'onClick'");
    adminExamineView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_qr_code, "method 'onClick'");
    qrCodeView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_my_order, "method 'onClick'");
    myOrderView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_my_live, "method 'onClick'");
    myLiveView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_me_service, "method 'onClick'");
    serviceView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_me_message_service, "method 'onClick'");
    messageServiceView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_me_suggestion, "method 'onClick'");
    suggestionView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    MeFragment target = this.target;
    // A second unbind finds target already null and throws instead of touching the views twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are cleared first so the fragment keeps no references to these views.
    target.llAdmin = null;
    target.tvCollection = null;
    target.mAvatarImg = null;
    target.ivUnReadMessage = null;
    target.tvUserName = null;

    // Removing each listener cuts the path from the view back to the fragment through the
    // anonymous listener; each kept field is then nulled.
    avatarImgView.setOnClickListener(null);
    avatarImgView = null;
    settingView.setOnClickListener(null);
    settingView = null;
    myCollectionView.setOnClickListener(null);
    myCollectionView = null;
    designerRegisterView.setOnClickListener(null);
    designerRegisterView = null;
    projectRegisterView.setOnClickListener(null);
    projectRegisterView = null;
    adminExamineView.setOnClickListener(null);
    adminExamineView = null;
    qrCodeView.setOnClickListener(null);
    qrCodeView = null;
    myOrderView.setOnClickListener(null);
    myOrderView = null;
    myLiveView.setOnClickListener(null);
    myLiveView = null;
    serviceView.setOnClickListener(null);
    serviceView = null;
    messageServiceView.setOnClickListener(null);
    messageServiceView = null;
    suggestionView.setOnClickListener(null);
    suggestionView = null;
  }
}
