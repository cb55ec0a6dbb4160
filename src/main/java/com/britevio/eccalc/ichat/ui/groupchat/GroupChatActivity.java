/*
 * Shows the user's groups as two fragments behind a switch bar, with a FriendListFragment added
 * first and a MucRoomListFragment second, and the first index shown at start. configView builds
 * the themed title bar, puts the switch bar at the top of ll_content, registers both fragments
 * with the switcher, binds CoreService and registers a broadcast receiver. Selecting a tab passes
 * its index to fragmentSwitcher.showFragment. The receiver refreshes both fragments on the
 * card-update UI action, and onDestroy unregisters it and unbinds the service only if binding
 * succeeded.
 */
package com.britevio.eccalc.ichat.ui.groupchat;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.broadcast.CardUpdateBroadcasts;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.blacklist.SelectContactsActivity;
import com.britevio.eccalc.ichat.util.FragmentSwitcher;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.view.GroupSwitchBar;
import com.britevio.eccalc.ichat.xmpp.CoreService;

/**
 * Lifecycle order matters: configView registers the receiver and binds the service that onDestroy
 * later releases.
 */
public class GroupChatActivity extends BaseActivity{

    private GroupSwitchBar groupSwitchBar;
    private FragmentSwitcher fragmentSwitcher;

    private FriendListFragment groupListFragment;
    private MucRoomListFragment chatListFragment;

    /**
     * Holds bindService's result so onDestroy only calls unbindService when the bind actually
     * happened.
     */
    private boolean isBound;
    /**
     * Set when the service connects and cleared on disconnect, so it is null until the connection
     * callback arrives.
     */
    private CoreService coreService;
    private ImageView rightIcon;

    /**
     * The right title icon opens contact selection to start a new group.
     */
    View.OnClickListener onAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(GroupChatActivity.this, SelectContactsActivity.class));
        }
    };

    private ServiceConnection coreConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            coreService = null;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            coreService = ((CoreService.LocalBinder) iBinder).getService();
        }
    };

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the card-update UI action triggers a refresh; any other action reaching this
            // receiver is ignored.
            if (intent.getAction().equals("com.britevio.eccalc.ichat.action.cardcast.update_ui")) {
                // Both fragments are refreshed, whichever one is currently visible.
                if(chatListFragment != null) {
                    chatListFragment.refresh();
                }
                if(groupListFragment != null){
                    groupListFragment.refresh();
                }
            }
        }
    };

    @Override
    public void configView(Bundle savedInstanceState) {
        ThemeUtil.tintLeftIcon((ImageView) findViewById(R.id.iv_title_left));
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvTitle = (TextView) findViewById(R.id.tv_title_center);
        tvTitle.setTextColor(ThemeUtil.getTitleTextColor());
        tvTitle.setText(InternationalizationHelper.getString("MY_GROUP"));

        // The false argument is passed straight to GroupSwitchBar's constructor.
        groupSwitchBar = new GroupSwitchBar(this, false);

        ((LinearLayout)findViewById(R.id.ll_content)).addView(groupSwitchBar.getView(), 0);

        rightIcon = (ImageView) findViewById(R.id.iv_title_right);
        ThemeUtil.tintRightIcon(rightIcon);
        rightIcon.setOnClickListener(onAddClickListener);
        groupListFragment = new FriendListFragment();
        chatListFragment = new MucRoomListFragment();

        fragmentSwitcher = new FragmentSwitcher(this, R.id.fl_fragments);
        // Registration order here is the order given to the switcher, which showFragment indexes
        // use.
        fragmentSwitcher.addFragments(groupListFragment, chatListFragment);

        groupSwitchBar.setOnSwitchListener(new GroupSwitchBar.OnSwitchListener() {
            @Override
            public void onSwitch(int index) {
                fragmentSwitcher.showFragment(index);
            }
        });

        // Shows the first registered fragment, groupListFragment, before any tab is chosen.
        fragmentSwitcher.showFragment(0);

        // 后台进程
        isBound = bindService(CoreService.getComponentIntent(), coreConnection, Context.BIND_AUTO_CREATE);
        // The receiver is registered only here, so onDestroy's unregisterReceiver expects
        // configView to have run; Android throws IllegalArgumentException for an unregistered
        // receiver.
        registerReceiver(updateReceiver, CardUpdateBroadcasts.createCardUpdateFilter());
    }

    @Override
    public void initData() {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the action bar's selected navigation index under the key "index".
        outState.putInt("index", getSupportActionBar().getSelectedNavigationIndex());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(updateReceiver);
        // Skips unbinding when bindService returned false, because nothing is bound then.
        if (isBound) {
            unbindService(coreConnection);
        }
    }

    @Override
    public int getLayoutId(){
        return  R.layout.activity_groupchat;
    }
}
