/*
 * Wires LookLiveActivity's view fields and click handler to the views under a root view. The
 * constructor looks up each required view by id, stores it in the activity's package-visible
 * fields, and gives four views a DebouncingOnClickListener that forwards to target.onClick. unbind
 * undoes all of this by clearing the fields and listeners, and throws if called a second time.
 */
package com.britevio.eccalc.ichat.module.live;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.view.CountDownView;
import com.britevio.eccalc.ichat.view.MarqueeTextView;
import com.tencent.rtmp.ui.TXCloudVideoView;

import master.flame.danmaku.ui.widget.DanmakuView;

public class LookLiveActivity_ViewBinding implements Unbinder {
  private LookLiveActivity target;

  /**
   * These hold the clickable views so that unbind can detach their listeners; two of them are
   * never stored on the activity.
   */
  private View viewLiveBack;

  private View viewSendBulletChat;

  private View viewFullScreen;

  private View viewLiveSendBullet;

  @UiThread
  public LookLiveActivity_ViewBinding(LookLiveActivity target) {
    // Uses the window's decor view as the root, so it must run after the activity's content view
    // is set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LookLiveActivity_ViewBinding(final LookLiveActivity target, View source) {
    this.target = target;

    View view;
    // A missing id or a view of the wrong type fails here at bind time, instead of showing up
    // later as a null or a cast error.
    target.mTXCloudVideoView = Utils.findRequiredViewAsType(source, R.id.anchor_video_view, "field 'mTXCloudVideoView'", TXCloudVideoView.class);
    target.recyclerChat = Utils.findRequiredViewAsType(source, R.id.recycle_view_bullet_chat, "field 'recyclerChat'", RecyclerView.class);
    target.llCountDown = Utils.findRequiredViewAsType(source, R.id.ll_live_count_down, "field 'llCountDown'", LinearLayout.class);
    target.countDownView = Utils.findRequiredViewAsType(source, R.id.view_count_down, "field 'countDownView'", CountDownView.class);
    target.etInputMsg = Utils.findRequiredViewAsType(source, R.id.et_input_message, "field 'etInputMsg'", EditText.class);
    target.llInputMsg = Utils.findRequiredViewAsType(source, R.id.ll_look_live_edit, "field 'llInputMsg'", LinearLayout.class);
    target.ivCover = Utils.findRequiredViewAsType(source, R.id.iv_live_cover, "field 'ivCover'", ImageView.class);
    target.tvMarquee = Utils.findRequiredViewAsType(source, R.id.tv_live_marquee, "field 'tvMarquee'", MarqueeTextView.class);
    // Views that are both fields and click targets are looked up once, cast and stored, then given
    // the listener.
    view = Utils.findRequiredView(source, R.id.iv_look_send_bullet_chat, "field 'ivSendBullet' and method 'onClick'");
    target.ivSendBullet = Utils.castView(view, R.id.iv_look_send_bullet_chat, "field 'ivSendBullet'", ImageView.class);
    viewSendBulletChat = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_look_live_full_screen, "field 'ivFullScreen' and method 'onClick'");
    target.ivFullScreen = Utils.castView(view, R.id.iv_look_live_full_screen, "field 'ivFullScreen'", ImageView.class);
    viewFullScreen = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.flVideo = Utils.findRequiredViewAsType(source, R.id.fl_look_live_video, "field 'flVideo'", FrameLayout.class);
    target.viewBulletChat = Utils.findRequiredViewAsType(source, R.id.view_look_live_bullet_chat, "field 'viewBulletChat'", DanmakuView.class);
    // The back button and the send-text view only need click handling, so they are not kept as
    // fields on the activity.
    view = Utils.findRequiredView(source, R.id.iv_live_back, "method 'onClick'");
    viewLiveBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_live_send_bullet, "method 'onClick'");
    viewLiveSendBullet = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LookLiveActivity target = this.target;
    // target is cleared first, so a second unbind throws instead of repeating the cleanup.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, every bound field on the activity is null; activity code that runs later and
    // touches these views will see null.
    target.mTXCloudVideoView = null;
    target.recyclerChat = null;
    target.llCountDown = null;
    target.countDownView = null;
    target.etInputMsg = null;
    target.llInputMsg = null;
    target.ivCover = null;
    target.tvMarquee = null;
    target.ivSendBullet = null;
    target.ivFullScreen = null;
    target.flVideo = null;
    target.viewBulletChat = null;

    // Removing the listeners drops each view's reference to the activity held by the anonymous
    // listener.
    viewSendBulletChat.setOnClickListener(null);
    viewSendBulletChat = null;
    viewFullScreen.setOnClickListener(null);
    viewFullScreen = null;
    viewLiveBack.setOnClickListener(null);
    viewLiveBack = null;
    viewLiveSendBullet.setOnClickListener(null);
    viewLiveSendBullet = null;
  }
}
