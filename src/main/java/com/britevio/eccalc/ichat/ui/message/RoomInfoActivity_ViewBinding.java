/*
 * Binds four views of a RoomInfoActivity: the constructor looks each one up by id in the given
 * root view and stores it in the activity's field, and unbind clears those fields and this
 * binding's target. unbind works once; a second call throws.
 */
package com.britevio.eccalc.ichat.ui.message;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.view.SwitchButton;

public class RoomInfoActivity_ViewBinding implements Unbinder {
	private RoomInfoActivity target;

	public RoomInfoActivity_ViewBinding(RoomInfoActivity target, View source) {
		this.target = target;

		// findRequiredViewAsType throws if the id is absent from source or the view has another
		// type, so a layout missing any of these ids fails at bind time.
		target.redDotView = Utils.findRequiredViewAsType(source, R.id.reaDotView, "field 'redDotView'",
				TextView.class);
		target.muteTextView = Utils.findRequiredViewAsType(source, R.id.mute_text_view,
				"field 'muteTextView'", TextView.class);
		target.muteSwitchBtn = Utils.findRequiredViewAsType(source, R.id.mute_switch_btn,
				"field 'muteSwitchBtn'", SwitchButton.class);
		target.muteLayout = Utils.findRequiredViewAsType(source, R.id.mute_layout, "field 'muteLayout'",
				RelativeLayout.class);
	}

	@Override
	public void unbind() {
		RoomInfoActivity target = this.target;
		// A null target means unbind already ran, so a repeated call throws instead of passing
		// silently.
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.redDotView = null;
		target.muteTextView = null;
		target.muteSwitchBtn = null;
		target.muteLayout = null;
	}
}
