/*
 * Blacklist screen that shows a single BlacklistFragment through FragmentSwitcher. While it is
 * open it binds CoreService, storing the binder's service in static fields so the static
 * sendFriendMessage can reach it. It also listens for card update broadcasts and asks the fragment
 * to refresh. Binding and registration happen in configView and are undone in onDestroy.
 */
package com.britevio.eccalc.ichat.ui.cardcast;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.message.NewFriendMessage;
import com.britevio.eccalc.ichat.broadcast.CardUpdateBroadcasts;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.base.BaseFragment;
import com.britevio.eccalc.ichat.util.FragmentSwitcher;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.xmpp.CoreService;

/**
 * 名片夹
 */
public class CardcastActivity extends BaseActivity {

	/**
	 * Static so sendFriendMessage, which has no activity instance, can check the binding; set from
	 * bindService's return value.
	 */
	private static boolean serviceBound;
	private static CoreService coreService;
	private BlacklistFragment cardcastFragment;
	private FragmentSwitcher fragmentSwitcher;
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared on disconnect so sendFriendMessage stops using a dead service.
			coreService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			CoreService.LocalBinder binder = (CoreService.LocalBinder) service;
			coreService = binder.getService();
		}
	};
	
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the cardcast update_ui action triggers a refresh; it is skipped if the fragment
			// has not been created.
			if (action.equals("com.britevio.eccalc.ichat.action.cardcast.update_ui")) {
				if (cardcastFragment != null) {
					cardcastFragment.requestRefresh();
				}
			}
		}
	};

	@Override
	public int getLayoutId() {
		return R.layout.activity_cardcast;
	}

	@Override
	public void initData() {
	}

	@Override
	public void configView(Bundle savedInstanceState) {
		ImageView titleIcon = (ImageView) findViewById(R.id.iv_title_left);
		ThemeUtil.setBackIcon(titleIcon);
		findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView titleText = (TextView)findViewById(R.id.tv_title_center);
		titleText.setTextColor(ThemeUtil.getThemeColor());
		titleText.setText(InternationalizationHelper.getString("JX_BlackList"));

		cardcastFragment = new BlacklistFragment();
		fragmentSwitcher = new FragmentSwitcher(this, R.id.fl_fragments);
		fragmentSwitcher.addFragments(new BaseFragment[] { cardcastFragment });
		fragmentSwitcher.showFragment(0);
		// Bound with BIND_AUTO_CREATE so the service is started if needed; coreService stays null
		// until onServiceConnected runs.
		serviceBound = bindService(CoreService.getComponentIntent(), serviceConnection, Context.BIND_AUTO_CREATE);
		registerReceiver(updateReceiver, CardUpdateBroadcasts.createCardUpdateFilter());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the action bar's selected navigation index under "index".
		outState.putInt("index", getSupportActionBar().getSelectedNavigationIndex());
	}

	/**
	 * Sends through CoreService only when bound and connected; otherwise the message is dropped
	 * without notice.
	 */
	static void sendFriendMessage(String text, NewFriendMessage newFriendMessage) {
		if (serviceBound && coreService != null)
			coreService.sendNewFriendMessage(text, newFriendMessage);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(updateReceiver);
		// Unbinds only when bindService reported success.
		if (serviceBound) {
			unbindService(serviceConnection);
		}
	}
}
