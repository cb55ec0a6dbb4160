/*
 * Binds three views of NewAudioTranslateDetailActivity by id from the given root view and later
 * clears them. The constructor looks up the wave, line and can-speak views, each required to exist
 * with the stated type, and writes them into the activity's fields; unbind sets those fields back
 * to null.
 */
package com.britevio.eccalc.ichat.ui.translate;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.view.MyWaveView;

public class NewAudioTranslateDetailActivity_ViewBinding implements Unbinder {
  private NewAudioTranslateDetailActivity target;

  public NewAudioTranslateDetailActivity_ViewBinding(NewAudioTranslateDetailActivity target,
      View source) {
    this.target = target;

    target.waveView = Utils.findRequiredViewAsType(source, R.id.wave_view, "field 'waveView'", MyWaveView.class);
    target.lineView = Utils.findRequiredViewAsType(source, R.id.line_view, "field 'lineView'", LinearLayout.class);
    target.canSpeakView = Utils.findRequiredViewAsType(source, R.id.can_speak_view, "field 'canSpeakView'", ImageView.class);
  }

  @Override
  public void unbind() {
    NewAudioTranslateDetailActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first means a second unbind call fails the null check above.
    this.target = null;

    target.waveView = null;
    target.lineView = null;
    target.canSpeakView = null;
  }
}
