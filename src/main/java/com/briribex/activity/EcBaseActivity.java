/*
 * Base activity that, on creation, optionally goes fullscreen, inflates the subclass's layout and
 * caches the input method manager; subclasses supply the layout id and the fullscreen choice.
 */
package com.briribex.activity;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.briribex.common.slidingmenu.EcSlidingMenuActivity;

public abstract class EcBaseActivity extends EcSlidingMenuActivity {

	protected InputMethodManager inputMethodManager;

	public EcBaseActivity() {
		super();
	}

	protected void onCreate(Bundle savedInstanceState) {
		
		int layoutId = getLayoutId();

		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so the fullscreen setup runs
		// ahead of inflating the layout.
		if (isFullscreen()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// A layout id of 0 or -1 skips setContentView, leaving the content to the subclass.
		if (layoutId != -1 && layoutId != 0) {
			this.setContentView(layoutId);
		}
		
		inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public abstract boolean isFullscreen();

	public abstract int getLayoutId();

}
