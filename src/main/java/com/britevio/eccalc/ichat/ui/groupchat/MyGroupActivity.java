/*
 * Lists the user's group rooms sorted by pinyin, with a letter side bar, pull-to-refresh and a
 * title-bar menu for creating groups. configView calls initList, which sets up the title bar,
 * binds CoreService and wires the list adapter to the shared friendItems list. The first onResume
 * and each pull-to-refresh call loadGroups, which reads rooms on a background thread and then,
 * through the main-thread handler, rebuilds friendItems with rooms whose group status is 0, sorts
 * them and updates the title count. Tapping a row opens MucChatActivity only when
 * XmppConnectionManager reports state 2; otherwise a toast is shown.
 */
package com.britevio.eccalc.ichat.ui.groupchat;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.FriendListAdapter;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.broadcast.MessageBroadcasts;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.sortlist.PinyinUtil;
import com.britevio.eccalc.ichat.sortlist.SideBar;
import com.britevio.eccalc.ichat.sortlist.SortItem;
import com.britevio.eccalc.ichat.sortlist.SortItemComparator;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.blacklist.SelectContactsActivity;
import com.britevio.eccalc.ichat.ui.message.MucChatActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.view.MenuPopupWindow;
import com.britevio.eccalc.ichat.xmpp.CoreService;
import com.britevio.eccalc.ichat.xmpp.XmppConnectionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyGroupActivity extends BaseActivity implements View.OnClickListener, MenuPopupWindow.OnItemClickListener {


    private PullToRefreshListView refreshListView;
    private TextView dialogText;
    private SideBar sideBar;

    /**
     * Shared with friendAdapter by reference; it is cleared, filled and sorted only inside the
     * runnable posted to handler, so the adapter sees changes on the main thread.
     */
    private List<SortItem<Friend>> friendItems;
    private SortItemComparator<Friend> friendComparator;
    private FriendListAdapter friendAdapter;
    /**
     * Read once in initList and then used by the background thread in loadGroups for the room
     * query.
     */
    private String currentUserId;
    private AppConfig chatConfig;
    private ImageView rightButton;
    private TextView titleText;
    /**
     * A new popup is created on every right-icon click; onMenuItemClick dismisses the most recent
     * one.
     */
    private MenuPopupWindow actionPopup;




    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            coreService = null;
            Log.e("*********","服务中断了");
        }
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            coreService = ((CoreService.LocalBinder) iBinder).getService();
        }
    };
    private CoreService coreService;
    /**
     * Starts true so the first onResume loads the groups; after that, later resumes skip the
     * reload and only pull-to-refresh loads again.
     */
    private boolean needsRefresh = true;
    /**
     * Created during activity construction on the main thread, so runnables posted from the loader
     * thread run on the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    public int getLayoutId(){
        return R.layout.my_group_list_layout;
    }

    @Override
    public void initData(){

    }

    @Override
    public void configView(Bundle savedInstanceState){
        initList();
    }

    private void initList(){
        initTitleBar();
        // 开启服务
        bindService(CoreService.getComponentIntent(), serviceConnection, Context.BIND_AUTO_CREATE);

        friendItems = new ArrayList<>();
        friendComparator = new SortItemComparator<>();
        currentUserId = MyApplication.getApp().getUserId();
        chatConfig = MyApplication.getApp().getMessageHelper();

        refreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        dialogText = (TextView) findViewById(R.id.text_dialog);
        sideBar = (SideBar) findViewById(R.id.sidebar);
        sideBar.setTextView(dialogText);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangeListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Only the first character of the touched letter is used; -1 means no row starts
                // with it, and the list stays where it is.
                int position = friendAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    refreshListView.getRefreshableView().setSelection(position);
                }
            }
        });
        friendAdapter = new FriendListAdapter(this, friendItems);
        // Only pulling down from the top triggers a refresh.
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshListView.getRefreshableView().setAdapter(friendAdapter);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadGroups();
            }
        });
        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // 0 and 1: still connecting, 2: connected, anything else: dropped
                if(XmppConnectionManager.connectionState == 0
                        ||XmppConnectionManager.connectionState == 1){
                    Toast.makeText(MyGroupActivity.this,
                            InternationalizationHelper.getString("JX_xmpp_is_connecting"), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (XmppConnectionManager.connectionState == 2) {
                    // Indexes friendItems by the row id l rather than the position i, which relies
                    // on the adapter's item ids matching list indexes.
                    Friend friend = friendItems.get((int) l).getData();
                    // The fast-click check comes after reading the friend but before opening the
                    // chat, so a double tap opens only one chat screen.
                    if (TimeUtil.isFastClick()) {
                        return;
                    }
                    Intent intent = new Intent(MyGroupActivity.this, MucChatActivity.class);
                    intent.putExtra("friend_user_id", friend.getUserId());
                    startActivity(intent);

                    // After the chat opens, a count reset and a UI update are broadcast to other
                    // listeners.
                    MessageBroadcasts.sendMessageNumReset(MyGroupActivity.this);
                    MessageBroadcasts.sendMessageUiUpdate(MyGroupActivity.this);
                    return;
                }else{
                    Toast.makeText(MyGroupActivity.this,
                            InternationalizationHelper.getString("Xmpp_has_dropped"), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        });
    }

    private void initTitleBar() {
        ThemeUtil.tintLeftIcon((ImageView) findViewById(R.id.iv_title_left));
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.tv_title_center);
        titleText.setTextColor(ThemeUtil.getTitleTextColor());
        titleText.setText(InternationalizationHelper.getString("MY_GROUP"));

        rightButton = (ImageView) findViewById(R.id.iv_title_right);
        ThemeUtil.tintRightIcon(rightButton);
        rightButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_title_right) {
            actionPopup = new MenuPopupWindow(this);
            // The numbers 1 and 2 given here are the positions onMenuItemClick switches on.
            actionPopup.addTextItem(InternationalizationHelper.getString("JX_Add a group chat"), 1);
            actionPopup.addTextItem(InternationalizationHelper.getString("face_to_face_create_group"), 2);
            actionPopup.setOnItemClickListener(this);
            actionPopup.showDropDownLeft(rightButton);
        }
    }

    @Override
    public void onMenuItemClick(int position) {
        switch (position){
            case 1:
                startActivity(new Intent(this, SelectContactsActivity.class).putExtra("QuicklyCreateGroup", true));
                break;
            case 2:
                startActivity(new Intent(this, FaceToFaceCreateGroupActivity.class));
                break;
            default:
                break;

        }
        // The popup is dismissed for every item, including positions that match no case.
        actionPopup.dismiss();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag after the call keeps later resumes, such as returning from a chat,
        // from reloading the list.
        if(needsRefresh){
            loadGroups();
            needsRefresh = false;
        }
    }

    private void loadGroups(){
        // Cancelling only closes the dialog; the loader thread keeps running and its runnable
        // still updates the list and calls dismissProgress.
        DialogUtils.showProgressDefaultCancelable(MyGroupActivity.this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                long timeout = startTime;
                // The database read runs on the new thread, so a slow query does not block the UI.
                final List<Friend> rooms = FriendDao.getInstance().getAllRooms(currentUserId);
                // keep the progress dialog up for at least 200 ms
                timeout = 200L - (System.currentTimeMillis() - timeout);
                if(timeout < 0){
                    timeout = 0;
                }
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // The side bar letters are cleared with the items because setSortKeys adds
                        // letters again for this load.
                        friendItems.clear();
                        sideBar.clearLetters();
                        // The count in the title is the number of rooms returned, taken before the
                        // status filter below, so with 5 rooms of which 2 have a non-zero status
                        // the title shows 5 while the list shows 3.
                        titleText.setText( InternationalizationHelper.getString("MY_GROUP")+"("+rooms.size()+")");
                        if (rooms != null && rooms.size() > 0) {
                            SortItem<Friend> item;
                            for (int i = 0; i < rooms.size(); i++) {
                                item = new SortItem<>();
                                item.setData(rooms.get(i));
                                // Sort keys are set for every room before the status filter, so
                                // the side bar also gets letters from rooms that are not added to
                                // the list.
                                setSortKeys(item);
                                if ((rooms.get(i)).getGroupStatus() == 0) {
                                    friendItems.add(item);
                                }
                            }
                            // Sorting happens only when rooms were found; an empty result leaves
                            // friendItems cleared and unsorted.
                            Collections.sort(friendItems, friendComparator);
                        }

                        // The adapter already holds friendItems, so it only needs to be told that
                        // the data changed.
                        friendAdapter.notifyDataSetInvalidated();
                        // Ends the pull indicator; this runs for loads started from onResume as
                        // well as from a pull.
                        refreshListView.onRefreshComplete();
                        DialogUtils.dismissProgress();
                    }
                }, timeout);
            }
        }).start();
    }

    /**
     * Derives the sort keys from the pinyin of the show name: its first character becomes the side
     * bar letter and the first letter, the full pinyin becomes the whole spell, and the initials
     * become the simple spell. For example, if toPinyin returns "abc", the letter is "a". When the
     * pinyin is empty, all three keys are "#" and no side bar letter is added. An item with no
     * data is left unchanged.
     */
    private final void setSortKeys(SortItem<Friend> item) {
        Friend friend = item.getData();
        if (friend == null) {
            return;
        }
        String showName = friend.getShowName();
        String sortKey = PinyinUtil.toPinyin(showName);
        if (!TextUtils.isEmpty(sortKey)) {
            String firstLetter = Character.toString(sortKey.charAt(0));
            sideBar.addLetter(firstLetter);
            item.setWholeSpell(sortKey);
            item.setFirstLetter(firstLetter);
            item.setSimpleSpell(PinyinUtil.toPinyinInitials(showName));
        } else {
            item.setWholeSpell("#");
            item.setFirstLetter("#");
            item.setSimpleSpell("#");
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds without a check because initList, called from configView, always makes the bind
        // call.
        unbindService(serviceConnection);
    }

    @Override
    public void onBackPressed() {
        // Finishes only when the base activity's isCanBack allows it; otherwise the back press is
        // consumed, because super.onBackPressed is not called.
        if(isCanBack()){
            finish();
        }
    }
}
