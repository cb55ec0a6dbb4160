/*
 * Demo home screen that makes every feature screen wait for a shared LockSdk instance held in
 * SDKDemoApplication. Tapping the initialize entry first tries to load an existing instance at
 * once; otherwise it starts asynchronous initialization, whose listener posts the result to
 * messageHandler, which stores the instance and updates the status line. Each feature entry checks
 * for the instance, then asks for a device name in a dialog, writes it to ProductConfig.productId
 * and only then starts the target screen. onResume and onPause pair CoreRefCounter.acquire and
 * release around the time the screen is in the foreground.
 */
package com.sellaren.sdkdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.britevio.eccalc.ichat.R;
import com.sellaren.ulocksdk.CoreRefCounter;
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.LockResult;
import com.sellaren.ulocksdk.ResultListener;

public class MainActivity extends Activity {
	private static final String TAG = MainActivity.class.getSimpleName();
	
	private TextView statusView;
	/**
	 * A non-null loadInstance result means an instance is already usable, so it is stored and the
	 * asynchronous path is skipped entirely; otherwise initialize is started and the final state
	 * is set later in messageHandler.
	 */
	private View.OnClickListener initSdkListener = new View.OnClickListener() {
		public void onClick(View v) {
			LockSdk sdk = LockSdk.loadInstance("123456", false);
			if (sdk != null) {
				SDKDemoApplication.setSdk(sdk);
				Toast.makeText(MainActivity.this, R.string.status_sdk_loaded,
						Toast.LENGTH_SHORT).show();
				String msg = getString(R.string.status_sdk_loaded);
				// The status resource is used as a format template, filled here with the phase
				// text, so every status line shares one prefix layout.
				msg = String.format(getString(R.string.status), msg);
				statusView.setText(msg);
				return;
			}

			boolean started = LockSdk.initialize("123456",
					new ResultListener() {
						public void onResult(LockResult result) {
							// The listener may be called on another thread, so the result is
							// passed through the Handler, which runs handleMessage on the thread
							// whose looper it was created with, here the main thread that owns
							// statusView.
							Message msg = Message.obtain(messageHandler, 0,
									result);
							messageHandler.sendMessage(msg);
						}
					}, false);
			String msg = getString(R.string.status_sdk_initializing);
			// The status shown here only says whether the task was started, not how it ended.
			if (!started) {
				msg = getString(R.string.status_sdk_failed_to_initialize);
			}
			String status = String.format(getString(R.string.status), msg);
			statusView.setText(status);
			Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
		}
	};
	
	private View.OnClickListener activateListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(MainActivity.this, ActivateActivity.class);
			startActivity(i);
		}
	};

	/**
	 * Message what 0 carries the LockResult initialization result. Any exception, such as a failed
	 * cast of msg.obj, is logged and dropped.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 0: {
					LockResult result = (LockResult) msg.obj;
					if (result == null) {
						Log.e(TAG, "Result of SDK initialization is null.");
						return;
					}

					// Only result code 0 counts as success; any other code shows the SDK's message
					// and leaves no instance stored, so feature entries keep refusing until an
					// initialization succeeds.
					int code = result.getResultCode();
					if (code != 0) {
						String statusMessage = getString(R.string.status);
						statusMessage = String.format(statusMessage, result.getMessage());
						statusView.setText(statusMessage);
						Toast.makeText(MainActivity.this,
								result.getMessage(), Toast.LENGTH_SHORT)
								.show();
						return;
					}
					// If getData is not a LockSdk, the cast throws, the catch below logs it, and
					// no instance is stored.
					SDKDemoApplication.setSdk((LockSdk) result.getData());
					String initializedMessage = getString(R.string.status_sdk_initialized);
					String status = String.format(getString(R.string.status), initializedMessage);
					statusView.setText(status);
					Toast.makeText(MainActivity.this, initializedMessage, Toast.LENGTH_SHORT)
							.show();
					break;
				}
				default: {
					Toast.makeText(MainActivity.this, R.string.unknown_message,
							Toast.LENGTH_SHORT).show();
				}
				}
			} catch (Exception e) {
				Log.w(TAG, "Error when handling message: " + e.getMessage());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flmain);
		statusView = (TextView) findViewById(R.id.statusText);
		String msg = getString(R.string.status_sdk_not_initialized);
		msg = String.format(getString(R.string.status), msg);
		statusView.setText(msg);
		((TextView) findViewById(R.id.initializeSDKText))
				.setOnClickListener(initSdkListener);
		((TextView) findViewById(R.id.activateLockText))
				.setOnClickListener(activateListener);
		((TextView) findViewById(R.id.adminLockText))
				.setOnClickListener(new ActivityLauncher(AdminLockActivity.class));
		((TextView) findViewById(R.id.permanentLockText))
				.setOnClickListener(new ActivityLauncher(PermanentLockActivity.class));
		((TextView) findViewById(R.id.guestLockText))
				.setOnClickListener(new ActivityLauncher(GuestLockActivity.class));
		((TextView) findViewById(R.id.updateRoomNameText))
				.setOnClickListener(new ActivityLauncher(UpdateRoomNameActivity.class));
		((TextView) findViewById(R.id.guestPasswordText))
				.setOnClickListener(new ActivityLauncher(GuestPasswordActivity.class));
		((TextView) findViewById(R.id.remoteUnlockText))
				.setOnClickListener(new ActivityLauncher(RemoteUnlockActivity.class));
		((TextView) findViewById(R.id.syncTimeRemoteText))
				.setOnClickListener(new ActivityLauncher(SyncTimeActivity.class));
		((TextView) findViewById(R.id.syncTimeTimestampText))
				.setOnClickListener(new ActivityLauncher(SetupTimestampActivity.class));
		((TextView) findViewById(R.id.syncTimeLocalText))
				.setOnClickListener(new ActivityLauncher(SetupLocalTimeActivity.class));
		((TextView) findViewById(R.id.switchLanguageText))
				.setOnClickListener(new ActivityLauncher(SwitchLanguageActivity.class));
		((TextView) findViewById(R.id.queryUserIdText))
				.setOnClickListener(new ActivityLauncher(QueryUserIdActivity.class));
		((TextView) findViewById(R.id.deleteUserText))
				.setOnClickListener(new ActivityLauncher(DeleteUserActivity.class));
		((TextView) findViewById(R.id.configPasswordText))
				.setOnClickListener(new ActivityLauncher(ConfigPasswordActivity.class));
		((TextView) findViewById(R.id.configFPText))
				.setOnClickListener(new ActivityLauncher(ConfigFingerPrintActivity.class));
		((TextView) findViewById(R.id.queryLockLogText))
				.setOnClickListener(new ActivityLauncher(GetLockLogActivity.class));
		((TextView) findViewById(R.id.resetLockText))
				.setOnClickListener(new ActivityLauncher(ResetActivity.class));
		((TextView) findViewById(R.id.deleteUserTypeText))
				.setOnClickListener(new ActivityLauncher(DeleteUserTypeActivity.class));
		((TextView) findViewById(R.id.setAPText)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Same SDK gate as ActivityLauncher, but the dialog is prefilled with a fixed
				// string instead of the last confirmed productId.
				if (SDKDemoApplication.getSdk() == null) {
					Toast.makeText(MainActivity.this, R.string.status_sdk_not_initialized, Toast.LENGTH_SHORT).show();
					return;
				}
				showDeviceNameDialog("GW000431", SetAPActivity.class);
			}
		});
	}

	/**
	 * One reusable listener per feature entry; it remembers only the target screen class, and
	 * prefills the dialog with the last confirmed productId so repeated visits keep the same name.
	 */
	private class ActivityLauncher implements View.OnClickListener {
		Class<?> targetActivity;

		public ActivityLauncher(Class<?> contentClass) {
			targetActivity = contentClass;
		}

		@Override
		public void onClick(View v) {
			if (SDKDemoApplication.getSdk() == null) {
				Toast.makeText(MainActivity.this, R.string.status_sdk_not_initialized, Toast.LENGTH_SHORT).show();
				return;
			}
			showDeviceNameDialog(ProductConfig.productId, targetActivity);
		}
	}

	@Override
	protected void onResume() {
		// Each resume starts the services and acquires one reference; the release in onPause
		// returns the count to its earlier value every time the screen leaves the foreground.
		LockSdk.startServices(getApplicationContext());
		CoreRefCounter.acquire();
		super.onResume();
	}

	@Override
	protected void onPause() {
		CoreRefCounter.release();
		super.onPause();
	}

	/**
	 * A null name leaves the input empty. Confirming with empty text shows a toast and returns
	 * without changing productId or starting the screen; the target class is captured by the
	 * confirm listener.
	 */
	private void showDeviceNameDialog(String name, final Class<?> targetClass) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.activity_main_require_lock_name,
				(ViewGroup) findViewById(R.id.inputName));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText nameInput = (EditText) layout.findViewById(R.id.newName);
		if (name != null) {
			nameInput.setText(name);
		}
		builder.setTitle(R.string.require_device_name_title).setView(layout);
		builder.setPositiveButton(R.string.ButtonDialogConfirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String userName = nameInput.getText().toString();
						if (userName == null || "".equals(userName)) {
							Toast.makeText(MainActivity.this, R.string.NeedDeviceName,
									Toast.LENGTH_SHORT).show();
							return;
						}
						// The confirmed name replaces the shared productId, so the next
						// ActivityLauncher dialog opens prefilled with it.
						ProductConfig.productId = userName;
						Intent intent = new Intent(MainActivity.this, targetClass);
						startActivity(intent);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.ButtonDialogNegative,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		// Asking for the keyboard in onShow waits until the dialog window is up, so the name field
		// can take the input focus.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		dialog.show();
	}
}
