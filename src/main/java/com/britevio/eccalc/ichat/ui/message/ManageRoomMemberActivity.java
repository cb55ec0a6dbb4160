/*
 * Lets the user pick people to add to a chat room or to remove from it, depending on the category
 * of the room passed in the intent. configView parses the room, sets up the lists and adapters,
 * and binds the core service. Each onResume reloads the room's locally stored members, and
 * refreshMemberList rebuilds the candidate list while keeping earlier picks by user id. Taps in
 * the main list and in the horizontal strip keep each member's checked flag and selectedMembers in
 * step. The confirm button then sends a removal, a direct add or a memo-backed invite request; an
 * add or removal that succeeds updates the local member store and finishes with RESULT_OK.
 */
package com.britevio.eccalc.ichat.ui.message;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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

import com.alibaba.fastjson.JSON;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.RoomMember;
import com.britevio.eccalc.ichat.bean.message.MucRoom;
import com.britevio.eccalc.ichat.bean.message.MucRoomMember;
import com.britevio.eccalc.ichat.call.ApiCallback;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.db.dao.RoomMemberDao;
import com.britevio.eccalc.ichat.events.CallEndEvent;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.http.response.ListResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.sortlist.MucRoomMemberComparator;
import com.britevio.eccalc.ichat.sortlist.PinyinUtil;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.util.ViewHolderUtils;
import com.britevio.eccalc.ichat.util.DensityUtil;
import com.britevio.eccalc.ichat.view.ClearEditText;
import com.britevio.eccalc.ichat.view.HorizontalListView;
import com.britevio.eccalc.ichat.view.TipEditDialog;
import com.britevio.eccalc.ichat.xmpp.CoreService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ManageRoomMemberActivity extends BaseActivity implements TipEditDialog.TipEditDialogListener {

    private ListView memberListView;
    private HorizontalListView selectedListView;
    private ClearEditText searchEditText;
    private Button confirmButton;
    private ContactListAdapter contactAdapter;
    private SelectedMembersAdapter selectedAdapter;

    /**
     * The search-filtered view of allMembers that the main list shows. It holds the same objects,
     * so indexOf on allMembers finds a tapped row.
     */
    private List<MucRoomMember> visibleMembers;
    private List<MucRoomMember> allMembers;    //在mFriendList的基础上多了一个checked状态
    /**
     * The last element is always the placeholder with user id "0000", so the number of real picks
     * is size() - 1.
     */
    private List<MucRoomMember> selectedMembers;
    /**
     * Rows from the local member store, reloaded in every onResume.
     */
    private List<RoomMember> roomMembers;
    private TipEditDialog tipDialog;

    private final int placeholderId = -1;
    /**
     * 1 selects add mode (friends who are not yet members are listed); any other value lists the
     * current members for removal.
     */
    private int roomCategory = -1;
    private String memo;
    private MucRoom mucRoom;
    /**
     * 0 adds picked users at once; any other value first asks for a memo through the tip dialog.
     */
    private int needVerify;
    private String currentUserId;

    private MucRoomMemberComparator memberComparator;
    private boolean bound;
    private CoreService coreService;

    @Override
    public int getLayoutId() {
        return R.layout.activity_select_contacts;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        if (getIntent() != null) {
            // If the room cannot be parsed, the method returns before lists, adapters and views
            // are set up, and onResume then returns early as well.
            mucRoom = JSON.parseObject(getIntent().getStringExtra("mucRoom"), MucRoom.class);
            if (null == mucRoom) return;
            needVerify = getIntent().getIntExtra("isNeedVerify", 0);
            roomCategory = mucRoom.getCategory();
        }
        visibleMembers = new ArrayList<>();
        allMembers = new ArrayList<>();
        selectedMembers = new ArrayList<>();

        memberComparator = new MucRoomMemberComparator();

        // placeholder shown at the end of the selected list
        MucRoomMember placeholder = new MucRoomMember();
        // This id marks the placeholder everywhere: it is skipped when building requests and
        // ignored when tapped in the strip.
        placeholder.setUserId("0000");
        selectedMembers.add(placeholder);

        contactAdapter = new ContactListAdapter();
        selectedAdapter = new SelectedMembersAdapter();

        currentUserId = MyApplication.getApp().getUserId();
        initViews();
        int flag = Context.BIND_AUTO_CREATE;
        // The result is recorded so that onDestroy unbinds only when the bind call succeeded.
        bound = bindService(CoreService.getComponentIntent(), coreConnection, flag);
    }

    /**
     * Sets coreService when the service connects and clears it when the service disconnects.
     */
    private ServiceConnection coreConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            coreService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            coreService = ((CoreService.LocalBinder) service).getService();
        }
    };

    @Override
    public void initData() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bound) {
            unbindService(coreConnection);
        }
        if (tipDialog != null) {
            // Detaches the activity from the dialog so that the dialog holds no reference to the
            // destroyed screen.
            tipDialog.clearListener();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null == mucRoom) return;
        // refresh roomMembers
        roomMembers = RoomMemberDao.getInstance().getRoomMember(mucRoom.getId());
        refreshMemberList();

    }

    private void refreshMemberList() {
        // Ids are saved before the lists are cleared because rebuilding creates new member
        // objects. Picks are then restored by matching user ids, not object identity.
        List<String> selectedIds = new ArrayList<>();
        for (MucRoomMember member : selectedMembers) selectedIds.add(member.getUserId());
        allMembers.clear();
        visibleMembers.clear();
        // Clears every element except the last one, which is the placeholder; for example, [A, B,
        // placeholder] becomes [placeholder].
        selectedMembers.subList(0, selectedMembers.size() - 1).clear();
        // add
        if (roomCategory == 1) {
            List<Friend> friendList = FriendDao.getInstance().getAllFriends(currentUserId);
            List<Friend> filteredFriendList = new ArrayList<>();
            List<String> friendIds = new ArrayList<>();
            List<String> roomMemberIds = new ArrayList<>();

            for (Friend friend : friendList) {
                // The friend with this id is never offered as a candidate.
                if ("10000".equals(friend.getUserId()))
                    continue;
                filteredFriendList.add(friend);
                friendIds.add(friend.getUserId());
            }
            for (RoomMember roomMember : roomMembers) {
                roomMemberIds.add(roomMember.getUserId());
            }

            // Both lookups below are linear list scans, so the loop costs about the number of
            // friends times the number of members.
            for (String userId : friendIds) {
                // do not add if friend is already a room member
                if (roomMemberIds.contains(userId)) continue;
                MucRoomMember member = new MucRoomMember();
                member.setUserId(userId);
                // friendIds and filteredFriendList were filled in the same order, so the index of
                // an id in one list is that friend's index in the other.
                Friend friend = filteredFriendList.get(friendIds.indexOf(userId));
                // The remark name wins over the nickname when set, and every candidate gets role
                // 3, which the tap handler never locks.
                member.setNickName(!TextUtils.isEmpty(friend.getRemarkName()) ? friend.getRemarkName() : friend.getNickName());
                member.setRole(3);

                String wholeSpell = PinyinUtil.toPinyin(member.getNickName());
                String firstLetter = Character.toString(wholeSpell.charAt(0));
                member.setWholeSpell(wholeSpell);
                member.setFirstLetter(firstLetter);
                // Creation time is in epoch seconds, cast to int; for example, 1,700,000,000,123
                // ms becomes 1,700,000,000.
                member.setCreateTime((int) (System.currentTimeMillis() / 1000));
                allMembers.add(member);
            }
        }

        // delete
        else {
            // With nothing stored locally, the member list carried in the intent's room is used,
            // given the spelling the sort and index letters need, and stored: the members screen
            // reloads the room's members from the local store after a removal.
            if (roomMembers == null || roomMembers.size() == 0) {
                allMembers.addAll(mucRoom.getMembers());
                StringBuilder sb = new StringBuilder();
                for (MucRoomMember member : allMembers) {
                    member.setWholeSpell(PinyinUtil.toPinyin(member.getNickName()));
                    member.setFirstLetter(Character.toString(member.getWholeSpell().charAt(0)));
                    sb.append(RoomMemberDao.getInstance().getInsertSql(mucRoom.getId(), member));
                }
                RoomMemberDao.getInstance().insertRoomMemberTables(mucRoom.getId(), sb.toString());
            } else {
                // Local rows are turned into list items. Their role is copied, so rows with role 1
                // or 2 stay locked against selection.
                for (RoomMember roomMember : roomMembers) {
                    MucRoomMember member = new MucRoomMember();
                    member.setRole(roomMember.getRole());
                    member.setNickName(roomMember.getUserName());
                    String wholeSpell = PinyinUtil.toPinyin(member.getNickName());
                    String firstLetter = Character.toString(wholeSpell.charAt(0));
                    member.setWholeSpell(wholeSpell);
                    member.setFirstLetter(firstLetter);
                    member.setUserId(roomMember.getUserId());
                    allMembers.add(member);
                }
            }
        }
        // Sorting happens before the checked flags are restored, so restored picks enter the strip
        // in sort order. Each one goes just before the placeholder; for example, restoring B into
        // [placeholder] gives [B, placeholder].
        Collections.sort(allMembers, memberComparator);
        for (MucRoomMember member : allMembers) {
            if (selectedIds.contains(member.getUserId())) {
                member.setChecked(true);
                selectedMembers.add(selectedMembers.size() - 1, member);
            }
        }
        selectedAdapter.notifyDataSetChanged();
        // The placeholder is left out of the count, so with only the placeholder left the label
        // shows JX_Confirm followed by 0.
        confirmButton.setText(InternationalizationHelper.getString("JX_Confirm") + (selectedMembers.size() - 1));
        visibleMembers.addAll(allMembers);
        // The adapter gets this same list object, so the search watcher's clear and addAll later
        // change the adapter's data directly.
        contactAdapter.setMembers(visibleMembers);
    }

    @Override
    public void onConfirm() {
        // Called from the tip dialog. The memo was stored by onTextEntered; if it is empty, only a
        // toast is shown and no request is sent.
        if (TextUtils.isEmpty(memo)) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_ContentEmpty"));
            return;
        }
        sendInviteRequest();
    }

    private void sendInviteRequest() {
        DialogUtils.showProgressDefaultCancelable(ManageRoomMemberActivity.this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });
        // Builds a comma-joined id list with a trailing comma and without the placeholder; for
        // example, picks 12 and 34 give "12,34,".
        String userIds = "";
        for (int i = 0; i < selectedMembers.size(); i++) {
            if (!selectedMembers.get(i).getUserId().equals("0000")) {
                userIds = userIds + selectedMembers.get(i).getUserId() + ",";
            }
        }
        Map<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("roomId", mucRoom.getId());
        params.put("memo", memo);
        params.put("memberId", userIds);
        // The memo and the dialog's text are cleared before the request goes out, so any later
        // invite needs new text.
        memo = "";
        tipDialog.clearInput();
        ApiClient.newShopApi().url(mConfig.roomInviteApplyUrl).params(params).build().execute(new ApiCallback<MucRoom.Invites>(MucRoom.Invites.class) {
            @Override
            public void onSuccess(ListResponse<MucRoom.Invites> response) {
                DialogUtils.dismissProgress();
                // A success only shows a toast. The local store is not changed and the screen
                // stays open.
                if (response.getCode() == 1) {
                    ToastUtils.showToast(ManageRoomMemberActivity.this, InternationalizationHelper.getString("please_wait_owner_agree"));
                } else {
                    ToastUtils.showToast(ManageRoomMemberActivity.this, response.getMsg());
                }
            }
            @Override
            public void onError(okhttp3.Call call, Exception e) {
                ToastUtils.showUnknownError(mContext);
                DialogUtils.dismissProgress();
            }
        });
    }

    /**
     * Sends the picked ids as a JSON array, for example ["12","34"]. tempMembers is final so the
     * callback can hand those same objects to applyMemberChanges.
     */
    private void addMembersDirectly() {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("roomId", mucRoom.getId());

        List<String> userIds = new ArrayList<>();
        final List<MucRoomMember> tempMembers = new ArrayList<>();
        for (int i = 0; i < selectedMembers.size(); i++) {
            if (!selectedMembers.get(i).getUserId().equals("0000")) {
                String userId = selectedMembers.get(i).getUserId();
                tempMembers.add(selectedMembers.get(i));
                userIds.add(userId);
            }
        }
        params.put("text", JSON.toJSONString(userIds));
        DialogUtils.showProgressDefault(this);

        ApiClient.newShopApi().url(mConfig.roomMemberAddUrl).params(params).build().execute(new JsonCallback<Void>(Void.class) {
            @Override
            public void onSuccess(DataResponse<Void> response) {
                DialogUtils.dismissProgress();
                if (response.getCode() == 1) {
                    applyMemberChanges(tempMembers);
                } else if (response.getCode() == 1020200) {
                    EventBus.getDefault().post(new CallEndEvent(1));
                    tipDialog.setListener(ManageRoomMemberActivity.this);
                    tipDialog.show();
                } else {
                    ToastUtils.showToast(ManageRoomMemberActivity.this, response.getMsg());
                }
            }

            @Override
            public void onError(okhttp3.Call call, Exception e) {
                DialogUtils.dismissProgress();
                ToastUtils.showUnknownError(ManageRoomMemberActivity.this.mContext);
            }
        });
    }

    /**
     * Same flow as the direct add, but it calls the delete URL and its progress dialog can be
     * cancelled.
     */
    private void removeMembers() {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("roomId", mucRoom.getId());

        List<String> userIds = new ArrayList<>();
        final List<MucRoomMember> tempMembers = new ArrayList<>();
        for (int i = 0; i < selectedMembers.size(); i++) {
            if (!selectedMembers.get(i).getUserId().equals("0000")) {
                String userId = selectedMembers.get(i).getUserId();
                tempMembers.add(selectedMembers.get(i));
                userIds.add(userId);
            }
        }
        params.put("text", JSON.toJSONString(userIds));
        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });

        ApiClient.newShopApi().url(mConfig.roomMemberDeleteUrl).params(params).build().execute(new JsonCallback<Void>(Void.class) {
            @Override
            public void onSuccess(DataResponse<Void> response) {
                DialogUtils.dismissProgress();
                if (response.getCode() == 1) {
                    applyMemberChanges(tempMembers);
                } else {
                    ToastUtils.showToast(ManageRoomMemberActivity.this, response.getMsg());
                }
            }

            @Override
            public void onError(okhttp3.Call call, Exception e) {
                DialogUtils.dismissProgress();
                ToastUtils.showUnknownError(ManageRoomMemberActivity.this.mContext);
            }
        });
    }

    /**
     * Mirrors on the device what the server accepted. In add mode all inserts are joined into one
     * string for a single batch call; in delete mode each member's row is deleted on its own.
     * Either way the result is RESULT_OK and the screen closes.
     */
    private void applyMemberChanges(List<MucRoomMember> tempMembers) {
        // 本地存储群成员
        if (roomCategory == 1) {
            // add members
            StringBuilder sb = new StringBuilder();
            for (MucRoomMember member : tempMembers) {
                sb.append(RoomMemberDao.getInstance().getInsertSql(mucRoom.getId(), member));
            }
            RoomMemberDao.getInstance().insertRoomMemberTables(mucRoom.getId(), sb.toString());
            ToastUtils.showToast(mContext, InternationalizationHelper.getString("Invitation_success"));
        } else {
            // delete members
            for (MucRoomMember member : tempMembers) {
                RoomMemberDao.getInstance().deleteRoomMember(mucRoom.getId(), member.getUserId());
            }
            ToastUtils.showToast(mContext, InternationalizationHelper.getString("JXAlert_DeleteOK"));
        }
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onCancel() {
        // Closes the memo dialog without sending anything; a memo already entered stays in the
        // memo field.
        tipDialog.dismiss();
    }

    @Override
    public void onTextEntered(String text) {
        // Only stores the text; onConfirm checks it and sends the request.
        memo = text;
    }

    private void initViews() {
        ThemeUtil.tintIcon((ImageView) findViewById(R.id.iv_title_left));
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleTextView = (TextView) findViewById(R.id.tv_title_center);
        titleTextView.setTextColor(ThemeUtil.getThemeColor());
        // The title, like the list contents, follows roomCategory: 1 shows the add title, and
        // every other value shows the delete title.
        if (roomCategory == 1) {
            titleTextView.setText(InternationalizationHelper.getString("add_employee"));
        } else {
            titleTextView.setText(InternationalizationHelper.getString("Delete member"));
        }
        memberListView = (ListView) findViewById(R.id.list_view);
        selectedListView = (HorizontalListView) findViewById(R.id.horizontal_list_view);
        confirmButton = (Button) findViewById(R.id.ok_btn);
        confirmButton.setBackground(ThemeUtil.getThemeDrawable());
        memberListView.setAdapter(contactAdapter);
        selectedListView.setAdapter(selectedAdapter);
        searchEditText = (ClearEditText) findViewById(R.id.search_et);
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
                // Filtering is a case-insensitive substring match on the nickname; members with an
                // empty name never match, and an empty query restores the full list.
                String content = searchEditText.getText().toString();
                visibleMembers.clear();
                if (TextUtils.isEmpty(content)) {
                    visibleMembers.addAll(allMembers);
                } else {
                    for (int i = 0; i < allMembers.size(); i++) {
                        String name = allMembers.get(i).getNickName();
                        if (!TextUtils.isEmpty(name) && name.toLowerCase().contains(content.toLowerCase())) {
                            visibleMembers.add(allMembers.get(i));
                        }
                    }
                }
                // Sorting again keeps filtered results in the same order as the full list.
                Collections.sort(visibleMembers, memberComparator);
                contactAdapter.setMembers(visibleMembers);
            }
        });

        //确定按钮加选中的人数
        confirmButton.setText(InternationalizationHelper.getString("JX_Confirm") + (selectedMembers.size() - 1));
        memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes visibleMembers, which may be filtered. It is mapped back to
                // allMembers because the checked flag is read and written there.
                int seletcedIndex = allMembers.indexOf(visibleMembers.get(position));
                boolean checked = allMembers.get(seletcedIndex).getChecked();
                // Members with role 1 or 2 cannot be picked; the tap is ignored and nothing
                // changes.
                if (visibleMembers.get(position).getRole() == 1 || visibleMembers.get(position).getRole() == 2) {
                    return;
                } else {
                    if (checked) {
                        selectedMembers.remove(visibleMembers.get(position));
                    } else {
                        // New picks go to the front of the strip, which keeps the placeholder
                        // last.
                        selectedMembers.add(0, visibleMembers.get(position));
                    }
                    confirmButton.setText(InternationalizationHelper.getString("JX_Confirm") + (selectedMembers.size() - 1));
                    // The flag is flipped only after selectedMembers changes, so both adapters
                    // redraw from a consistent state.
                    allMembers.get(seletcedIndex).setChecked(!checked);
                    selectedAdapter.notifyDataSetInvalidated();
                    contactAdapter.notifyDataSetInvalidated();
                }
            }
        });
        selectedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the placeholder is ignored.
                if (selectedMembers.get(position).getUserId().equals("0000")) {
                    return;
                }
                // The strip holds the same objects as allMembers, so indexOf finds the entry whose
                // checkbox must be cleared.
                int seletcedIndex = allMembers.indexOf(selectedMembers.get(position));
                allMembers.get(seletcedIndex).setChecked(false);
                selectedMembers.remove(position);
                contactAdapter.notifyDataSetInvalidated();
                selectedAdapter.notifyDataSetInvalidated();
                confirmButton.setText(InternationalizationHelper.getString("JX_Confirm") + (selectedMembers.size() - 1));
            }
        });
        tipDialog = new TipEditDialog(this);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A size of 1 or less means only the placeholder is left, so nothing was picked
                // and the screen simply closes.
                if (selectedMembers.size() <= 1) {
                    finish();
                    return;
                }
                // Category 0 removes members. Any other category adds them, either directly or,
                // when verification is needed, after a memo is entered in the dialog, whose
                // onConfirm sends the invite request.
                if (mucRoom.getCategory() == 0) {
                    removeMembers();
                } else {
                    if (needVerify == 0) {
                        addMembersDirectly();
                    } else {
                        tipDialog.setListener(ManageRoomMemberActivity.this);
                        tipDialog.show();
                    }
                }
            }
        });

    }

    /**
     * Rows of the main list. It displays whichever list setMembers last supplied, but reads each
     * row's checked state from allMembers.
     */
    private class ContactListAdapter extends BaseAdapter {

        private List<MucRoomMember> members = new ArrayList<>();

        public void setMembers(List<MucRoomMember> members) {
            this.members = members;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.row_select_contacts, parent, false);
            }
            ImageView avatarIv = (ImageView) ViewHolderUtils.findViewCached(convertView, R.id.avatar_img);
            TextView userNameTv = (TextView) ViewHolderUtils.findViewCached(convertView, R.id.user_name_tv);
            CheckBox checkBox = (CheckBox) ViewHolderUtils.findViewCached(convertView, R.id.check_box);
            TextView userLevelTv = (TextView) ViewHolderUtils.findViewCached(convertView, R.id.user_level_tv);

            // Rows with role 1 show the JXGroup_Owner label in place of a checkbox, so they cannot
            // be toggled on screen.
            if (members.get(position).getRole() == 1) {
                checkBox.setVisibility(View.GONE);
                userLevelTv.setVisibility(View.VISIBLE);
                userLevelTv.setText(InternationalizationHelper.getString("JXGroup_Owner"));
            } else {
                checkBox.setVisibility(View.VISIBLE);
                userLevelTv.setVisibility(View.GONE);
            }
            ImageLoader.getInstance().displayAvatar(members.get(position).getUserId(), avatarIv, true);
            userNameTv.setText(members.get(position).getNickName());
            // The checkbox is set on every bind, so a recycled row never keeps the previous
            // member's state.
            int index = allMembers.indexOf(members.get(position));
            checkBox.setChecked(allMembers.get(index).getChecked());

            return convertView;
        }
    }

    /**
     * Reads selectedMembers directly, so it only needs notify calls after that list changes.
     */
    private class SelectedMembersAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return selectedMembers.size();
        }

        @Override
        public Object getItem(int position) {
            return selectedMembers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ImageView imageView;
            // A cell is created only when none is recycled; reused cells keep their size and only
            // get a new image.
            if (null == v) {
                v = new ImageView(mContext);
                // Converts 37 dp to pixels for a square avatar cell, for example 111 px at a
                // density of 3.0.
                int d = DensityUtil.dip2px(mContext, 37.0F);
                v.setLayoutParams(new AbsListView.LayoutParams(d, d));
            }
            imageView = (ImageView) v;
            if (selectedMembers.get(position).getUserId() == "0000") {
                imageView.setImageResource(R.drawable.dot_avatar);
            } else {
                ImageLoader.getInstance().displayAvatar(selectedMembers.get(position).getUserId(), imageView, true);
            }
            return v;
        }
    }
}
