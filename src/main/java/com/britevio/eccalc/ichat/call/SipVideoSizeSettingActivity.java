/*
 * Lets the user pick one of four call video sizes, with 320, 640, 1280 and 1920 switches stored as
 * 0 to 3. Checking a switch unchecks the previously selected one, unregisters from SIP and shows a
 * loading dialog. A broadcast receiver then drives the rest: after a successful unregistration it
 * re-registers with the new size on a background thread, and it saves the size to preferences only
 * after registration succeeds. Any failed step just hides the dialog.
 */
package com.britevio.eccalc.ichat.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.view.LoadingAlertDialog;
import com.britevio.eccalc.ichat.view.SwitchButton;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;

public class SipVideoSizeSettingActivity extends ScreenBase {

	LoadingAlertDialog videoSizeController;
	/**
	 * The current selection as 0 to 3 for 320, 640, 1280 and 1920, or -1 when none is selected.
	 * The receiver reads it when re-registering and when saving.
	 */
	private int selectedSize = -1;

	/**
	 * Shared by all four switches, so the switch id picks the branch.
	 */
	CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			switch (buttonView.getId()) {
			case R.id.size320:
				// Only checking acts; unchecking is ignored. Because of this, the listener does
				// not start another change when the previous switch is unchecked below.
				if (isChecked) {
					// The new size is applied from the receiver once an UNREGISTRATION_OK event
					// arrives, not directly from this handler.
					sipService.unregister();
					videoSizeController.showLoading();
					if (selectedSize == 1) {
						size640Switch.setChecked(false);
					} else if (selectedSize == 2) {
						size1280Switch.setChecked(false);
					} else if (selectedSize == 3) {
						size1920Switch.setChecked(false);
					}
					// selectedSize is set after the old switch is unchecked, because the checks
					// above need the previous value to find that switch.
					selectedSize = 0;
				}
				break;

			case R.id.size640:
				if (isChecked) {
					sipService.unregister();
					videoSizeController.showLoading();
					if (selectedSize == 0) {
						size320Switch.setChecked(false);
					} else if (selectedSize == 2) {
						size1280Switch.setChecked(false);
					} else if (selectedSize == 3) {
						size1920Switch.setChecked(false);
					}
					selectedSize = 1;
				}
				break;

			case R.id.size1280:
				if (isChecked) {
					sipService.unregister();
					videoSizeController.showLoading();
					if (selectedSize == 0) {
						size320Switch.setChecked(false);
					} else if (selectedSize == 1) {
						size640Switch.setChecked(false);
					} else if (selectedSize == 3) {
						size1920Switch.setChecked(false);
					}
					selectedSize = 2;
				}
				break;

			case R.id.size1920:
				if (isChecked) {
					sipService.unregister();
					videoSizeController.showLoading();
					if (selectedSize == 0) {
						size320Switch.setChecked(false);
					} else if (selectedSize == 1) {
						size640Switch.setChecked(false);
					} else if (selectedSize == 2) {
						size1280Switch.setChecked(false);
					}
					selectedSize = 3;
				}
				break;

			}
		}
	};

	private SwitchButton size320Switch;
	private SwitchButton size640Switch;
	private SwitchButton size1280Switch;
	private SwitchButton size1920Switch;

	/**
	 * Set when the object is created, from the same shared registrar instance the other settings
	 * screens use.
	 */
	private SipRegistrar sipService = SipRegistrar.getInstance();
	private BroadcastReceiver registrationReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sipvideosize);
		ThemeUtil.tintImageView((ImageView) findViewById(R.id.iv_title_left));
		findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tv_title_center = (TextView) findViewById(R.id.tv_title_center);
		tv_title_center.setTextColor(ThemeUtil.getTitleTextColor());
		tv_title_center.setText(InternationalizationHelper.getString("JX_ChatVideoSize"));
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Binds the four switches to the shared listener, creates the loading dialog and registers the
	 * receiver. Only then does it check the switch matching the stored size.
	 */
	private void initViews() {
		size320Switch = (SwitchButton) findViewById(R.id.size320);
		size640Switch = (SwitchButton) findViewById(R.id.size640);
		size1280Switch = (SwitchButton) findViewById(R.id.size1280);
		size1920Switch = (SwitchButton) findViewById(R.id.size1920);
		size320Switch.setOnCheckedChangeListener(checkedChangeListener);
		size640Switch.setOnCheckedChangeListener(checkedChangeListener);
		size1280Switch.setOnCheckedChangeListener(checkedChangeListener);
		size1920Switch.setOnCheckedChangeListener(checkedChangeListener);
		videoSizeController = new LoadingAlertDialog(this);

		registerRegistrationReceiver();
		// The stored value is the last size whose registration succeeded. -1, or any value outside
		// 0 to 3, leaves every switch unchecked.
		SharedPreferences preference = getSharedPreferences("videosizesetting", MODE_PRIVATE);
		int videoSize = preference.getInt("videosize", -1);
		if (videoSize == 0) {
			size320Switch.setChecked(true);
		} else if (videoSize == 1) {
			size640Switch.setChecked(true);
		} else if (videoSize == 2) {
			size1280Switch.setChecked(true);
		} else if (videoSize == 3) {
			size1920Switch.setChecked(true);
		}
	}

	/**
	 * Runs on a new thread. It sets the credentials and then registers with the given size index;
	 * the outcome comes back through the registration broadcast.
	 */
	private void applyVideoSize(final int selectedSize) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				String password;

				// The settings' SIP host is used when mConfig has no sipServerAddress. The same value
				// goes into both of the last two setCredentials arguments.
				if (mConfig.sipServerAddress == null) {
					password = mConfig.sipHost;
				} else {
					password = mConfig.sipServerAddress;
				}

				sipService.setCredentials(MyApplication.getApp().getUserId(), password, password);
				// The parameter selectedSize shadows the field, so the value the caller passed at
				// the time is the one used.
				sipService.registerWithVideoSize(selectedSize, getApplicationContext());
			}
		}).start();
	}

	/**
	 * Returns early if a receiver already exists, so one activity never registers two receivers.
	 */
	private void registerRegistrationReceiver() {
		if (registrationReceiver != null) {
			return;
		}
		registrationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();

				if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
					NgnRegistrationEventArgs eventArgs = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
					if (eventArgs == null) {
						com.britevio.eccalc.ichat.imageloader.ErrorLogger.log("Invalid event args");
						return;
					}
					switch (eventArgs.getEventType()) {
					// Unregistering finished, so re-registration starts with whatever selection is
					// current now.
					case UNREGISTRATION_OK:
						applyVideoSize(selectedSize);
						break;
					case UNREGISTRATION_NOK:
						// A failed unregistration stops the change without re-registering, and the
						// stored size stays unchanged.
						videoSizeController.hideLoading();
						break;
					case REGISTRATION_OK:
						// The size is stored only after a successful registration, so a failed one
						// keeps the old stored value.
						SharedPreferences preference = getSharedPreferences("videosizesetting", MODE_PRIVATE);
						SharedPreferences.Editor editor = preference.edit();
						editor.putInt("videosize", selectedSize);
						editor.commit();
						videoSizeController.hideLoading();
						break;
					case REGISTRATION_NOK:
						videoSizeController.hideLoading();
						break;
					case UNREGISTRATION_INPROGRESS:
						break;
					case REGISTRATION_INPROGRESS:
						break;
					default:
						break;
					}
				}
			}
		};

		// Registration Event
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);

		registerReceiver(registrationReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the receiver that initViews registered during onCreate.
		this.unregisterReceiver(registrationReceiver);
	}
}
