/*
 * Shows the signed-in user's contacts as a pinyin-sorted, searchable, pull-to-refresh list with a
 * letter side bar, and handles long-press contact actions and business-card recognition from a
 * cropped photo. Friends are read from FriendDao on a worker thread and handed to listHandler,
 * which builds SortItem entries, sorts them, puts a placeholder row at index 0 and copies the
 * result into displayedItems, the list the adapter holds. Pull-to-refresh and the EventBus
 * "change" event fetch the attention list from the server, store it through FriendDao and then
 * reload from the database. Rename, blacklist and delete each call the server first and change
 * local state only in the success callback.
 */
package com.britevio.eccalc.ichat.ui.cardcast;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.CountHolder;
import com.britevio.eccalc.ichat.adapter.FriendListAdapter;
import com.britevio.eccalc.ichat.adapter.RefreshEvent;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.AttentionUser;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.circle.BusinessCard;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.bean.message.NewFriendMessage;
import com.britevio.eccalc.ichat.broadcast.MessageBroadcasts;
import com.britevio.eccalc.ichat.call.ApiCallback;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.db.dao.NewFriendDao;
import com.britevio.eccalc.ichat.events.StringHolder;
import com.britevio.eccalc.ichat.fragment.IdentifyCardActivity;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.http.response.ListResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.FriendRelationUpdater;
import com.britevio.eccalc.ichat.sortlist.PinyinUtil;
import com.britevio.eccalc.ichat.sortlist.SideBar;
import com.britevio.eccalc.ichat.sortlist.SortItem;
import com.britevio.eccalc.ichat.sortlist.SortItemComparator;
import com.britevio.eccalc.ichat.ui.base.BaseFragment;
import com.britevio.eccalc.ichat.ui.dail.DialActivity;
import com.britevio.eccalc.ichat.ui.groupchat.MyGroupActivity;
import com.britevio.eccalc.ichat.ui.blacklist.SelectContactsActivity;
import com.britevio.eccalc.ichat.ui.me.AddMyCardActivity;
import com.britevio.eccalc.ichat.ui.me.BusinessCardListActivity;
import com.britevio.eccalc.ichat.ui.message.ChatActivity;
import com.britevio.eccalc.ichat.ui.message.LocalContactsActivity;
import com.britevio.eccalc.ichat.ui.message.NewFriendActivity;
import com.britevio.eccalc.ichat.ui.nearby.UserSearchActivity;
import com.britevio.eccalc.ichat.util.FileReadUtils;
import com.britevio.eccalc.ichat.util.ImagePickCropUtils;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.ClearEditText;
import com.britevio.eccalc.ichat.view.MenuPopupWindow;
import com.britevio.eccalc.ichat.xmpp.CoreService;
import com.britevio.eccalc.ichat.xmpp.XmppManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the popup's item listener so the add-button menu reports the chosen item id to
 * onMenuItemClick. The header views register this fragment as their click listener, so their taps
 * arrive in onClick.
 */
public class FriendListFragment extends BaseFragment implements MenuPopupWindow.OnItemClickListener{
    private static final String TAG = FriendListFragment.class.getSimpleName() + "++++";
    private RelativeLayout newFriendLayout;
    private ImageView addButton;
    private PullToRefreshListView friendListView;
    /**
     * Set by serviceConnection once the bind started in initViews completes, and cleared on
     * disconnect. The blacklist and delete success callbacks use it to send their notification
     * messages.
     */
    private CoreService coreService;

    //右边字母indexBar,及其内部对话框
    private SideBar sideBar;
    private TextView sideBarDialog;
    private ClearEditText searchEdit;
    /**
     * Replaced by a new list on every non-empty search key. It collects the matches before they
     * are copied into displayedItems.
     */
    private List<SortItem<Friend>> filteredItems;

    /**
     * Built over displayedItems itself, so the code changes that list in place and then notifies
     * the adapter rather than swapping in a new list.
     */
    private FriendListAdapter friendAdapter;
    private MenuPopupWindow actionPopup;

    /**
     * Set only when a friend with STATUS_FRIEND is blacklisted, so the rest of that success
     * callback can refer to the removed item and the message that was sent.
     */
    private SortItem<Friend> pendingBlacklistItem = null;
    private NewFriendMessage pendingBlacklistMessage = null;

    // 新的好友请求的红点标志
    private int newFriendUnreadCount;
    /**
     * Set right after bindService and registerReceiver in initViews. onDestroy checks it so that
     * unregister and unbind run once, and only if initViews ran.
     */
    private boolean serviceBound = false;
    /**
     * Receives the CoreService instance from its LocalBinder; until onServiceConnected fires,
     * coreService stays null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            coreService = null; // 重置
        }

        public void onServiceConnected(ComponentName name, IBinder service) {// 当Service连接建立后回调此方法
            CoreService.LocalBinder binder = (CoreService.LocalBinder) service;
            coreService = binder.getService();// 获取Service对象
        }
    };

    // 广播接收
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.britevio.eccalc.ichat.action.msg_ui_update")) {

            }
        }
    };
    /**
     * 好友列表原始数据
     */
    private List<SortItem<Friend>> allItems = new ArrayList<>();
    private String pendingPacketId = null;
    private String pendingUserId = null;
    /**
     * 显示的好友数据
     */
    private List<SortItem<Friend>> displayedItems = new ArrayList<>();
    // 拼音对比器
    private SortItemComparator<Friend> nameComparator = new SortItemComparator<>();
    // 当前登录用户id
    private String currentUserId = MyApplication.getApp().getUserId();
    private RelativeLayout groupLayout;
    private RelativeLayout blacklistLayout;
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that built the fragment, normally the main thread, and may touch views. loadFriendsFromDb's
     * worker thread posts the friend list here as msg.obj.
     */
    @SuppressLint("HandlerLeak")
    private Handler listHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj may be null or empty. In that case the list ends up holding only the
            // placeholder row.
            List<Friend> allFriends = (List<Friend>) msg.obj;
            // allItems and the side-bar letters are rebuilt from scratch, because assignSortKeys
            // adds a letter for each friend as it goes and would otherwise keep letters from
            // earlier loads.
            allItems.clear();
            sideBar.clearLetters();// 重置sideBar已有拼音选项
            if (allFriends != null && allFriends.size() > 0) {
                for (int i = 0; i < allFriends.size(); i++) {
                    SortItem<Friend> item = new SortItem<>();//添加到排序数据集合中
                    item.setData(allFriends.get(i));
                    assignSortKeys(item);//设置拼音字符
                    allItems.add(item);
                }
                // Sorting uses the keys assignSortKeys has just set, so every item must pass
                // through it before this line.
                Collections.sort(allItems, nameComparator);//排序
            }
            // 首位占位项，_id 为 -999999
            SortItem<Friend> msgItem = new SortItem<>();
            // The placeholder is added after sorting so that it stays at index 0. The search
            // filter skips index 0, and renameFriend removes it before re-sorting.
            Friend msgFriend = new Friend();
            msgFriend.set_id(-999999);
            msgItem.setData(msgFriend);
            allItems.add(0, msgItem);
            //修改好友数据集，通知fragment刷新列表
            displayedItems.clear();
            displayedItems.addAll(allItems);
            // Invalidating rather than just notifying a change makes the adapter rebuild its rows
            // for the replaced data set.
            friendAdapter.notifyDataSetInvalidated();
            // Ends the pull-to-refresh indicator whether this load came from a refresh or from the
            // first load in initViews.
            friendListView.onRefreshComplete();
        }
    };
    private File tempFile;

    /**
     * Holds the crop output target. When camera request 1 returns, its current value is used as
     * the crop source before being replaced.
     */
    private Uri tempUri;

    /**
     * Subscribes this instance to EventBus once, at construction. onDestroy is where the
     * registration is undone.
     */
    public FriendListFragment() {
        // Required empty public constructor
        EventBus.getDefault().register(this);
    }
    /**
     * Runs on an EventBus background thread, so loadAttentionUsers starts its request from there.
     * Only the exact text "change" triggers it, and deleteFriend posts that text after a
     * successful delete.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void getEvent(StringHolder event){
        if ("change".equals(event.text)){
            loadAttentionUsers();
        }
    }
    @Override
    protected int inflateLayoutId() {
        return R.layout.fragment_friend_new;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean contentView) {
        // Views are wired only when the base class reports that the content view exists.
        if (contentView) {
            initViews();
        }

    }

    /**
     * Wires the views, binds the service, registers the receiver, builds the adapter over
     * displayedItems, and then starts the first database load. listHandler uses sideBar,
     * friendAdapter and friendListView, so loadFriendsFromDb has to stay last here.
     */
    private void initViews() {
        addButton = (ImageView) findViewById(R.id.iv_common_add);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(this);
        // The back arrow finishes the host activity, not only this fragment.
        findViewById(R.id.iv_common_back).setOnClickListener(v -> {getActivity().finish();});
        ThemeUtil.applyTheme((ImageView) findViewById(R.id.iv_dailPage));
        findViewById(R.id.iv_dailPage).setOnClickListener(v -> {startPage(DialActivity.class);});
        ((TextView) findViewById(R.id.tv_common_title)).setText("服务");

        friendListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        sideBar = (SideBar) findViewById(R.id.sidebar);
        sideBarDialog = (TextView) findViewById(R.id.text_dialog);
        sideBar.setTextView(sideBarDialog);
        // Touching a letter on the side bar scrolls the list to the first friend under that
        // letter.
        sideBar.setOnTouchingLetterChangedListener(s -> scrollToSection(s));
        groupLayout = (RelativeLayout) findViewById(R.id.my_group_rl);
        groupLayout.setOnClickListener(this);
        blacklistLayout = (RelativeLayout) findViewById(R.id.my_blacklist_rl);
        blacklistLayout.setOnClickListener(this);
        newFriendLayout = (RelativeLayout) findViewById(R.id.my_newfriend_rl);
        newFriendLayout.setOnClickListener(this);
        findViewById(R.id.my_newfriend_rl_line).setVisibility(View.VISIBLE);

        TextView groups = (TextView) findViewById(R.id.groups);
        TextView blacklist = (TextView) findViewById(R.id.blacklist);
        TextView newfriends = (TextView) findViewById(R.id.newfriends);
        groups.setText(InternationalizationHelper.getString("GROUP"));
        blacklist.setText(InternationalizationHelper.getString("JX_BlackList"));
        newfriends.setText(InternationalizationHelper.getString("JXNewFriendVC_NewFirend"));
        //绑定消息广播
        getActivity().bindService(CoreService.getComponentIntent(), serviceConnection, Context.BIND_AUTO_CREATE);
        // The receiver is registered here and removed in onDestroy, under the same serviceBound
        // flag as the service binding.
        getActivity().registerReceiver(messageReceiver, new IntentFilter("com.britevio.eccalc.ichat.action.msg_ui_update"));
        serviceBound = true;

        // The adapter is created before any load, so listHandler always has an adapter to notify.
        friendAdapter = new FriendListAdapter(getActivity(), displayedItems);
        // Only pulling down from the top triggers a refresh; there is no load-more at the bottom.
        friendListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);//只支持顶部下拉刷新
        friendListView.getRefreshableView().setAdapter(friendAdapter);
        friendListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                //获取当前用户关注好友，如果自己有新的关注信息，则下载
                loadAttentionUsers();
            }
        });
        // Item clicks are set on the PullToRefreshListView wrapper, while long clicks go on the
        // inner ListView returned by getRefreshableView.
        friendListView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
        friendListView.getRefreshableView().setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick(parent, view, position, id));

        findViewById(R.id.search_edit_layout).setVisibility(View.VISIBLE);
        searchEdit = (ClearEditText) findViewById(R.id.search_edit);
        searchEdit.setHint(InternationalizationHelper.getString("JX_Search"));
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Reads the whole field again instead of using s, and starts a fresh filteredItems
                // on each change.
                String key = searchEdit.getText().toString();
                filteredItems = new ArrayList<>();
                // An empty key restores allItems in full, including the placeholder at index 0.
                if (TextUtils.isEmpty(key)) {
                    // 恢复原始好友列表数据
                    displayedItems.clear();
                    displayedItems.addAll(allItems);
                    friendAdapter.setSortedFriends(displayedItems);
                    return;
                } else {
                    // Strips all whitespace and lower-cases the key, so " Ab C" becomes "abc".
                    // Names are normalized the same way below, so spacing in either one never
                    // blocks a match.
                    key = key.replaceAll("\\s*", "").toLowerCase();
                }
                //获取过滤的数据
                for (int i = 0; i < allItems.size(); i++) {
                    if (i == 0)
                        continue;// 去掉第一个，头部数据
                    Friend contact = allItems.get(i).getData();
                    // The remark name is preferred; the nickname is used only when no remark is
                    // set.
                    String name = contact.getRemarkName();
                    //如果备注名称为空，则用昵称
                    if (TextUtils.isEmpty(name)) {
                        name = contact.getNickName();
                    }

                    String fullPinyin = allItems.get(i).getWholeSpell().toLowerCase();
                    String sPinyin = allItems.get(i).getSimpleSpell().toLowerCase();
                    // The name is normalized like the key, while the pinyin keys are only
                    // lower-cased.
                    name = name.replaceAll("\\s*", "").toLowerCase();//去空格
                    //如果名称不为空，并且包含关键字（名字、全拼、简拼）
                    if (!TextUtils.isEmpty(name) && (name.contains(key) || fullPinyin.contains(key) || sPinyin.contains(key))) {
                        filteredItems.add(allItems.get(i));
                    }
                }
                // The filtered view holds only matches, so the placeholder row is absent while a
                // key is entered.
                displayedItems.clear();
                displayedItems.addAll(filteredItems);
                // Passes the same displayedItems list the adapter already holds, after its
                // contents have been replaced.
                friendAdapter.setSortedFriends(displayedItems);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        friendListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int s) {
                switch (s) {
                    default:
                        return;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // The first load comes from the local database only; the server is queried only on refresh
        // or a "change" event.
        loadFriendsFromDb();
    }

    /**
     * The letter must be non-empty, because only its first character is used.
     */
    private void scrollToSection(String letter) {
        // Asks the adapter for the first row of that letter's section. A result of -1 means no
        // friend sits under the letter, and the list stays where it is.
        int position = friendAdapter.getPositionForSection(letter.charAt(0));
        if (position != -1) {
            friendListView.getRefreshableView().setSelection(position);
        }
    }

    /**
     * Indexes displayedItems by the id the adapter reports rather than by position, so the
     * adapter's ids have to be row indexes into displayedItems for the tapped friend to be found.
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SortItem<Friend> item = displayedItems.get((int) id);
        Friend friend = item.getData();
        // User id "10001" opens the new-friend screen. Every other id, including "10000", opens
        // ChatActivity with that id as the friend_user_id extra.
        if ("10001".equals(friend.getUserId())) {
            //好友请求
            startActivity(new Intent(getActivity(), NewFriendActivity.class));
        } else if ("10000".equals(friend.getUserId())) {
            Intent intent = new Intent(getActivity(), ChatActivity.class);
            intent.putExtra("friend_user_id", friend.getUserId());
            // Starts the chat with a scene transition built from the host activity.
            startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
        } else {
            //和好友聊天
            Intent intent = new Intent(getActivity(), ChatActivity.class);
            intent.putExtra("friend_user_id", friend.getUserId());
            startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
        }
    }

    /**
     * Returning false leaves the long press unconsumed, so no menu appears and the press is
     * handled as usual.
     */
    private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        SortItem<Friend> item = displayedItems.get((int) id);
        // Items without data are ignored, as are the "10000" and "10001" entries checked below.
        if (item == null || item.getData() == null)
            return false;
        Log.e("shanchu0", String.valueOf(item.getData().getNickName()));
        String friendId = item.getData().getUserId();
        if ("10000".equals(friendId) || "10001".equals(friendId))
            return false;
        showFriendMenu(item);
        Log.e("shanchu0", String.valueOf(item.getData().getNickName()));
        return true;
    }

    /**
     * Receives the id passed to addItemWithIcon, not a row index. The popup built in onClick
     * registers ids 1, 4, 5 and 6.
     */
    @Override
    public void onMenuItemClick(int position) {
        switch (position) {
            case 1:
                //添加好友
                startPage(UserSearchActivity.class)
                ;break;
            case 2:
                //创建群组
                startActivity(new Intent(getActivity(), SelectContactsActivity.class).putExtra("QuicklyCreateGroup", true))
                ;break;
            case 3:
                startPage(AddMyCardActivity.class);break;
            case 4:
                startActivity(new Intent(getActivity(), LocalContactsActivity.class));
                break;
            // Id 5, labelled with the blacklist text in the popup, opens CardcastActivity.
            case 5:
                startActivity(new Intent(getActivity(), CardcastActivity.class));
                break;
            // Id 6, labelled as the business card folder, opens the saved card list.
            case 6:
                startActivity(new Intent(getActivity(), BusinessCardListActivity.class));
                break;
            default:
                break;
        }
        // The popup is dismissed after every choice, including ids that match no case.
        actionPopup.dismiss();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_common_add:
                // A new popup is built on each tap. actionPopup keeps the latest one so
                // onMenuItemClick can dismiss it.
                actionPopup = new MenuPopupWindow(getActivity());
                // Items appear in the order they are added, while the numeric ids decide the
                // routing in onMenuItemClick.
                actionPopup.addItemWithIcon(InternationalizationHelper.getString("JX_add friends"), 1, R.drawable.contact_add_friend);
                actionPopup.addItemWithIcon(InternationalizationHelper.getString("Phone_book"), 4, R.drawable.contact_phone_toyou);
                actionPopup.addItemWithIcon(InternationalizationHelper.getString("JX_BlackList"), 5, R.drawable.contact_black_list);
                actionPopup.addItemWithIcon(InternationalizationHelper.getString("BUSINESSCARDCLIP"), 6, R.drawable.contact_phone_toyou);
                actionPopup.setOnItemClickListener(this);
                actionPopup.showDropDownLeft(addButton);
                break;
            case R.id.my_newfriend_rl:
                startActivity(new Intent(getActivity(), NewFriendActivity.class));
                break;
            case R.id.my_group_rl:
                startActivity(new Intent(getActivity(), MyGroupActivity.class));
                break;
            // The blacklist header row opens the same CardcastActivity as popup id 5.
            case R.id.my_blacklist_rl:
                startActivity(new Intent(getActivity(), CardcastActivity.class));
                break;
        }
    }

    /**
     * The three request codes form one chain. Camera (1) and gallery (2) results both start a crop
     * with request code 3 into a fresh output Uri, and the crop result (3) is sent to
     * recognizeCard.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:  // 拍照返回
                if (resultCode == Activity.RESULT_OK) {
                    // The photo was written to the Uri held in tempUri, so it becomes the crop
                    // source, and tempUri is replaced by a new output Uri before the crop starts.
                    if (tempUri != null) {
                        Uri srcUri = tempUri;
                        tempUri = ImagePickCropUtils.getCameraOutputUri((Context) getActivity(), 1);
                        tempFile = new File(tempUri.getPath());
                        ImagePickCropUtils.startCropActivity(getActivity(), srcUri, tempUri, 3, 1, 1, 300, 300);
                    } else {
                        ToastUtils.showToast(getActivity(), InternationalizationHelper.getString("JX_selectionFailure"));
                    }
                }
                break;
            case 2:   // 相册返回
                if (resultCode == Activity.RESULT_OK) {
                    // A gallery result without a data Uri shows the selection-failure toast and
                    // stops.
                    if (data == null || data.getData() == null) {
                        ToastUtils.showToast(getActivity(), InternationalizationHelper.getString("JX_selectionFailure"));
                        return;
                    }
                    // Resolves the content Uri to a file path so that the crop can take a file Uri
                    // as its source.
                    String realPath = ImagePickCropUtils.getRealPath(getActivity(), data.getData());
                    Uri srcUri = Uri.fromFile(new File(realPath));
                    tempUri = ImagePickCropUtils.getCameraOutputUri((Context) getActivity(), 1);
                    tempFile = new File(tempUri.getPath());
                    ImagePickCropUtils.startCropActivity(getActivity(), srcUri, tempUri, 3, 1, 1, 300, 300);
                }
                break;
            case 3:    // 裁剪图片返回
                if (resultCode == Activity.RESULT_OK) {
                    // Reads the cropped image from tempUri, the output Uri given when the crop was
                    // started.
                    if (tempUri != null) {
                        tempFile = new File(tempUri.getPath());
                        recognizeCard(tempFile.getPath());
                    } else {
                        ToastUtils.showToast(getActivity(), InternationalizationHelper.getString("JX_c_crop_failed"));
                    }
                }
                break;

        }
    }

    /**
     * Returns with a network-error toast when offline, and does nothing for an empty path.
     * Otherwise it reads the whole file, Base64-encodes it and posts it with the access token. A
     * non-null card in the response goes on to saveCard, which dismisses the progress dialog when
     * it finishes.
     */
    private void recognizeCard(String fileUrl) {

        if (!MyApplication.getApp().isNetworkActive()) {
            ToastUtils.showToast(getActivity(), InternationalizationHelper.getString("JX_NetWorkError"));
            return;
        }

        if (!TextUtils.isEmpty(fileUrl)) {
            byte[] bytes = FileReadUtils.readFileBytes(fileUrl);
            String base64Encode2String = FileReadUtils.encodeBase64(bytes);
            System.out.println("Value Length: " + base64Encode2String.length());
            // Cancelling only hides the progress dialog; the request still runs, and its callbacks
            // still fire.
            DialogUtils.showProgressDefaultCancelable(getActivity(), new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DialogUtils.dismissProgress();
                }
            });
            HashMap<String, String> params = new HashMap<>();
            params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
            params.put("data", base64Encode2String);
            ApiClient.getMsg()
                    .url(mConfig.CARD_IDENTIFY)
                    .params(params)
                    .build()
                    .execute(new JsonCallback<BusinessCard>(BusinessCard.class) {
                        @Override
                        public void onSuccess(DataResponse<BusinessCard> response) {
                            BusinessCard userinfo = response.getInstance();
                            System.out.println("---------------------识别玩名片的jibenxinxi--------------------------------" + userinfo);
                            // A null card ends the flow here with a save-failed toast, and the
                            // progress dialog is dismissed.
                            if (userinfo == null) {
                                DialogUtils.dismissProgress();
                                ToastUtils.showToast(getContext(), InternationalizationHelper.getString("JX_SaveFiled"));
                                return;
                            }
                            // The progress dialog stays open through saveCard, whose callbacks
                            // dismiss it.
                            saveCard(userinfo);

                        }

                        @Override
                        public void onError(Call call, Exception e) {
                            DialogUtils.dismissProgress();
                            ToastUtils.showUnknownError(getActivity());
                        }
                    });
        }
    }

    /**
     * Posts each recognized card field, plus the current user id as createUserId. On success it
     * opens IdentifyCardActivity with the card as the "userinfo" extra, which requires
     * BusinessCard to be Parcelable or Serializable.
     */
    private void saveCard(final BusinessCard card) {
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("name",card.getName());
        params.put("title",card.getTitle());
        params.put("company",card.getCompany());
        params.put("department",card.getDepartment());
        params.put("email", card.getEmail());
        params.put("telCell", card.getTelCell());
        params.put("telWork",card.getTelWork());
        params.put("addr",card.getAddr());
        params.put("createUserId", MyApplication.getApp().getUserId());
        ApiClient.getMsg()
                .url(mConfig.CARD_ADD)
                .params(params)
                .build()
                .execute(new JsonCallback<Void>(Void.class) {
                    private Intent intent;

                    @Override
                    public void onSuccess(DataResponse<Void> response) {
                        DialogUtils.dismissProgress();
                        ToastUtils.showToast(getContext(), InternationalizationHelper.getString("JX_SaveSuessed"));
                        intent = new Intent(getActivity(), IdentifyCardActivity.class);
                        // The card passed in is the one recognizeCard received, not a value read
                        // back from the save response.
                        intent.putExtra("userinfo", card);
                        startActivity(intent);
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        DialogUtils.dismissProgress();
                        ToastUtils.showUnknownError(getActivity());
                    }
                });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posts a CountHolder to EventBus on every resume, then reloads the new-friend badge count
        // from the database.
        EventBus.getDefault().post(new CountHolder(9999));

        // 更新新朋友未读数
        refreshNewFriendCount();
    }

    /**
     * Cleanup runs in onDestroy rather than onDestroyView, matching the registration in initViews
     * and in the constructor.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is cleared first, so a second pass through onDestroy cannot unregister or
        // unbind twice.
        if (serviceBound) {
            serviceBound = false;
            getActivity().unregisterReceiver(messageReceiver);
            getActivity().unbindService(serviceConnection);
        }
        // Guarded so that unregister runs only for an instance that is still registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * 聊天消息页面的红点数，(新的朋友未读数)
     */
    private void refreshNewFriendCount() {
        // Counted from FriendDao for the current user and handed to the adapter, which draws the
        // new-friend badge.
        newFriendUnreadCount = FriendDao.getInstance().getNewFriendUnReadNumTotal(currentUserId);
        friendAdapter.setUnreadCount(newFriendUnreadCount);
    }


    /**
     * 从网络加载新朋友列表,若有新的好友，更新数据库和本地缓存
     */
    private void loadAttentionUsers() {
        // Requests the attention list with the access token. A response code of 1 means success;
        // any other code or an error only ends the refresh indicator.
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        ApiClient.newShopApi()
                .url(mConfig.FRIENDS_ATTENTION_LIST)
                .params(params)
                .build()
                .execute(new ApiCallback<AttentionUser>(AttentionUser.class) {
                    @Override
                    public void onSuccess(ListResponse<AttentionUser> response) {
                        DialogUtils.dismissProgress();
                        // On success FriendDao stores the returned users, is also given
                        // listHandler, and runs the callback once done.
                        if (response.getCode() == 1) {
                            //更新数据库，刷新listview
                            FriendDao.getInstance().addAttentionUsers(listHandler,
                                    MyApplication.getApp().getUserId(), response.getInstance(), () -> {
                                        friendListView.getRefreshableView();
                                        // The callback reloads from the database, and the reload
                                        // ends the refresh through listHandler.
                                        loadFriendsFromDb();
                                    });
                        } else {
                            // Without this call the pull-to-refresh indicator would keep spinning
                            // after a non-success response.
                            friendListView.onRefreshComplete();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        // Errors end the refresh and show the generic error toast.
                        friendListView.onRefreshComplete();
                        ToastUtils.showUnknownError(getActivity());
                    }
                });

    }


    /**
     * 从本地数据库加载好友列表
     */
    private synchronized void loadFriendsFromDb() {
        Log.e(TAG, "开始从数据库获取好友列表");
        // Each call starts a new thread for the database read. The synchronized modifier covers
        // only starting the thread, not the read itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Friend> allFriends = FriendDao.getInstance().getAllFriends(currentUserId);
                // Only obj is set, because listHandler ignores what and the other fields.
                Message message = Message.obtain();
                message.obj = allFriends;
                listHandler.sendMessage(message);
            }
        }).start();

    }

    /**
     * 设置排序的key
     *
     * @param f
     */
    private final void assignSortKeys(SortItem<Friend> f) {
        // Derives the sort keys from getShowName: the whole pinyin, its first character as the
        // side-bar letter, and the initials. For a show name whose pinyin is "xiaoming", the first
        // letter is "x", and "x" is added to the side bar.
        Friend contact = f.getData();
        // An item whose data is null keeps whatever keys it had.
        if (contact != null) {
            final String friendDesc = contact.getShowName();
            final String wholeSpell = PinyinUtil.toPinyin(friendDesc);
            String firstLetter;
            if (!TextUtils.isEmpty(wholeSpell)) {
                firstLetter = Character.toString(wholeSpell.charAt(0));
                sideBar.addLetter(firstLetter);//把新的标签添加到侧边栏的集合中
                f.setWholeSpell(wholeSpell);
                f.setFirstLetter(firstLetter);
                f.setSimpleSpell(PinyinUtil.toPinyinInitials(friendDesc));
            } else {
                f.setWholeSpell("#");
                f.setFirstLetter("#");
                f.setSimpleSpell("#");
            }
        }
    }

    /***************************
     * ====================好友菜单对话框========================
     *********************************/
    private void showFriendMenu(final SortItem<Friend> item) {
        // Only blacklisted, attention and friend statuses get the menu; any other status returns
        // without showing a dialog.
        final Friend friend = item.getData();
        if (friend.getStatus() != Friend.STATUS_BLACKLIST && friend.getStatus() != Friend.STATUS_ATTENTION && friend.getStatus() != Friend.STATUS_FRIEND) {
            return;
        }
        // The second entry's label depends on the status. The click index maps 0 to rename, 1 to
        // blacklist and 2 to delete.
        new AlertDialog.Builder(getActivity())
                .setItems(new CharSequence[]{InternationalizationHelper.getString("JXUserInfoVC_SetName"),
                                friend.getStatus() == Friend.STATUS_BLACKLIST ? InternationalizationHelper.getString("REMOVE_BLACKLIST") : InternationalizationHelper.getString("JXUserInfoVC_AddBlackList"),
                                InternationalizationHelper.getString("delete_all")},
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case 0:
                                        showRenameDialog(item);
                                        break;
                                    case 1:
                                        confirmBlacklist(item);
                                        break;
                                    case 2:
                                        confirmDelete(item);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }).setCancelable(true).create().show();
    }

    /**
     * 重命名对话框
     *
     * @param item 当前好友项目
     */
    private void showRenameDialog(final SortItem<Friend> item) {
        // Limits the remark name to 20 characters.
        InputFilter[] filter = new InputFilter[1];
        filter[0] = new InputFilter.LengthFilter(20);
        // The field is prefilled with the current show name.
        DialogUtils.showInputDialog(getActivity(), InternationalizationHelper.getString("JXUserInfoVC_SetName"), item.getData().getShowName(), 2, 2, filter,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Casts the clicked view to EditText, so DialogUtils has to pass its input
                        // field to this listener.
                        String remarkName = ((EditText) v).getText().toString().trim();
                        // A trimmed name equal to the current show name sends no request.
                        if (remarkName.equals(item.getData().getShowName())) {
                            return;
                        }
                        renameFriend(item, remarkName);
                    }
                });
    }

    /**
     * Calls the server first. The list, the side bar and the database change only in onSuccess.
     */
    private void renameFriend(final SortItem<Friend> item, final String remarkName) {
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("toUserId", item.getData().getUserId());
        params.put("remarkName", remarkName);
        DialogUtils.showProgressDefaultCancelable(getActivity(), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });
        ApiClient.newShopApi()
                .url(mConfig.FRIENDS_REMARK)
                .params(params)
                .build()
                .execute(new JsonCallback<Void>(Void.class) {
                    @Override
                    public void onSuccess(DataResponse<Void> response) {
                        DialogUtils.dismissProgress();

                        //做两个操作：修改显示名称，重新生成拼音，并调整
                        //1.先从侧边栏移除原首字母
                        String originLetter = item.getFirstLetter();
                        // The old first letter is removed from the side bar before assignSortKeys
                        // adds the letter of the new name.
                        sideBar.removeLetter(originLetter);
                        //2.修改显示名称，重新生成拼音
                        item.getData().setRemarkName(remarkName);
                        // Regenerates the keys from the new remark name, which getShowName now
                        // returns.
                        assignSortKeys(item);//修改了名称，重新生成拼音。
                        // Takes off the placeholder at index 0 so that it is not sorted among the
                        // friends, then puts it back at index 0 after sorting.
                        allItems.remove(0);//去掉首位
                        //3.重新排序
                        Collections.sort(allItems, nameComparator);
                        SortItem<Friend> msgItem = new SortItem<>();
                        Friend msgFriend = new Friend();
                        msgFriend.set_id(-999999);
                        msgItem.setData(msgFriend);
                        allItems.add(0, msgItem);
                        //修改好友数据集，通知fragment刷新列表
                        displayedItems.clear();
                        displayedItems.addAll(allItems);
                        friendAdapter.notifyDataSetChanged();
                        //修改数据库
                        FriendDao.getInstance().setRemarkName(currentUserId, item.getData().getUserId(), remarkName);
                        // After the list and the remark name are updated, broadcasts a UI update
                        // so that other screens refresh their views.
                        MessageBroadcasts.sendMessageUiUpdate(getActivity());
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        DialogUtils.dismissProgress();
                        ToastUtils.showUnknownError(getActivity());
                    }
                });
    }

    /**
     * 加入黑名单对话框
     *
     * @param item 当前的好友项目
     */
    private void confirmBlacklist(final SortItem<Friend> item) {
        // Chooses the confirm text from the current status. Any status other than blacklist,
        // attention or friend returns without a dialog.
        Friend data = item.getData();
        String message;
        if (data.getStatus() == Friend.STATUS_BLACKLIST) {
            message = InternationalizationHelper.getString("SURE_REMOVE_BLACKLIST");
        } else if (data.getStatus() == Friend.STATUS_ATTENTION || data.getStatus() == Friend.STATUS_FRIEND) {
            message = InternationalizationHelper.getString("SURE_ADD_BLACKLIST");
        } else {
            return;
        }
        DialogUtils.showConfirm(getActivity(), InternationalizationHelper.getString("JX_Tip"), message, new View.OnClickListener() {
            public void onClick(View v) {
                // The status is read again when the user confirms, and attention or friend items
                // go on to addToBlacklist.
                if (item.getData().getStatus() == Friend.STATUS_BLACKLIST) {
                    return;
                } else if (item.getData().getStatus() == Friend.STATUS_ATTENTION || item.getData().getStatus() == Friend.STATUS_FRIEND) {
                    addToBlacklist(item);
                } else {
                    return;
                }
            }
        });
    }

    /**
     * 加入黑名单
     *
     * @param item 当前的好友项
     */
    private void addToBlacklist(final SortItem<Friend> item) {
        // On success the friend's row is set to STATUS_BLACKLIST in the database and
        // FriendRelationUpdater removes the friend's data. The on-screen steps that follow run
        // only when the item's Friend object still reports STATUS_FRIEND.
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("toUserId", item.getData().getUserId());
        DialogUtils.showProgressDefaultCancelable(getActivity(), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });
        ApiClient.newShopApi()
                .url(mConfig.FRIENDS_BLACKLIST_ADD)
                .params(params)
                .build()
                .execute(new JsonCallback<Void>(Void.class) {
                    @Override
                    public void onSuccess(DataResponse<Void> response) {
                        DialogUtils.dismissProgress();
                        //修改friend表状态为黑名单
                        FriendDao.getInstance().updateFriendStatus(item.getData().getOwnerId(), item.getData().getUserId(), Friend.STATUS_BLACKLIST);
                        FriendRelationUpdater.removeFriendData(currentUserId, item.getData().getUserId());

                        // 状态为2时发送通知并刷新列表
                        if (item.getData().getStatus() == Friend.STATUS_FRIEND) {
                            // Builds a notification from the logged-in user about this friend and
                            // sends it through the bound service.
                            NewFriendMessage message = NewFriendMessage.createWillSendMessage(MyApplication.getApp().getLoginUser(), 507, null, item.getData());
                            coreService.sendNewFriendMessage(item.getData().getUserId(), message);
                            // Records the sent message and the item so the steps below refer to
                            // them.
                            pendingPacketId = message.getPacketId();
                            pendingBlacklistMessage = message;
                            pendingBlacklistItem = item;
                            ToastUtils.showToast(getActivity(),InternationalizationHelper.getString("JXAlert_AddBlackList"));

                            // Removes the item from the full list and copies it into
                            // displayedItems again, so an active search filter gives way to the
                            // full list.
                            allItems.remove(pendingBlacklistItem);
                            displayedItems.clear();
                            displayedItems.addAll(allItems);
                            String firstLetter = pendingBlacklistItem.getFirstLetter();
                            // Takes the item's first letter off the side bar.
                            sideBar.removeLetter(firstLetter);
                            friendAdapter.notifyDataSetInvalidated();

                            // 添加入黑名单 一条消息，系统消息
                            ChatMessage chatMessage = new ChatMessage();
                            // The system message text is the blacklist notice followed by the
                            // friend's nickname.
                            chatMessage.setContent(InternationalizationHelper.getString("JXFriendObject_AddedBlackList") + " " + pendingBlacklistItem.getData().getNickName());
                            // Stores this text as the last chat message of the "10001" entry.
                            FriendDao.getInstance().updateLastChatMessage(currentUserId, "10001", chatMessage);
                            // 添加入新朋友列表 一条消息
                            NewFriendDao.getInstance().createOrUpdateNewFriend(message);

                            NewFriendDao.getInstance().changeNewFriendState(pendingBlacklistItem.getData().getUserId(), 18);
                            XmppManager.getInstance().notifyNewFriend(currentUserId, pendingBlacklistMessage, true);

                            // Broadcasts a UI update, then posts a RefreshEvent so that
                            // subscribers reload the blacklist.
                            MessageBroadcasts.sendMessageUiUpdate(getActivity());
                            //发送黑名单请求通知
                            EventBus.getDefault().post(new RefreshEvent("refreshblacklist"));
                            return;
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        DialogUtils.dismissProgress();
                        ToastUtils.showUnknownError(getActivity());
                    }
                });
    }


    /**
     * 删除好友确认对话框
     *
     * @param item 当前的好友项
     */
    private void confirmDelete(final SortItem<Friend> item) {
        // Friends with STATUS_UNKNOW get no confirm dialog.
        if (item.getData().getStatus() == Friend.STATUS_UNKNOW) {
            return;
        }
        // The delete request is sent only after the user confirms.
        DialogUtils.showConfirm(getActivity(), InternationalizationHelper.getString("JX_Tip"), InternationalizationHelper.getString("delete_all_prompt"), new View.OnClickListener() {
            public void onClick(View v) {
                deleteFriend(item, 1);
            }
        });
    }

    /**
     * Posts the friend's id to FRIENDS_DELETE with the access token, behind a cancelable progress
     * dialog.
     */
    private void deleteFriend(final SortItem<Friend> item, final int type) {
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("toUserId", item.getData().getUserId());

        String url = mConfig.FRIENDS_DELETE;
        DialogUtils.showProgressDefaultCancelable(getActivity(), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });
        ApiClient.newShopApi()
                .url(url)
                .params(params)
                .build()
                .execute(new JsonCallback<Void>(Void.class) {
                    @Override
                    public void onSuccess(DataResponse<Void> response) {
                        DialogUtils.dismissProgress();
                        // The friend is notified and the local row removed only after the server
                        // delete succeeds. The "change" event then makes getEvent reload the list.
                        NewFriendMessage message = NewFriendMessage.createWillSendMessage(MyApplication.getApp().getLoginUser(), 505, null, item.getData());
                        // The notification goes out through the bound service before the local row
                        // is deleted.
                        coreService.sendNewFriendMessage(item.getData().getUserId(), message);
                        // Deletes by the item's owner id and user id. The list itself is not
                        // changed here but is reloaded once the "change" event is handled.
                        FriendDao.getInstance().deleteFriend(item.getData().getOwnerId(), item.getData().getUserId());
                        EventBus.getDefault().post(new StringHolder("change"));

                        MessageBroadcasts.sendMessageUiUpdate(getActivity());
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        DialogUtils.dismissProgress();
                        // Failures show a fixed message and leave the list unchanged.
                        Toast.makeText(getActivity(), "删除好友失败", Toast.LENGTH_SHORT).show();
                    }
                });

    }
}
