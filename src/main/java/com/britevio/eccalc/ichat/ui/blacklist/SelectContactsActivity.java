/*
 * Lets the user pick contacts from the locally stored friend list and then either toggles each
 * chosen contact's blacklist state on the server or, in quick-create mode, creates a group room
 * named after the members and invites them. The selection is a list of row positions into
 * `friends` that ends with a -1 placeholder; it drives the checkboxes in the contact list, the
 * horizontal avatar strip and the count on the confirm button (its size minus one). CoreService is
 * bound in configView and used by room creation, to get a room JID, and by the blacklist
 * callbacks, to send friend messages. Quick creation chains createRoom, saveRoomLocally and
 * inviteAndOpenChat, each started from the previous step's success.
 */
package com.britevio.eccalc.ichat.ui.blacklist;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Area;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.MucRoomSimple;
import com.britevio.eccalc.ichat.bean.message.MucRoom;
import com.britevio.eccalc.ichat.bean.message.NewFriendMessage;
import com.britevio.eccalc.ichat.broadcast.CardUpdateBroadcasts;
import com.britevio.eccalc.ichat.broadcast.MucGroupBroadcasts;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.config.IntentKeys;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.events.StringHolder;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.FriendRelationUpdater;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.message.MucChatActivity;
import com.britevio.eccalc.ichat.util.DensityUtil;
import com.britevio.eccalc.ichat.util.SharedPrefsUtils;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.util.ViewHolderUtils;
import com.britevio.eccalc.ichat.view.ClearEditText;
import com.britevio.eccalc.ichat.view.HorizontalListView;
import com.britevio.eccalc.ichat.xmpp.CoreService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

/**
 * Reads the extras "QuicklyCreateGroup", "ChatObjectId" and "ChatObjectName"; without the flag the
 * confirm button runs the blacklist path.
 */
public class SelectContactsActivity extends BaseActivity {

    private ListView contactListView;
    private HorizontalListView selectedListView;
    private ClearEditText searchEditText;
    private Button confirmButton;

    private ContactAdapter contactAdapter;
    private SelectedAvatarAdapter selectedAdapter;
    private CoreService coreService;
    private boolean serviceBound;
    /**
     * Changes the title, the click guards, the confirm action and the contents of the list:
     * quick-create mode puts the current user as row 0.
     */
    private boolean quickCreateGroup;

    /**
     * User the screen was opened from. In quick-create mode this row can't be toggled, is drawn
     * checked, and is added to the invite list by saveRoomLocally.
     */
    private String chatObjectId;
    private String chatObjectName;
    private String currentUserId;
    /**
     * Kept as the last entry of selectedPositions, so the avatar strip ends with a dot item; every
     * count shown subtracts one for it.
     */
    final private int placeholderPosition = -1;
    /**
     * Positions into the activity's `friends` list, newest first because selectMember inserts at
     * index 0, with the placeholder at the end.
     */
    private List<Integer> selectedPositions;
    /**
     * Full list from FriendDao. After loadFriends, ContactAdapter holds this same list object, so
     * its removeFriend also shrinks this list.
     */
    private List<Friend> friends;

    @Override
    public int getLayoutId() {
        return R.layout.activity_select_contacts;
    }

    @Override
    public void initData() {

    }

    /**
     * Reads the extras, seeds the selection with the placeholder before initViews so the first
     * button label shows 0, and builds both adapters before the views attach them.
     */
    @Override
    public void configView(Bundle savedInstanceState) {
        if (getIntent() != null) {
            // Missing extras leave the flag false and both chat-object fields null.
            quickCreateGroup = getIntent().getBooleanExtra("QuicklyCreateGroup", false);
            chatObjectId = getIntent().getStringExtra("ChatObjectId");
            chatObjectName = getIntent().getStringExtra("ChatObjectName");
        }
        currentUserId = MyApplication.getApp().getUserId();

        friends = new ArrayList<>();
        selectedPositions = new ArrayList<>();
        selectedPositions.add(placeholderPosition);
        contactAdapter = new ContactAdapter();
        selectedAdapter = new SelectedAvatarAdapter();
        initViews();
        // The bind result is kept so that onDestroy unbinds only a bind that succeeded.
        serviceBound = bindService(CoreService.getComponentIntent(), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceBound) {
            unbindService(serviceConnection);
        }
    }


    /**
     * Wires the title, the two lists, the hidden search field and the click handlers. It must run
     * after the adapters and selectedPositions exist.
     */
    private void initViews() {
        ThemeUtil.applyTitleIcon((ImageView) findViewById(R.id.iv_title_left));
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectContactsActivity.this.finish();
            }
        });

        TextView tv =                 (TextView) findViewById(R.id.tv_title_center);
        tv.setTextColor(ThemeUtil.getTitleTextColor());
        if (quickCreateGroup) {
            tv.setText("快速创建群组");
        } else {
            tv.setText("选择成员");
        }
        contactListView = (ListView) findViewById(R.id.list_view);
        selectedListView = (HorizontalListView) findViewById(R.id.horizontal_list_view);
        contactListView.setAdapter(contactAdapter);
        selectedListView.setAdapter(selectedAdapter);
        confirmButton = (Button) findViewById(R.id.ok_btn);
        confirmButton.setBackground(ThemeUtil.getButtonBackground());
        searchEditText = (ClearEditText) findViewById(R.id.search_et);
        // The field starts hidden. Its watcher still filters by displayed name whenever the text
        // changes.
        searchEditText.setVisibility(View.GONE);
        searchEditText.setHint(InternationalizationHelper.getString("JX_Search"));
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //根据输入框输入值的改变来过滤搜索
                String filterStr = searchEditText.getText().toString();
                // Matches each friend's remark name, or the nickname when the remark is empty,
                // with a case-sensitive substring test. For example, "an" matches "Dan" but not
                // "AN". An empty filter is contained in every name, so the adapter ends up with a
                // copy of all friends.
                List<Friend> filteredFriends = new ArrayList<>();
                if (TextUtils.isEmpty(filterStr)) {
                    contactAdapter.setFriends(friends);
                }
                for (int i = 0; i < friends.size(); i++) {
                    String name = friends.get(i).getRemarkName();
                    if (TextUtils.isEmpty(name)) {
                        name = friends.get(i).getNickName();
                    }
                    if (name.contains(filterStr)) {
                        filteredFriends.add(friends.get(i));
                    }
                }
                contactAdapter.setFriends(filteredFriends);

            }
        });
        // The label is the localized confirm text followed by the count. With selectedPositions
        // [3, 5, -1], the size is 3 and the suffix is 2.
        confirmButton.setText(InternationalizationHelper.getString("JX_Confirm") + (selectedPositions.size() - 1));
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In quick-create mode the current user (row 0) and the chat object refuse
                // toggling with a toast. ContactAdapter draws them checked even though they are
                // not in selectedPositions.
                if (quickCreateGroup) {
                    if (friends.get(position).getUserId().equals(currentUserId)) {
                        ToastUtils.showToast(SelectContactsActivity.this, InternationalizationHelper.getString("JX_cannot_remove_self"));
                        return;
                    }
                    if(friends.get(position).getUserId().equals(chatObjectId)){
                        ToastUtils.showToast(SelectContactsActivity.this, InternationalizationHelper.getString("JX_can_not_be_removed")+chatObjectName);
                        return;
                    }
                }
                // Toggles this row: an existing entry is removed by value, otherwise the position
                // is inserted at the front.
                if (isSelected(position)) {
                    deselectMember(position);
                } else {
                    selectMember(position);
                }
            }
        });

        selectedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the last avatar, the placeholder, is ignored.
                if (position == selectedPositions.size() - 1) {
                    return;
                }
                // The int argument selects remove(int), so the entry at this strip index is
                // dropped. This also unchecks the matching contact row on redraw.
                selectedPositions.remove(position);
                contactAdapter.notifyDataSetInvalidated();
                selectedAdapter.notifyDataSetInvalidated();
                confirmButton.setText(InternationalizationHelper.getString("JX_Confirm") + (selectedPositions.size() - 1));
            }
        });

        //确定按钮事件
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quickCreateGroup) {
                    // A size of 1 means only the placeholder is left, so nothing real is selected.
                    if (selectedPositions.size() <= 1) {
                        ToastUtils.showToast(mContext, InternationalizationHelper.getString("must_select_a_friend"));
                        return;
                    }
                    // createRoom asks the service for a room JID, so the service must be connected
                    // and report MUC ready first.
                    if (coreService == null || !coreService.isMucReady()) {
                        ToastUtils.showToast(mContext, InternationalizationHelper.getString("service_start_failed"));
                        return;
                    }
                    //拼接一个默认的房间名
                    String defaultMucRoomName = MyApplication.getApp().getLoginUser().getNickName() + (chatObjectName == null ? "" : "、" + chatObjectName);
                    // Builds "<own nickname>、<chat object>" ("<own nickname>" when started without
                    // a chat) and then "、<name>" for each selection, skipping the placeholder.
                    // With own nickname "Me", chat object "Bob" and
                    // selections C, D, this gives "Me、Bob、C、D". The remark name wins over the
                    // nickname, as in the list rows.
                    for (int i = 0; i < selectedPositions.size(); i++) {
                        if (selectedPositions.get(i) != -1) {
                            String name = friends.get(selectedPositions.get(i)).getRemarkName();
                            if (TextUtils.isEmpty(name)) {
                                name = friends.get(selectedPositions.get(i)).getNickName();
                            }
                            if (i == selectedPositions.size() - 1) {
                                defaultMucRoomName = defaultMucRoomName + name;
                            } else {
                                defaultMucRoomName = defaultMucRoomName + "、" + name;
                            }
                        }
                    }
                    // Empty description, with showMember and allowSendCard at 0: the request sends
                    // showRead "0" and isLook "0", and no SHOW_READ preference is stored.
                    createRoom(defaultMucRoomName, "", 0, 0);//快速生成一个新的群组

                } else {
                    // The Friend objects are collected before any removal. Removing from the
                    // adapter shrinks the shared list and would shift the stored positions.
                    List<Friend> chosenFriends = new ArrayList<>();
                    for(int i=0;i<selectedPositions.size();i++){
                        if(selectedPositions.get(i) != -1){
                            System.out.println("---------加入黑名单选种的小标---------------------"+selectedPositions.get(i));
                            chosenFriends.add(friends.get(selectedPositions.get(i)));
                        }
                    }
                    // Each chosen friend gets its own server request, is removed from the visible
                    // list, and triggers one StringHolder("change") event, so N friends post N
                    // events.
                    for (Friend friend : chosenFriends) {
                        toggleBlacklist(friend);
                        contactAdapter.removeFriend(friend);
                        EventBus.getDefault().post(new StringHolder("change"));
                    }
        }

            }
        });
    }

    /**
     * Sends a request only for blacklisted friends (to remove them) or for followed and full
     * friends (to add them). Any other status returns with no request.
     */
    private void toggleBlacklist(final Friend friend) {
        if (friend.getStatus() == Friend.STATUS_BLACKLIST) {
            InternationalizationHelper.getString("SURE_REMOVE_BLACKLIST");
        } else if (friend.getStatus() == Friend.STATUS_ATTENTION || friend.getStatus() == Friend.STATUS_FRIEND) {
            InternationalizationHelper.getString("SURE_ADD_BLACKLIST");
        } else {
            return;
        }
        if (friend.getStatus() == Friend.STATUS_BLACKLIST) {
            removeFromBlacklist(friend);
        } else if (friend.getStatus() == Friend.STATUS_ATTENTION || friend.getStatus() == Friend.STATUS_FRIEND) {
                            addToBlacklist(friend);
        }
    }

    /**
     * Posts the access token and target user id to FRIENDS_BLACKLIST_ADD behind a cancelable
     * progress dialog. On success it marks the friend blacklisted in FriendDao, clears relation
     * data, and notifies the other side only when the status was STATUS_FRIEND.
     */
    private void addToBlacklist(final Friend friend) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("toUserId", friend.getUserId());
        // Cancelling only closes the dialog; nothing here cancels the HTTP request.
        DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        };

        DialogUtils.showProgressDefaultCancelable(this, listener);
        ApiClient.newShopApi().url(mConfig.FRIENDS_BLACKLIST_ADD).params(params).build().execute(new JsonCallback<Void>(Void.class) {

            @Override
            public void onSuccess(DataResponse<Void> response) {
                DialogUtils.dismissProgress();
                FriendDao.getInstance().updateFriendStatus(friend.getOwnerId(), friend.getUserId(), Friend.STATUS_BLACKLIST);
                FriendRelationUpdater.removeFriendData(currentUserId, friend.getUserId());
                if (friend.getStatus() == Friend.STATUS_FRIEND) {
                    // Message type 507 is built from the logged-in user and sent to the friend
                    // through the bound service.
                    NewFriendMessage message = NewFriendMessage.createWillSendMessage(
                            MyApplication.getApp().getLoginUser(), 507, null, friend);
                    coreService.sendNewFriendMessage(friend.getUserId(), message);
                }

                contactAdapter.notifyDataSetChanged();
                ToastUtils.showToast(mContext, InternationalizationHelper.getString("JXAlert_AddBlackList"));
            }

            @Override
            public void onError(Call call, Exception e) {
                DialogUtils.dismissProgress();
                Toast.makeText(mContext, InternationalizationHelper.getString("JX_failed_to_add_blacklist_fail"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same request shape as addToBlacklist but against FRIENDS_BLACKLIST_DELETE. On success it
     * sends a type 509 friend message and does not change the local FriendDao record.
     */
    private void removeFromBlacklist(final Friend friend) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("toUserId", friend.getUserId());
        DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        };

        DialogUtils.showProgressDefaultCancelable(this, listener);
        ApiClient.newShopApi().url(mConfig.FRIENDS_BLACKLIST_DELETE).params(params).build().execute(new JsonCallback<Void>(Void.class) {

            @Override
            public void onSuccess(DataResponse<Void> response) {
                DialogUtils.dismissProgress();
                NewFriendMessage message = NewFriendMessage.createWillSendMessage(
                        MyApplication.getApp().getLoginUser(), 509, null, friend);
                coreService.sendNewFriendMessage(friend.getUserId(), message);
            }

            @Override
            public void onError(Call call, Exception e) {
                DialogUtils.dismissProgress();
                // The error text here is a fixed literal, unlike the localized key used when
                // adding.
                Toast.makeText(mContext, "移除黑名单失败", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Reloads the list on each resume, so rows reflect database changes made while the screen was
     * hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadFriends();
    }

    /**
     * 加载本地好友列表并显示
     */
    private void loadFriends() {
        // A null result leaves the current list and adapter untouched.
        List<Friend> jxFriendList = FriendDao.getInstance().getAllFriends(currentUserId);
        if (jxFriendList != null) {
            friends.clear();
            // In quick-create mode a synthetic entry for the current user, with only the id and
            // nickname set, goes in at index 0, so every real friend's position shifts by one.
            if (quickCreateGroup) {
                Friend friend = new Friend();
                friend.setUserId(currentUserId);
                friend.setNickName(MyApplication.getApp().getLoginUser().getNickName());
                jxFriendList.add(0, friend);
            }
            // Drops entries whose user id is "10000". Removing through the iterator avoids a
            // ConcurrentModificationException during the loop.
            Iterator<Friend> iterator = jxFriendList.iterator();
            while (iterator.hasNext())
            {
                Friend s=iterator.next();
                if ("10000".equals(s.getUserId())){
                    iterator.remove();
                }
            }
            friends.addAll(jxFriendList);
            contactAdapter.setFriends(friends);
            contactAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 判断指定位置的联系人是否已被选中
     */
    private boolean isSelected(int position) {
        for (int i = 0; i < selectedPositions.size(); i++) {
            if (selectedPositions.get(i) == position) {
                return true;
            } else if (i == selectedPositions.size() - 1) {
                return false;
            }
        }
        return false;
    }


    /**
     * 已选中好友列表适配器
     */
    private class SelectedAvatarAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return selectedPositions.size();
        }

        @Override
        public Object getItem(int position) {
            return selectedPositions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are plain ImageViews created in code and reused through convertView.
            if (convertView == null) {
                convertView = new ImageView(mContext);
                int wh = DensityUtil.dpToPx(mContext, 37.0F);
                convertView.setLayoutParams(new AbsListView.LayoutParams(wh, wh));
            }
            ImageView imageView = (ImageView) convertView;
            int selectorPosition = selectedPositions.get(position);
            if (selectorPosition == placeholderPosition) {
                imageView.setImageResource(R.drawable.dot_avatar);
            } else {
                // A position outside `friends` (for example after the list was reloaded shorter)
                // returns the recycled view with whatever image it already had.
                if (selectorPosition < 0 || selectorPosition >= friends.size()) {
                    return convertView;
                }
                ImageLoader.getInstance().displayAvatar(friends.get(selectorPosition).getUserId(), imageView, true);
            }
            return convertView;
        }
    }

    /**
     * 联系人列表适配器
     */
    private class ContactAdapter extends BaseAdapter {

        private List<Friend> friends;

        public ContactAdapter() {
            friends = new ArrayList<>();
        }

        public void setFriends(List<Friend> friends) {
            this.friends = friends;
            notifyDataSetChanged();
        }

        /**
         * List.remove(Object) drops the first entry equal to the given Friend and notifies the
         * view.
         */
        public void removeFriend(Friend friend) {
            friends.remove(friend);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return friends.size();
        }

        @Override
        public Object getItem(int position) {
            return friends.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and reused. ViewHolderUtils caches the child lookups per row
            // view.
            View view = convertView == null ? LayoutInflater.from(mContext).inflate(R.layout.row_select_contacts, parent, false) : convertView;
            ImageView avatarView = (ImageView) ViewHolderUtils.findViewCached(view, R.id.avatar_img);
            TextView userNameView = (TextView) ViewHolderUtils.findViewCached(view, R.id.user_name_tv);
            CheckBox checkBox = (CheckBox) ViewHolderUtils.findViewCached(view, R.id.check_box);
            ImageLoader.getInstance().displayAvatar(friends.get(position).getUserId(), avatarView, true);
            String userName = friends.get(position).getRemarkName();
            userNameView.setText(TextUtils.isEmpty(userName) ? friends.get(position).getNickName() : userName);
            // Reset first, because a recycled row keeps the checkbox state of the row it last
            // showed.
            checkBox.setChecked(false);
            // The position is boxed for contains, so it is compared by Integer value against the
            // stored selection.
            if (selectedPositions.contains(position)) {
                checkBox.setChecked(true);
            }

            // Forces the current user and chat object rows to show as checked in quick-create
            // mode, whatever the selection holds.
            if (quickCreateGroup) {
                if (friends.get(position).getUserId().equals(currentUserId) || friends.get(position).getUserId().equals(chatObjectId)) {
                    checkBox.setChecked(true);
                }
            }
            return view;
        }
    }

    /**
     * 选择联系人
     *
     * @param position the position
     */
    private void selectMember(int position) {
        // Inserts at index 0 so the placeholder stays last. From [3, -1], selecting 5 gives [5, 3,
        // -1] and the label suffix 2. Both adapters are invalidated so the checkboxes and avatars
        // redraw.
        if (!isSelected(position)) {
            selectedPositions.add(0, position);
            contactAdapter.notifyDataSetInvalidated();
            selectedAdapter.notifyDataSetInvalidated();
            confirmButton.setText(InternationalizationHelper.getString("JX_Confirm") + (selectedPositions.size() - 1));
        }
    }

    /**
     * 撤销联系人的选择
     *
     * @param position the position
     */
    private void deselectMember(int position) {
        // The Integer cast selects remove(Object), removing by value rather than index. From [5,
        // 3, -1], deselecting 3 gives [5, -1].
        selectedPositions.remove((Integer) position);
        contactAdapter.notifyDataSetInvalidated();
        selectedAdapter.notifyDataSetInvalidated();
        confirmButton.setText(InternationalizationHelper.getString("JX_Confirm") + (selectedPositions.size() - 1));
    }

    /**
     * 快速生成一个新的群组
     */
    private void createRoom(final String roomName, final String desc, final int showMember, final int allowSendCard) {
        // The service derives the room JID from the user's nickname and the room name. An empty
        // result aborts with a toast before any HTTP request.
        String nickName = MyApplication.getApp().getLoginUser().getNickName();
        final String jid = coreService.getMucRoomInfo(nickName, roomName);
        Log.e("zq", jid + "");
        if (TextUtils.isEmpty(jid)) {
            ToastUtils.showToast(mContext, InternationalizationHelper.getString("create_room_failed"));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("jid", jid);
        params.put("name", roomName);
        params.put("desc", desc);
        // The country id is sent every time. Province, city and district are added only when a
        // default exists, and the district only under a known city.
        params.put("countryId", String.valueOf(Area.getDefaultCountyId()));
        if (showMember == 1) {
            // Only when showMember is 1 is a local SHOW_READ flag stored, keyed by the new JID.
            SharedPrefsUtils.putBoolean(mContext, "SHOW_READ" + jid, true);
        }
        params.put("showRead", showMember + "");
        params.put("isLook", allowSendCard + "");
        Area province = Area.getDefaultProvince();
        if (province != null) {
            params.put("provinceId", String.valueOf(province.getId()));
        }
        Area city = Area.getDefaultCity();
        if (city != null) {
            params.put("cityId", String.valueOf(city.getId()));
            Area area = Area.getDefaultDistrict(city.getId());
            if (area != null) {
                params.put("areaId", String.valueOf(area.getId()));
            }
        }
        double latitude = MyApplication.getApp().getLocationHelper().getLatitude();
        double longitude = MyApplication.getApp().getLocationHelper().getLongitude();
        // A coordinate of exactly 0.0 counts as unknown, and each coordinate is left out on its
        // own.
        if (latitude != 0.0) {
            params.put("latitude", String.valueOf(latitude));
        }
        if (longitude != 0.0) {
            params.put("longitude", String.valueOf(longitude));
        }
        DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        };

        DialogUtils.showProgressDefaultCancelable(this, listener);
        // Registers the room on the server under the JID from the service. The response carries
        // the server-side room id that later calls need.
        ApiClient.newShopApi().url(mConfig.ROOM_ADD).params(params).build().execute(new JsonCallback<MucRoom>(MucRoom.class) {

            @Override
            public void onSuccess(DataResponse<MucRoom> response) {
                DialogUtils.dismissProgress();
                // Code 1 counts as success, and only then is anything saved. Other codes show the
                // server's message and the screen stays open.
                if (response.getCode() == 1) {
                    if (quickCreateGroup) {
                        // The QC_FINISH broadcast is sent before the local save and the invites
                        // start.
                        sendBroadcast(new Intent("QC_FINISH"));
                    }
                    saveRoomLocally(response.getInstance().getId(), jid, roomName, desc);
                } else {
                    Toast.makeText(SelectContactsActivity.this, response.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                DialogUtils.dismissProgress();
                ToastUtils.showUnknownError(mContext);
            }
        });
    }

    /**
     * 本地数据库建立群组好友会话，广播群组更新事件并邀请群成员
     */
    private void saveRoomLocally(String roomId, String jid, String roomName, String roomDesc) {
        // 将群保存到本地数据库
        Friend room = new Friend();
        // Stores the room as a Friend record keyed by its JID, with roomFlag 1 and status 2, and
        // with the current user as both owner and creator.
        room.setOwnerId(currentUserId);
        room.setUserId(jid);
        room.setNickName(roomName);
        room.setDescription(roomDesc);
        room.setRoomFlag(1);
        room.setRoomId(roomId);
        room.setRoomCreateUserId(currentUserId);
        room.setTimeSend(TimeUtil.getCurrentTime());
        room.setStatus(2);
        FriendDao.getInstance().createOrUpdateFriend(room);
        // 广播群组改变和群组列表改变
        CardUpdateBroadcasts.sendCardUpdate(SelectContactsActivity.this);
        // The card and group-list broadcasts go out after the record is written, so receivers can
        // read it from FriendDao.
        MucGroupBroadcasts.sendMucGroupUpdate(SelectContactsActivity.this);

        MucRoomSimple mucRoomSimple = new MucRoomSimple();
        mucRoomSimple.setId(roomId);
        mucRoomSimple.setJid(jid);
        mucRoomSimple.setName(roomName);
        mucRoomSimple.setDesc(roomDesc);
        mucRoomSimple.setUserId(currentUserId);
        mucRoomSimple.setTimeSend(TimeUtil.getCurrentTime());
        JSON.toJSONString(mucRoomSimple);
        String defaultMucRoomName = "";
        // 邀请群成员
        // 从选中列表获取(有可能会是快速建群)

        String roomMembers[] = new String[selectedPositions.size()];
        // Same length as selectedPositions, so the placeholder's slot stays null: [5, 3, -1] gives
        // [id5, id3, null]. The array becomes the join-notice extra.
        for (int i = 0; i < selectedPositions.size(); i++) {
            if (selectedPositions.get(i) != -1) {
                roomMembers[i] = friends.get(selectedPositions.get(i)).getUserId();

            }
        }
        // The real user ids only, in selection order, without the placeholder.
        List<String> userIds = new ArrayList<>();
        for (int i = 0; i < selectedPositions.size(); i++) {
            if (selectedPositions.get(i) != -1) {
                userIds.add(friends.get(selectedPositions.get(i)).getUserId());
            }
        }
        if (quickCreateGroup && chatObjectId != null) {
            // In quick-create mode from a chat, the chat object is invited as well. It is never in
            // selectedPositions.
            userIds.add(chatObjectId);//目标对象一并拉取进群
        }
        // Serialized as a JSON array such as ["u5","u3","bob"], with the chat object last when
        // present. It is sent as the "text" parameter.
        defaultMucRoomName = JSON.toJSONString(userIds);
        inviteAndOpenChat(defaultMucRoomName, roomId, jid, roomName, roomMembers);
    }

    /**
     * 请求接口邀请群成员并打开群聊天界面
     */
    private void inviteAndOpenChat(String members, String roomId, final String groupId, final String roomName, final String[] roomMembers) {
        // With nothing but the placeholder selected, the screen closes without inviting anyone or
        // opening the chat.
        if (selectedPositions.size() <= 1) {
            finish();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("roomId", roomId);
        params.put("text", members);
        DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        };
        DialogUtils.showProgressDefaultCancelable(this, listener);
        // On success it sets RESULT_OK, opens MucChatActivity for the room JID, and finishes this
        // screen. On error it shows a generic message and stays open.
        ApiClient.newShopApi().url(mConfig.ROOM_MEMBER_UPDATE).params(params).build().execute(new JsonCallback<Void>(Void.class) {

            @Override
            public void onSuccess(DataResponse<Void> response) {
                DialogUtils.dismissProgress();
                setResult(RESULT_OK);
                Intent intent = new Intent(SelectContactsActivity.this, MucChatActivity.class);
                intent.putExtra("friend_user_id", groupId);
                intent.putExtra(IntentKeys.groupJoinNoticeKey, roomMembers);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(Call call, Exception e) {
                DialogUtils.dismissProgress();
                ToastUtils.showUnknownError(mContext);
            }
        });
    }

    /**
     * Holds the service reference only while connected. Before the first connection and after a
     * disconnect, coreService is null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            coreService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            coreService = ((CoreService.LocalBinder) service).getService();
        }
    };
}
