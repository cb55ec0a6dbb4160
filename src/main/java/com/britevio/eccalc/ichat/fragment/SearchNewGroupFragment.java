/*
 * Lets the user search group rooms by name, then open or join a room from the results. Text typed
 * in the search box is kept in keyword, and the search button passes it to a SearchPresenter. The
 * results come back through showSearchResults and fill the shared searchRooms list that the inner
 * adapter displays. At start, rooms already stored locally are read on a background thread, and
 * their ids are handed to joinedUserIds through a Handler, so a tapped room that is already joined
 * can be opened directly. Rooms that need verification get a join-request dialog, while open rooms
 * are joined through the server and then saved and joined over the bound core service.
 */
package com.britevio.eccalc.ichat.fragment;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briribex.common.util.UuidGenerator;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.CountHolder;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.bean.message.MucRoom;
import com.britevio.eccalc.ichat.bean.message.SearchMucRoom;
import com.britevio.eccalc.ichat.broadcast.MessageBroadcasts;
import com.britevio.eccalc.ichat.call.ApiCallback;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.events.CallEndEvent;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.http.response.ListResponse;
import com.britevio.eccalc.ichat.presenter.SearchPresenter;
import com.britevio.eccalc.ichat.contract.SearchContract;
import com.britevio.eccalc.ichat.ui.base.BaseFragment;
import com.britevio.eccalc.ichat.ui.message.MucChatActivity;
import com.britevio.eccalc.ichat.util.BackgroundExecutor;
import com.britevio.eccalc.ichat.util.SharedPrefsUtils;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.ClearEditText;
import com.britevio.eccalc.ichat.view.TipEditDialog;
import com.britevio.eccalc.ichat.xmpp.CoreService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * TextWatcher is implemented only to keep keyword current, OnClickListener serves the search
 * button, and SearchContract.View receives the presenter's results.
 */
public class SearchNewGroupFragment extends BaseFragment implements TextWatcher, View.OnClickListener, SearchContract.View {
    ClearEditText searchEditText;
    RecyclerView resultListView;
    Button searchButton;
    LinearLayout noMoreDataLayout;
    /**
     * Backing list for the adapter; it is refilled in place with clear and addAll, so the adapter
     * always reads the same list object.
     */
    private List<SearchMucRoom> searchRooms;
    private SearchRoomAdapter adapter;
    private SearchPresenter presenter;
    /**
     * Stays null until the first text change, and submitSearch treats null the same as empty.
     */
    private String keyword;

    /**
     * Filled asynchronously after the DAO read, so a tap that happens before loading finishes sees
     * no joined rooms and goes down the join path.
     */
    private List<String> joinedUserIds;
    /**
     * Non-null only while the service is bound; isServiceConnected checks it before any join work.
     */
    private CoreService coreService;

    @SuppressLint("HandlerLeak")
    private Handler joinHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Unchecked cast of the list posted by loadJoinedRooms; a null list from the DAO is
            // ignored.
            List<Friend> list = (List<Friend>) msg.obj;
            if(list == null){
                return;
            }
            // Entries are appended without clearing first; contains still works if an id appears
            // twice.
            for(Friend f : list){
                joinedUserIds.add(f.getUserId());
            }
        }
    };

    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean savedInstanceStateNonNull) {
        // initViews must run before initPresenter, because it creates joinedUserIds, which the
        // handler started by loadJoinedRooms later writes into.
        initTitleBar();
        initViews();
        initPresenter();
    }

    @Override
    protected int inflateLayoutId() {
        return R.layout.search_new_group_layout;
    }

    private void initViews() {
        // Both lists are created before the adapter is attached and before any handler message can
        // arrive.
        searchRooms = new ArrayList<>();
        joinedUserIds = new ArrayList<>();
        searchEditText = (ClearEditText) findViewById(R.id.search_et);
        resultListView = (RecyclerView) findViewById(R.id.search_result_list_view);
        searchButton = (Button) findViewById(R.id.searchBtn);
        noMoreDataLayout = (LinearLayout) findViewById(R.id.noMoreDataLayout);

        TextView noDataMessageView = (TextView) findViewById(R.id.noDataMessageView);

        noDataMessageView.setText(InternationalizationHelper.getString("error_data_remind"));

        searchEditText.setHint(InternationalizationHelper.getString("JX_Search"));
        searchButton.setOnClickListener(this);
        searchButton.setText(InternationalizationHelper.getString("JX_Search"));

        // Vertical list with a divider between result rows.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        resultListView.setLayoutManager(layoutManager);
        resultListView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        adapter = new SearchRoomAdapter();
        resultListView.setAdapter(adapter);

        // The listener is registered last, once every view it could affect has been set up.
        searchEditText.addTextChangedListener(this);
    }

    private void initPresenter() {
        // Starts the background read of locally stored rooms before the presenter exists.
        loadJoinedRooms();
        presenter = new SearchPresenter(this);
        // Joining a public room needs the core service (saved and joined over XMPP only when bound).
        getActivity().bindService(CoreService.getComponentIntent(), coreConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection coreConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast to LocalBinder works only because the service returns that binder type in
            // this process.
            coreService = ((CoreService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes isServiceConnected fail, so addRoomAsFriend is never
            // reached while the service is gone.
            coreService = null;
        }
    };

    @Override
    public void onDestroy() {
        // Pairs with bindService in initPresenter and uses the same activity context; it runs
        // before the superclass teardown.
        getActivity().unbindService(coreConnection);
        super.onDestroy();
    }

    private void initTitleBar() {
        ImageView rightImg = (ImageView) findViewById(R.id.iv_title_right);
        // The right title icon has no use on this screen.
        rightImg.setVisibility(View.GONE);

        ImageView backImg = (ImageView) findViewById(R.id.iv_title_left);
        ThemeUtil.tintIcon(backImg);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back removes only this fragment from the activity's fragment manager; the
                // activity itself stays open.
                getActivity().getSupportFragmentManager().beginTransaction().remove(SearchNewGroupFragment.this).commit();
            }
        });

        TextView titleTv = (TextView) findViewById(R.id.tv_title_center);
        titleTv.setTextColor(ThemeUtil.getTitleTextColor());
        titleTv.setText(InternationalizationHelper.getString("Search_new_group"));
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Keeps keyword in step with the box, so the search reads the current text at click time.
        keyword = editable.toString();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.searchBtn:
                submitSearch();
                break;
        }
    }

    private void submitSearch(){
        // A null or empty keyword shows a toast, and no request or progress dialog is started.
        if(TextUtils.isEmpty(keyword)){
            showToast(InternationalizationHelper.getString("room_name_empty_error"));
            return;
        }
        // This progress dialog is dismissed in showSearchResults.
        showProgressDialogWithCancel();

        Map<String, String> parms = new HashMap<>();
        // The request has a single parameter; typing "chat" sends {roomName=chat}.
        parms.put("roomName", keyword);
        presenter.searchRooms(parms);
    }

    private void loadJoinedRooms(){
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Database read off the main thread; the result is handed back through joinHandler
                // and not touched here.
                List<Friend> list = FriendDao.getInstance().getAllRooms(getCurrentUserId());
                Message m = Message.obtain();
                m.obj = list;
                joinHandler.sendMessage(m);
            }
        });
    }

    @Override
    public void showSearchResults(Object object) {
        // The dialog is dismissed first, so it closes whether or not rooms came back.
        dismissDialog();
        ListResponse<SearchMucRoom> response = (ListResponse<SearchMucRoom>) object;
        List<SearchMucRoom> roomList = response.getInstance();
        // An empty or null result shows the no-data layout and hides the list, and searchRooms
        // keeps its earlier rows.
        if(roomList == null || roomList.size() == 0){
            noMoreDataLayout.setVisibility(View.VISIBLE);
            resultListView.setVisibility(View.GONE);
            return;
        }
        noMoreDataLayout.setVisibility(View.GONE);
        resultListView.setVisibility(View.VISIBLE);
        // The earlier results are replaced, not appended to, before the whole list is redrawn.
        searchRooms.clear();
        searchRooms.addAll(roomList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the outer searchRooms and joinedUserIds directly, and shares the memo field among its
     * dialogs.
     */
    private class SearchRoomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder w, int i) {
            // The cast holds because createItemHolder only ever returns a RoomViewHolder; viewType
            // is ignored.
            bindItem((RoomViewHolder) w, i);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createItemHolder(viewGroup, i);
        }

        public RoomViewHolder createItemHolder(ViewGroup parent, int viewType){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_new_group_item_layout, parent, false);
            return new RoomViewHolder(view);
        }

        public void bindItem(RoomViewHolder holder, int position){
            // Captured as final so the click listener acts on the room bound at this position.
            final SearchMucRoom room = searchRooms.get(position);
            holder.roomNameView.setText(room.getName());
            holder.creatorTitleView.setText(InternationalizationHelper.getString("CREATOR"));
            holder.creatorContentView.setText(room.getNickname());
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only a value of 1 opens the request dialog; any other value is handled as an
                    // open room.
                    if(room.getIsNeedVerify() == 1){//需要验证
                        showInviteDialog(room);
                    } else {//公开群组
                        // The room jid is compared with the user ids of rooms stored locally for
                        // the current user.
                        if(joinedUserIds.contains(room.getJid())){//已加入群组，直接进入
                            final Intent intent = new Intent(getActivity(), MucChatActivity.class);
                            intent.putExtra("friend_user_id", room.getJid());
                            getActivity().startActivity(intent);
                            // Opens the room chat and closes the hosting activity, passing the jid
                            // as friend_user_id.
                            getActivity().finish();
                        } else {//未加入群组
                            applyToJoin(room);
                        }
                    }
                }
            });
        }

        //the text entered in the join request dialog
        private String memo;

        /**
         * show the dialog for entering the join request message
         * @param room
         */
        private void showInviteDialog(final SearchMucRoom room){
            // A new dialog is created on each call; its typed text reaches the adapter's memo
            // field through onTextEntered.
            final TipEditDialog dialog = new TipEditDialog(getActivity());
            dialog.setListener(new TipEditDialog.TipEditDialogListener() {
                @Override
                public void onConfirm() {
                    // Confirm does not dismiss the dialog here; sendJoinInvite clears its input
                    // and sends the request.
                    sendJoinInvite(room, dialog);
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onTextEntered(String text) {
                    memo = text;
                }
            });
            dialog.show();
        }

        private void applyToJoin(final SearchMucRoom room){
            // Both callbacks dismiss this progress dialog.
            showProgressDialogWithCancel();
            Map<String, String> parms = new HashMap<>();
            parms.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
            parms.put("roomId", room.getId());
            // The "text" parameter carries the current user's id.
            parms.put("text", getCurrentUserId());
            ApiClient.newShopApi().url(mConfig.roomJoinUrl).params(parms).build().execute(new JsonCallback<Void>(Void.class) {
                @Override
                public void onSuccess(DataResponse<Void> votDataResponse) {
                    dismissDialog();
                    // Code 1 joins the room locally. Code 1020200 posts CallEndEvent(1) and falls
                    // back to the request dialog. Any other code only closes the progress dialog.
                    if(votDataResponse.getCode() == 1){
                        // If the service is unbound or not authenticated, the method returns
                        // without saving or joining the room locally.
                        if(!isServiceConnected()){
                            return;
                        }
                        addRoomAsFriend(room);
                    } else if(votDataResponse.getCode() == 1020200){
                        EventBus.getDefault().post(new CallEndEvent(1));
                        showInviteDialog(room);
                    }
                }

                @Override
                public void onError(okhttp3.Call call, Exception e) {
                    dismissDialog();
                    ToastUtils.showUnknownError(getActivity());
                }
            });
        }

        /**
         * send the join request message to the room owner
         * @param room
         * @param dialog
         */
        private void sendJoinInvite(final SearchMucRoom room, final TipEditDialog dialog){
            // The progress dialog closes in both callbacks.
            showProgressDialogWithCancel();
            HashMap<String, String> params = new HashMap<>();
            params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
            params.put("roomId", room.getId());
            // memo is null if nothing was typed. It is read into the map before being reset to an
            // empty string, so the next request starts blank.
            params.put("memo", memo);
            params.put("memberId", MyApplication.getApp().getUserId());
            memo = "";
            if(dialog != null) {
                // Clears the dialog's text so a reused dialog does not show the earlier message.
                dialog.clearInput();
            }

            ApiClient.newShopApi().url(mConfig.roomJoinApplyUrl).params(params).build().execute(new ApiCallback<MucRoom.Invites>(MucRoom.Invites.class) {
                @Override
                public void onSuccess(ListResponse<MucRoom.Invites> listResponse) {
                    dismissDialog();
                    // Only code 1 gives the user feedback; other codes just close the progress
                    // dialog.
                    if(listResponse.getCode() == 1){
                        showToast(InternationalizationHelper.getString("please_wait_owner_agree"));
                    }
                }

                @Override
                public void onError(okhttp3.Call call, Exception e) {
                    ToastUtils.showUnknownError(getActivity());
                    dismissDialog();
                }
            });
        }

        /**
         * saves the joined room locally as a room friend and joins its chat
         * @param room
         */
        private void addRoomAsFriend(SearchMucRoom room){
            // Looks up a local room entry for this jid that belongs to the current user; it
            // decides between an update and a new record.
            Friend friend = FriendDao.getInstance().getMucFriendByUserId(room.getJid(), getCurrentUserId());
            // The message is the login nickname followed by the localized group-chat string; it
            // becomes both the room's last content and the local notice.
            String message = new StringBuilder(getCurrentLoginNickName()).append(InternationalizationHelper.getString("JXMessageObject_GroupChat")).toString();

            // The keys are built by concatenation, so user id "u1" gives "DELETEu1u1" and
            // "SHOW_READu1".
            SharedPrefsUtils.putBoolean(MyApplication.getAppContext(), "DELETE" + getCurrentUserId() + getCurrentUserId(), false);
            SharedPrefsUtils.putBoolean(MyApplication.getAppContext(), "SHOW_READ" + getCurrentUserId(), true);
            // 0 is passed as the starting sequence to joinMucChat on both branches.
            long minSeq = 0L;
            final String nickName = MyApplication.getApp().getLoginUser().getNickName();

            // An existing entry only has its group status reset to 0. A new entry is filled from
            // the search result with roomFlag 1 and status 2, then marked unread.
            if(friend != null){
                friend.setGroupStatus(0);
                FriendDao.getInstance().createOrUpdateFriend(friend);
                // coreService is non-null here because applyToJoin checks isServiceConnected
                // before calling this method.
                coreService.joinMucChat(friend.getUserId(), nickName, minSeq);
            } else {
                friend = new Friend();
                friend.setOwnerId(getCurrentUserId());
                friend.setUserId(room.getJid());
                friend.setNickName(room.getName());
                friend.setDescription(room.getDesc());
                friend.setRoomFlag(1);
                friend.setRoomId(room.getId());
                friend.setContent(message);
                friend.setStatus(2);
                FriendDao.getInstance().createOrUpdateFriend(friend);
                FriendDao.getInstance().markUserMessageUnRead(getCurrentUserId(), friend.getUserId());
                coreService.joinMucChat(room.getJid(), nickName, minSeq);
            }
            /**
             * save the message mark to the sqlite
             */
            ChatMessage msg = new ChatMessage();
            // Local notice message of type 10 from the current user, given a fresh random packet
            // id and the current time.
            msg.setFromUserName(getCurrentLoginNickName());
            msg.setFromUserId(getCurrentUserId());
            msg.setType(10);
            msg.setContent(message);
            msg.setPacketId(UuidGenerator.randomUuid());
            msg.setTimeSend(TimeUtil.currentTime());
            // Stored in the conversation keyed by the room jid for the current user.
            ChatMessageDao.getInstance().saveNewSingleChatMessage(getCurrentUserId(), room.getJid(),msg);
            // Updates the room entry's last content and time so lists show the join notice.
            FriendDao.getInstance().updateFriendContent(getCurrentUserId(), room.getJid(), message, 1, TimeUtil.currentTime());
            //更新界面
            final Intent intent = new Intent();
            // The broadcast carries the notice's packet id and is sent through the service's
            // context.
            intent.setAction("NEW_MEMBER_ADD");
            intent.putExtra("packetId", msg.getPacketId());
            coreService.sendBroadcast(intent);

            MessageBroadcasts.sendMessageUiUpdate(MyApplication.getApp());

            // Posts a CountHolder built with 123 on the default EventBus.
            EventBus.getDefault().post(new CountHolder(123));
        }

        private boolean isServiceConnected(){
            // Both conditions are needed: a bound but unauthenticated service is treated as not
            // connected.
            return coreService!= null && coreService.isAuthenticated();
        }

        @Override
        public int getItemCount() {
            // Follows searchRooms, so a cleared list shows no rows.
            return searchRooms.size();
        }

        class RoomViewHolder extends RecyclerView.ViewHolder{
            TextView roomNameView;
            TextView creatorTitleView;
            TextView creatorContentView;
            LinearLayout itemLayout;

            /**
             * Looks up each child view once per holder so that binding only sets text and the
             * listener.
             */
            public RoomViewHolder(View itemView) {
                super(itemView);
                roomNameView = (TextView) itemView.findViewById(R.id.room_name_view);
                creatorTitleView = (TextView) itemView.findViewById(R.id.creator_title_view);
                creatorContentView = (TextView) itemView.findViewById(R.id.creator_content_view);
                itemLayout = (LinearLayout) itemView.findViewById(R.id.search_group_item_layout);
            }
        }
    }
}
