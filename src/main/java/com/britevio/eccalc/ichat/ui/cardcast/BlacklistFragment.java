/*
 * Shows the current user's blacklisted contacts in a pull-to-refresh list with an alphabetical
 * side bar, and offers per-contact actions from a long-press menu. Loading reads the blacklist
 * from FriendDao on a worker thread. The result goes to the main thread through the shared
 * Handler, which rebuilds friendItems (the list the adapter reads from) and the side bar letters.
 * Each menu action calls a server endpoint and, on success, updates friendItems, the side bar and
 * local storage, then notifies the adapter and broadcasts a UI update. Refreshes requested while
 * the fragment is not resumed are deferred to onResume through pendingRefresh.
 */
package com.britevio.eccalc.ichat.ui.cardcast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.FriendListAdapter;
import com.britevio.eccalc.ichat.adapter.RefreshEvent;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.bean.message.NewFriendMessage;
import com.britevio.eccalc.ichat.broadcast.MessageBroadcasts;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.db.dao.NewFriendDao;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.FriendRelationUpdater;
import com.britevio.eccalc.ichat.sortlist.PinyinUtil;
import com.britevio.eccalc.ichat.sortlist.SideBar;
import com.britevio.eccalc.ichat.sortlist.SortItem;
import com.britevio.eccalc.ichat.sortlist.SortItemComparator;
import com.britevio.eccalc.ichat.ui.base.BaseFragment;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.xmpp.XmppManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

public class BlacklistFragment extends BaseFragment {
    private PullToRefreshListView listView;
    private SideBar sideBar;
    private TextView dialogText;

    private FriendListAdapter adapter;
    private CardcastActivity activity;
    /**
     * Bound to the looper of the thread that constructs the fragment; loadFriends posts all view
     * and list updates through it, so its worker thread never touches views or friendItems
     * directly.
     */
    private Handler handler = new Handler();
    /** 恢复时需要刷新列表 */
    private boolean pendingRefresh = true;

    /**
     * Set by sendFriendRequest on success to the removed item and the outgoing message; packetId
     * holds that message's packet id, and the values stay after the callback ends.
     */
    private SortItem<Friend> pendingFriend = null;
    private NewFriendMessage pendingMessage = null;
    private String statusText = null;
    private String packetId = null;


    /**
     * Backing list shared by reference with the adapter, so every change here is followed by a
     * notifyDataSet call. It is kept ordered by friendComparator using the spell fields that
     * updateSortFields fills in.
     */
    private List<SortItem<Friend>> friendItems = new ArrayList<SortItem<Friend>>();
    private SortItemComparator<Friend> friendComparator = new SortItemComparator<Friend>();
    /**
     * Read once when the fragment object is constructed; the DAO calls and the deletion helpers
     * use this id rather than re-reading it.
     */
    private String currentUserId= MyApplication.getApp().getUserId() ;


    @Override
    protected int inflateLayoutId() {
        return R.layout.fragment_friend;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean fromCreate) {
        // View setup runs only when fromCreate is true, so listeners and the adapter are bound
        // once.
        if (fromCreate) {
            initViews();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Hides the layout's title, wires the side bar to the list and attaches the adapter before any
     * load fills friendItems.
     */
    private void initViews() {

        findViewById(R.id.title).setVisibility(View.GONE);
        listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

        // 用于SideBar的中间提示
        dialogText = (TextView) findViewById(R.id.text_dialog);

        // sidebar
        sideBar = (SideBar) findViewById(R.id.sidebar);
        // The side bar shows the touched letter in dialogText while the user drags over it.
        sideBar.setTextView(dialogText);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangeListener() {

            @Override
            public void onTouchingLetterChanged(String letter) {
                // Maps the letter to the first adapter position of that section; -1 means no
                // contact starts with it, so the list stays where it is.
                int position = adapter.getPositionForSection(letter.charAt(0));
                if (position != -1) {
                    listView.getRefreshableView().setSelection(position);
                }
            }
        });

        // The adapter keeps friendItems itself, which is why loadFriends clears and refills that
        // list instead of replacing it.
        adapter = new FriendListAdapter(getActivity(), friendItems);

        // Only pull-down from the top is enabled, and each pull reloads the whole blacklist from
        // the database.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.getRefreshableView().setAdapter(adapter);

        // 下拉刷新
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadFriends();
            }
        });



        // 长按弹出操作菜单
        listView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                /**
                 * 由于listView包括了PULL_FROM_START,这里要通过id获取点击item
                 */
                final SortItem<Friend> item = friendItems.get((int) id);
                // Items without data open no menu and return false, so the long press is not
                // consumed.
                if (item != null && item.getData() != null) {
                    showItemMenu(item);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Loads at once when the fragment is resumed; otherwise it only sets the flag, so several
     * requests made meanwhile lead to a single load in onResume.
     */
    public void requestRefresh() {
        if (this.isResumed()) {
            loadFriends();
        } else {
            pendingRefresh = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // pendingRefresh starts as true, so the first resume always loads; it is cleared
        // afterwards, so later resumes keep the current list until requestRefresh is called again.
        if (pendingRefresh) {
            loadFriends();
            pendingRefresh = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // sendFriendRequest reads mConfig and sendFriendMessage from this reference, so that
        // action relies on this method having run; the cast throws if the host is not a
        // CardcastActivity.
        activity = (CardcastActivity) getActivity();

    }
    // 读取黑名单列表
    private void loadFriends() {

        // The database query runs off the main thread; blacklists is final so the posted runnables
        // can read it.
        new Thread(new Runnable() {

            @Override
            public void run() {
                final long currentTime = System.currentTimeMillis();
                // 获取所有黑名单
                final List<Friend> blacklists = FriendDao.getInstance().getAllBlacklists(currentUserId);
                // The empty placeholder is toggled in its own immediate post, so it changes before
                // the delayed list rebuild runs; a null result counts as empty.
                if (blacklists == null || blacklists.size() == 0) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            findViewById(R.id.fl_empty).setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            findViewById(R.id.fl_empty).setVisibility(View.GONE);
                        }
                    });
                }
                // 增加最短显示时间，让用户看到刷新动作
                long showTime = 200 - (System.currentTimeMillis() - currentTime);
                // Keeps the refresh indicator up for at least 200 ms: a 50 ms query gives a delay
                // of 150 ms, while a 300 ms query gives -100, clamped to 0 here so the rebuild is
                // posted at once.
                if (showTime < 0) {
                    showTime = 0;
                }

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // The list and the side bar letters are rebuilt from scratch;
                        // updateSortFields re-adds one letter for each contact whose name has a
                        // spelling. With no blacklisted contacts the list simply stays empty after
                        // this clear.
                        friendItems.clear();
                        sideBar.clearLetters();

                        if (blacklists != null && blacklists.size() > 0) {
                            for (int i = 0; i < blacklists.size(); i++) {
                                SortItem<Friend> item = new SortItem<Friend>();
                                item.setData(blacklists.get(i));
                                // 设置排序信息
                                updateSortFields(item);
                                friendItems.add(item);
                            }
                            // 这里再次根据排序信息对整体列表进行排序
                            Collections.sort(friendItems, friendComparator);
                        }
                        // Invalidated rather than changed because the whole list was replaced;
                        // onRefreshComplete runs on every load, whichever path started it.
                        adapter.notifyDataSetInvalidated();
                        listView.onRefreshComplete();
                    }
                }, showTime);

            }
        }).start();

    }

    /**
     * Fills the sort keys from the contact's display name: the full pinyin spelling, its first
     * character as the section letter (also registered with the side bar), and the initials. For
     * example, a full spelling of "zhangsan" gives the letter "z". A name with no spelling gets
     * "#" in all three fields and adds no side bar letter; items without data are left untouched.
     */
    private final void updateSortFields(SortItem<Friend> item) {

        Friend friend = item.getData();
        if (friend == null) {
            return;
        }
        String name = friend.getShowName();
        String wholeSpell = PinyinUtil.toPinyin(name);
        if (!TextUtils.isEmpty(wholeSpell)) {
            String firstLetter = Character.toString(wholeSpell.charAt(0));
            sideBar.addLetter(firstLetter);

            // 设置全拼音和首字母，用于排序
            item.setWholeSpell(wholeSpell);
            item.setFirstLetter(firstLetter);

            // 设置首拼（简拼）
            item.setSimpleSpell(PinyinUtil.toPinyinInitials(name));
        } else {
            item.setWholeSpell("#");
            item.setFirstLetter("#");
            item.setSimpleSpell("#");
        }
    }
    /** 显示点击好友item 弹出框 */
    private void showItemMenu(final SortItem<Friend> item) {
        Friend friend = item.getData();
        if (friend.getStatus() != Friend.STATUS_BLACKLIST && friend.getStatus() == Friend.STATUS_ATTENTION && friend.getStatus() == Friend.STATUS_FRIEND) {
            return;
        }
        String[] items = new String[]{InternationalizationHelper.getString("JXUserInfoVC_SetName"), friend.getStatus() == Friend.STATUS_BLACKLIST ? InternationalizationHelper.getString("REMOVE") : null, InternationalizationHelper.getString("delete_all")};

        // The dialog is cancelable, and dismissing it runs no action.
        new AlertDialog.Builder(getActivity()).setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen index follows the positions in items: 0 opens the rename dialog, 1
                // goes to toggleBlacklist, 2 goes to addFriendIfAllowed.
                switch (which) {
                case 0:
                    showRenameDialog(item);

                    break;

                case 1:
                    toggleBlacklist(item);

                    break;

                case 2:
                    addFriendIfAllowed(item);

                    break;

                default:
                    break;
                }
            }
        }).setCancelable(true).create().show();

    }

    /** 设置备注 */
    private void showRenameDialog(final SortItem<Friend> item) {
        // Input is capped at 20 characters by the LengthFilter; the listener receives the EditText
        // itself as its view.
        DialogUtils.showInputDialog(getActivity(), InternationalizationHelper.getString("JXUserInfoVC_SetName"), item.getData().getShowName(), 2, 2, new InputFilter[] { new InputFilter.LengthFilter(20) }, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The trimmed entry is compared with the current display name, and an unchanged
                // name sends no request.
                final String remarkName = ((EditText) v).getText().toString().trim();
                if (remarkName.equals(item.getData().getShowName())) {
                    return;
                }

                submitRemarkName(item, remarkName);

            }
        });
    }

    /**
     * Sends the new remark to the server and applies it locally only after success; on error the
     * list, side bar and database keep the old name.
     */
    private void submitRemarkName(final SortItem<Friend> item, final String remarkName) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("toUserId", item.getData().getUserId());
        params.put("remarkName", remarkName);
        DialogUtils.showProgressDefault(getActivity());
        ApiClient.get().url(mConfig.FRIENDS_REMARK).params(params).build().execute(new JsonCallback<Void>(Void.class) {

            @Override
            public void onSuccess(DataResponse<Void> response) {
                DialogUtils.dismissProgress();
                // The old letter must be read and removed before updateSortFields overwrites
                // firstLetter and registers the letter for the new name. The list is then
                // re-sorted because the new name can move the contact into another section.
                String oldLetter = item.getFirstLetter();
                sideBar.removeLetter(oldLetter);
                item.getData().setRemarkName(remarkName);
                updateSortFields(item);
                Collections.sort(friendItems, friendComparator);
                adapter.notifyDataSetChanged();
                /** 调用数据库  */
                FriendDao.getInstance().setRemarkName(currentUserId, item.getData().getUserId(), remarkName);

                /** 发送广播 */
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
     * Continues only for blacklisted, followed or friend contacts, and any other status returns
     * without a request; for all three accepted statuses it calls removeFromBlacklist.
     */
    private void toggleBlacklist(final SortItem<Friend> item) {
        Friend friend = item.getData();
        String msg = "";
        if (friend.getStatus() == Friend.STATUS_BLACKLIST) {
            msg = InternationalizationHelper.getString("SURE_REMOVE_BLACKLIST");
        } else if (friend.getStatus() == Friend.STATUS_ATTENTION || friend.getStatus() == Friend.STATUS_FRIEND) {
            msg = InternationalizationHelper.getString("SURE_ADD_BLACKLIST");
        } else {
            return;
        }

        removeFromBlacklist(item);
    }

    /**
     * Asks the server to remove the contact from the blacklist. On success it deletes the local
     * record keyed by owner and user id, then drops the item and its side bar letter. It then
     * tells other screens to refresh through a UI update broadcast and a RefreshEvent with action
     * "refreshnewfriend" on the default EventBus.
     */
    private void removeFromBlacklist(final SortItem<Friend> item) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("toUserId", item.getData().getUserId());
        DialogUtils.showProgressDefault(getActivity());
        ApiClient.get().url(mConfig.FRIENDS_BLACKLIST_DELETE).params(params).build().execute(new JsonCallback<Void>(Void.class) {

            @Override
            public void onSuccess(DataResponse<Void> response) {
                DialogUtils.dismissProgress();
                FriendDao.getInstance().deleteFriend(item.getData().getOwnerId(), item.getData().getUserId());
                ToastUtils.showToast(getActivity(),"移出黑名单成功");
                friendItems.remove(item);
                String oldLetter = item.getFirstLetter();
                sideBar.removeLetter(oldLetter);
                adapter.notifyDataSetInvalidated();
                MessageBroadcasts.sendMessageUiUpdate(getActivity());
                EventBus.getDefault().post(new RefreshEvent("refreshnewfriend"));
            }

            @Override
            public void onError(Call call, Exception e) {
                DialogUtils.dismissProgress();
                ToastUtils.showUnknownError(getActivity());
            }
        });
    }

    /**
     * Contacts with unknown status are skipped; all others go to sendFriendRequest with request
     * type 1.
     */
    private void addFriendIfAllowed(SortItem<Friend> item) {
        if (item.getData().getStatus() == Friend.STATUS_UNKNOW) {
            return;
        }
        sendFriendRequest(item, 1);
    }
    /**
     * Calls the FRIENDS_DELETE endpoint from the host activity's config, so it depends on
     * onActivityCreated having set activity.
     */
    private void sendFriendRequest(final SortItem<Friend> item, final int requestType) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("toUserId", item.getData().getUserId());
        String addUrlS = activity.mConfig.FRIENDS_DELETE;
        DialogUtils.showProgressDefault(getActivity());
        ApiClient.get().url(addUrlS).params(params).build().execute(new JsonCallback<Void>(Void.class) {

            @Override
            public void onSuccess(DataResponse<Void> response) {
                DialogUtils.dismissProgress();
                ToastUtils.showToast(getActivity(), InternationalizationHelper.getString("JXAlert_DeleteOK"));
                // 发消息
                NewFriendMessage newFriendMsg = NewFriendMessage.createWillSendMessage(MyApplication.getApp().getLoginUser(), 505, null, item.getData());
                // The outgoing message is sent through the host activity; its packet id, the
                // message and the item are then kept in fields.
                activity.sendFriendMessage(item.getData().getUserId(), newFriendMsg);
                packetId = newFriendMsg.getPacketId();
                pendingMessage = newFriendMsg;

                pendingFriend = item;
                // Local cleanup deletes the friend record and its chat, then removes the item and
                // its letter from the list before the adapter is told the data changed.
                FriendRelationUpdater.deleteFriendAndChat(currentUserId, pendingFriend.getData().getUserId());
                friendItems.remove(pendingFriend);

                String letter = pendingFriend.getFirstLetter();
                sideBar.removeLetter(letter);
                adapter.notifyDataSetInvalidated();

                // 修改最近聊天记录,并添加删除好友成功的系统提示
                final String fromId = "10001";
                // A system notice made of the deletion prompt and the contact's nickname becomes
                // the last chat message stored under the fixed id in fromId.
                ChatMessage message = new ChatMessage();
                message.setContent(InternationalizationHelper.getString("JXAlert_DeleteFirend") + " " + pendingFriend.getData().getNickName());
                FriendDao.getInstance().updateLastChatMessage(currentUserId, fromId, message);
                // The sent message is also recorded as a new-friend entry for this contact, whose
                // state is then set to 16, and XmppManager is notified with the same message.
                NewFriendDao.getInstance().createOrUpdateNewFriend(newFriendMsg);
                NewFriendDao.getInstance().changeNewFriendState(pendingFriend.getData().getUserId(), 16);

                XmppManager.getInstance().notifyNewFriend(currentUserId, pendingMessage, true);
                MessageBroadcasts.sendMessageUiUpdate(getActivity());
            }

            @Override
            public void onError(Call call, Exception e) {
                // On failure only the progress dialog closes and an error toast is shown; no list
                // or database data changes.
                DialogUtils.dismissProgress();
                ToastUtils.showUnknownError(getActivity());
            }
        });
    }
}
