/*
 * Connects the views of TranslatorActivity to its fields when ButterKnife binds it, and
 * disconnects them in unbind. Nine of the views are also tappable: each gets a
 * DebouncingOnClickListener that forwards the click to the single target.onViewClicked method.
 * That method receives the clicked view as its only way to tell the controls apart. The tappable
 * views are also kept in fields of this class so unbind can detach them; the other seven views are
 * bound as fields only. A missing id or a wrong view type makes the constructor throw, naming the
 * field in the message.
 */
package com.britevio.eccalc.ichat.ui.tool;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.view.CircleImageView;
import com.britevio.eccalc.ichat.view.MyRecyclerView;

public class TranslatorActivity_ViewBinding implements Unbinder {
  private TranslatorActivity target;

  /**
   * These hold the views that carry a click listener so unbind can remove each one. The target's
   * own fields are nulled first in unbind, so they cannot be used for this.
   */
  private View leftFlagClickView;
  private View leftLangClickView;
  private View changeClickView;
  private View rightLangClickView;
  private View rightFlagClickView;
  private View leftKeyboardClickView;
  private View rightKeyboardClickView;
  private View backClickView;
  private View sendClickView;

  /**
   * target is final because each anonymous listener captures it, so the listeners keep the
   * activity reachable until unbind removes them.
   */
  public TranslatorActivity_ViewBinding(final TranslatorActivity target, View source) {
    this.target = target;

    View view;
    // Plain lookups use findRequiredViewAsType. Clickable views use findRequiredView and then
    // castView, so the same View object serves both the typed field and the listener.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.tranlate_list_layout, "field 'recyclerView'", MyRecyclerView.class);
    view = Utils.findRequiredView(source, R.id.left_flag_view, "field 'leftFlagView' and method 'onViewClicked'");
    target.leftFlagView = Utils.castView(view, R.id.left_flag_view, "field 'leftFlagView'", CircleImageView.class);
    leftFlagClickView = view;
    // The debouncing listener suppresses a click that comes right after another, even on a
    // different one of these views, so a fast double tap runs onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.left_lang_view, "field 'leftLangView' and method 'onViewClicked'");
    target.leftLangView = Utils.castView(view, R.id.left_lang_view, "field 'leftLangView'", TextView.class);
    leftLangClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.change_view, "field 'changeView' and method 'onViewClicked'");
    target.changeView = Utils.castView(view, R.id.change_view, "field 'changeView'", ImageView.class);
    changeClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.right_lang_view, "field 'rightLangView' and method 'onViewClicked'");
    target.rightLangView = Utils.castView(view, R.id.right_lang_view, "field 'rightLangView'", TextView.class);
    rightLangClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.right_flag_view, "field 'rightFlagView' and method 'onViewClicked'");
    target.rightFlagView = Utils.castView(view, R.id.right_flag_view, "field 'rightFlagView'", CircleImageView.class);
    rightFlagClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The audio views are bound as fields only, with no click listener.
    target.leftAudioView = Utils.findRequiredViewAsType(source, R.id.left_audio_view, "field 'leftAudioView'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.left_keybord_view, "field 'leftKebordView' and method 'onViewClicked'");
    target.leftKebordView = Utils.castView(view, R.id.left_keybord_view, "field 'leftKebordView'", ImageView.class);
    leftKeyboardClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.right_keybord_view, "field 'rightKebordView' and method 'onViewClicked'");
    target.rightKebordView = Utils.castView(view, R.id.right_keybord_view, "field 'rightKebordView'", ImageView.class);
    rightKeyboardClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.rightAudioView = Utils.findRequiredViewAsType(source, R.id.right_audio_view, "field 'rightAudioView'", ImageView.class);
    // The back image routes to onViewClicked like the other controls, rather than calling finish
    // here.
    view = Utils.findRequiredView(source, R.id.translate_back_image, "field 'backView' and method 'onViewClicked'");
    target.backView = Utils.castView(view, R.id.translate_back_image, "field 'backView'", ImageView.class);
    backClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The text field is bound without a listener; this binding does not observe text changes.
    target.inputEditView = Utils.findRequiredViewAsType(source, R.id.translate_input_shape_view, "field 'inputEditView'", EditText.class);
    view = Utils.findRequiredView(source, R.id.tranlate_send_view, "field 'sendView' and method 'onViewClicked'");
    target.sendView = Utils.castView(view, R.id.tranlate_send_view, "field 'sendView'", TextView.class);
    sendClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The two layouts and the SwipeRefreshLayout are bound last, as fields only.
    target.bottomLayout = Utils.findRequiredViewAsType(source, R.id.translate_bottom_layout, "field 'bottomLayout'", LinearLayout.class);
    target.inputLayout = Utils.findRequiredViewAsType(source, R.id.translate_input_layout, "field 'inputLayout'", LinearLayout.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'refreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    // The target is read into a local and the field is cleared first. A second unbind then finds
    // null and throws IllegalStateException.
    TranslatorActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the activity's fields drops its references to the views. Any code that reads them
    // after unbind gets null.
    target.recyclerView = null;
    target.leftFlagView = null;
    target.leftLangView = null;
    target.changeView = null;
    target.rightLangView = null;
    target.rightFlagView = null;
    target.leftAudioView = null;
    target.leftKebordView = null;
    target.rightKebordView = null;
    target.rightAudioView = null;
    target.backView = null;
    target.inputEditView = null;
    target.sendView = null;
    target.bottomLayout = null;
    target.inputLayout = null;
    target.refreshLayout = null;

    // Each listener is removed before its view reference is dropped, because the anonymous
    // listener holds the activity and the view may outlive this binding.
    leftFlagClickView.setOnClickListener(null);
    leftFlagClickView = null;
    leftLangClickView.setOnClickListener(null);
    leftLangClickView = null;
    changeClickView.setOnClickListener(null);
    changeClickView = null;
    rightLangClickView.setOnClickListener(null);
    rightLangClickView = null;
    rightFlagClickView.setOnClickListener(null);
    rightFlagClickView = null;
    leftKeyboardClickView.setOnClickListener(null);
    leftKeyboardClickView = null;
    rightKeyboardClickView.setOnClickListener(null);
    rightKeyboardClickView = null;
    backClickView.setOnClickListener(null);
    backClickView = null;
    sendClickView.setOnClickListener(null);
    sendClickView = null;
  }
}
