/*
 * Connects both share options in the ShareDialog layout to ShareDialog.onClick and removes those
 * listeners in unbind. The two views are kept in fields only so that unbind can reach them.
 */
package com.britevio.eccalc.ichat.view.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class ShareDialog_ViewBinding implements Unbinder {
  private ShareDialog target;

  private View weChatView;
  private View qqView;

  public ShareDialog_ViewBinding(ShareDialog target, View source) {
    this.target = target;

    View viewWeChat = Utils.findRequiredView(source, R.id.ll_share_we_chat, "method 'onClick'");
    weChatView = viewWeChat;
    // DebouncingOnClickListener lets through only the first of clicks that come in quick
    // succession, and onClick's own filter then applies on top of that.
    viewWeChat.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });

    View viewQQ = Utils.findRequiredView(source, R.id.ll_share_qq, "method 'onClick'");
    qqView = viewQQ;
    viewQQ.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    // Throws on a second call, because target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    weChatView.setOnClickListener(null);
    weChatView = null;
    qqView.setOnClickListener(null);
    qqView = null;
  }
}
