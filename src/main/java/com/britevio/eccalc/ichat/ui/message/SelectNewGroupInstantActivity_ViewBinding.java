package com.britevio.eccalc.ichat.ui.message;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.view.ClearEditText;

public class SelectNewGroupInstantActivity_ViewBinding implements Unbinder {
	private SelectNewGroupInstantActivity target;

	/**
	 * Each lookup throws if the id is missing or the view has another type, naming the field.
	 */
	public SelectNewGroupInstantActivity_ViewBinding(SelectNewGroupInstantActivity target,
			View source) {
		this.target = target;

		target.searchEditView = Utils.findRequiredViewAsType(source, R.id.search_edit_view,
				"field 'searchEditView'", ClearEditText.class);
		target.searchEditLayout = Utils.findRequiredViewAsType(source, R.id.search_edit_layout,
				"field 'searchEditLayout'", LinearLayout.class);
	}

	@Override
	public void unbind() {
		SelectNewGroupInstantActivity target = this.target;
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");
		// Clearing the target first makes a second unbind() call throw.
		this.target = null;

		target.searchEditView = null;
		target.searchEditLayout = null;
	}
}
