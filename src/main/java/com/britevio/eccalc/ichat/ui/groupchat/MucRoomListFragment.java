/*
 * Lists public group chat rooms fetched page by page from the server, 50 per page, in a
 * pull-to-refresh list. Pulling down reloads from page 0 and replaces the list, while pulling up
 * appends the next page. Tapping a room opens its chat if the user already has a local room
 * record, or joins it through the join API first. It stays blocked when the XMPP state is not 2 or
 * a stored flag says the user was removed from the room. A broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, triggers reloads on group-update broadcasts, deferring
 * them to onResume while the fragment is not resumed.
 */
package com.britevio.eccalc.ichat.ui.groupchat;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.RoomMember;
import com.britevio.eccalc.ichat.bean.message.MucRoom;
import com.britevio.eccalc.ichat.broadcast.MucGroupBroadcasts;
import com.britevio.eccalc.ichat.call.ApiCallback;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.db.dao.RoomMemberDao;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.http.response.ListResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.base.BaseFragment;
import com.britevio.eccalc.ichat.ui.message.MucChatActivity;
import com.britevio.eccalc.ichat.ui.message.RoomInfoActivity;
import com.britevio.eccalc.ichat.util.SharedPrefsUtils;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.util.ViewHolderUtils;
import com.britevio.eccalc.ichat.view.circularImageView.CircularImageVIew;
import com.britevio.eccalc.ichat.xmpp.XmppConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

public class MucRoomListFragment extends BaseFragment {
	private PullToRefreshListView refreshList;
	private MucRoomAdapter adapter = new MucRoomAdapter();

	/**
	 * The next page to request; it is reset to 0 on pull-down and incremented only after a
	 * successful response.
	 */
	private int pageIndex = 0;
	private List<MucRoom> rooms = new ArrayList<>();
	/**
	 * Starts true so the first onResume triggers a pull-down refresh.
	 */
	private boolean needsRefresh = true;
	private BaseActivity activity;
	/**
	 * Scratch lists reused by getView for the avatar URLs and members of the row being bound.
	 */
	private List<String> memberNames;
	private List<RoomMember> roomMembers;
	private String currentUserId;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().registerReceiver(updateReceiver, MucGroupBroadcasts.createMucGroupUpdateFilter());
		currentUserId = MyApplication.getApp().getUserId();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (BaseActivity) getActivity();
	}

	@Override
	protected void onCreateView(Bundle savedInstanceState, boolean isCreated) {
		if (isCreated)
			initViews();
	}

	@Override
	protected int inflateLayoutId() {
		return R.layout.layout_pullrefresh_list_os;
	}

	@SuppressLint("InflateParams")
    private void initViews() {
		roomMembers = new ArrayList<>();
		memberNames = new ArrayList<>();

		refreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		refreshList.setAdapter(adapter);
		View view = LayoutInflater.from(getContext()).inflate(R.layout.no_more_data_layout,null);
		TextView textView = (TextView) view.findViewById(R.id.noDataMessageView);
		textView.setText(InternationalizationHelper.getString("JX_no_all_group_yet"));
		refreshList.setEmptyView(view);
		refreshList.getRefreshableView().setAdapter(adapter);
		refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadRooms(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadRooms(false);
			}
		});
		refreshList.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (XmppConnectionManager.connectionState==0||XmppConnectionManager.connectionState==1){
					Toast.makeText(getActivity(),"xmpp正在连接中",Toast.LENGTH_SHORT).show();
				}else if (XmppConnectionManager.connectionState==2){
					// The adapter's getItemId returns the position, so the id indexes rooms
					// directly.
					MucRoom room = rooms.get((int) id);
					String userId = MyApplication.getApp().getUserId();
					// The user is treated as removed from the room when a preference keyed by
					// "DELETE" + room JID + user id is true; this check happens before any join or
					// open.
					boolean b = SharedPrefsUtils.getBoolean(MyApplication.getAppContext(), "DELETE" + room.getJid() + userId, false);
					if (b){
						ToastUtils.showToast(getActivity(),"您被踢出了这个群");
					}else {
						Friend friend = FriendDao.getInstance().getFriend(userId, room.getJid());
						// Having no local Friend record for the room JID means the user has not
						// joined yet.
						if (friend == null) {
							joinRoom(room, userId);
						} else {
							openChat(room.getJid(), room.getName());
						}
					}
				}else {
					Toast.makeText(getActivity(),"xmpp已经掉线，请检查网络",Toast.LENGTH_SHORT).show();
				}

			}
		});
	}


	/**
	 * Pull-down passes true, which restarts from page 0 and clears rooms on success. Pull-up
	 * passes false and appends. For example, after the first load pageIndex is 1, so a pull-up
	 * asks for page 1 of 50. A failed request leaves pageIndex unchanged, so the next pull-up asks
	 * for the same page again.
	 */
	private void loadRooms(final boolean isUpRefresh) {
		if (isUpRefresh)
			pageIndex = 0;

		HashMap<String, String> params = new HashMap<>();
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(50));
		params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));


		ApiClient.newShopApi()
				.url(mConfig.roomListUrl)
				.params(params)
				.build()
				.execute(new ApiCallback<MucRoom>(MucRoom.class) {
					@Override
					public void onSuccess(ListResponse<MucRoom> response) {
						pageIndex++;
						// The list is cleared only inside the success callback, so a failed
						// pull-down keeps the rooms already shown.
						if (isUpRefresh)
							rooms.clear();
						List<MucRoom> mucRooms = response.getInstance();
						if(mucRooms != null && mucRooms.size() > 0) {
							rooms.addAll(mucRooms);
						}
						adapter.notifyDataSetChanged();
						refreshList.onRefreshComplete();


					}

					@Override
					public void onError(Call call, Exception e) {
						ToastUtils.showUnknownError(getActivity());
						refreshList.onRefreshComplete();
					}
				});
	}

	/**
	 * Starts the group chat for the room JID, then sends the update_ui broadcast; nickName is not
	 * used here.
	 */
	private void openChat(String toJid, String nickName) {
		Intent intent = new Intent(getActivity(), MucChatActivity.class);
		intent.putExtra("friend_user_id", toJid);
		startActivity(intent);

		Intent updateUiIntent = new Intent();
		updateUiIntent.setAction("com.britevio.eccalc.ichat.action.cardcast.update_ui");
		getActivity().sendBroadcast(updateUiIntent);
	}

	/**
	 * Asks the server to add the user to the room. The type is "1" when the room's creator is the
	 * current user and "2" otherwise. On success the room is saved locally as a Friend with room
	 * flag 1 and status 2, which makes later taps open the chat directly. The progress dialog is
	 * dismissed on both success and error.
	 */
	private void joinRoom(final MucRoom item, final String mUserId) {
		DialogUtils.showProgressDefault(getActivity());

		HashMap<String, String> params = new HashMap<>();
		params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
		params.put("roomId", item.getId());
		if (TextUtils.equals(item.getUserId(), mUserId)){
			params.put("type", "1");
		}else {
			params.put("type", "2");
		}

		ApiClient.newShopApi()
				.url(mConfig.joinRoomUrl)
				.params(params)
				.build()
				.execute(new JsonCallback<Void>(Void.class) {
					@Override
					public void onSuccess(DataResponse<Void> response) {
						DialogUtils.dismissProgress();
						// Rooms with showRead equal to 1 also get a "SHOW_READ" + JID preference
						// set to true.
						if (item.getShowRead() == 1) {
							SharedPrefsUtils.putBoolean(getActivity(),"SHOW_READ" + item.getJid(),true);
						}
						Friend entity = new Friend();
						entity.setOwnerId(mUserId);
						entity.setUserId(item.getJid());
						entity.setNickName(item.getName());
						entity.setDescription(item.getDesc());
						entity.setRoomFlag(1);
						entity.setRoomId(item.getId());
						entity.setRoomCreateUserId(item.getUserId());
						entity.setTimeSend(TimeUtil.currentTime());
						entity.setStatus(2);
						FriendDao.getInstance().createOrUpdateFriend(entity);

						openChat(item.getJid(), item.getName());
					}

					@Override
					public void onError(Call call, Exception e) {
						DialogUtils.dismissProgress();
						ToastUtils.showUnknownError(getActivity());
					}
				});
	}


	public void refresh() {
		if (isResumed()) {
			// Posted to the list so the pull-down refresh starts on the UI thread, after the list
			// has processed pending work.
			refreshList.post(new Runnable() {
				@Override
				public void run() {
					refreshList.setPullDownRefreshing(200);
				}
			});
		} else
			needsRefresh = true;
	}

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the muc_group.update action is handled. It reloads from page 0 when resumed,
			// and otherwise defers the reload by setting needsRefresh.
			if (intent.getAction().equals("com.britevio.eccalc.ichat.action.muc_group.update")) {
				if (isResumed()) {
					loadRooms(true);
				} else
					needsRefresh = true;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// A group-update broadcast is sent on every resume, independent of needsRefresh.
		MucGroupBroadcasts.sendMucGroupUpdate(getActivity());
		if (needsRefresh) {
			// The flag is cleared before the refresh is posted, so a second resume does not post
			// it again.
			needsRefresh = false;
			refreshList.post(new Runnable() {
				@Override
				public void run() {
					refreshList.setPullDownRefreshing(200);
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(updateReceiver);

	}

	/**
	 * Returns true if any locally stored room for the current user has this JID; the loop checks
	 * every entry without stopping early.
	 */
	public boolean isMemberOf(String roomJid) {
		boolean bl = false;
		List<Friend> allRooms = FriendDao.getInstance().getAllRooms(currentUserId);
		for (int i = 0; i < allRooms.size(); i++) {
			if (roomJid.equals(allRooms.get(i).getUserId())) {
				bl = true;
			}
		}
		return bl;	
	}

	/**
	 * Binds rooms to rows; the row id equals the position so click handlers can index rooms.
	 */
	public class MucRoomAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return rooms.size();
		}

		@Override
		public Object getItem(int position) {
			return rooms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when no recycled view is given; child views are looked up
			// through ViewHolderUtils on the row.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_muc_room, parent, false);
			}

			CircularImageVIew avatarImg = ViewHolderUtils.findViewCached(convertView, R.id.avatar_img);
			TextView nickNameTv = ViewHolderUtils.findViewCached(convertView, R.id.nick_name_tv);
			TextView message_time = ViewHolderUtils.findViewCached(convertView, R.id.time_tv);
			TextView contentTv = ViewHolderUtils.findViewCached(convertView, R.id.content_tv);

			final MucRoom room = rooms.get(position);

			roomMembers .clear();
			memberNames .clear();
			// Members come from the local RoomMemberDao, not from the server response. With no
			// stored members, the default group image is shown.
			roomMembers =RoomMemberDao.getInstance().getRoomMember(room.getId());
			if ( roomMembers.size()>0){
				// At most five member avatars are used: 8 members give the first 5 URLs, and 3
				// members give all 3.
				if ( roomMembers.size()>5){
					for (int i=0;i<5;i++){
						String s = ImageLoader.buildAvatarUrl( roomMembers.get(i).getUserId(), true);
						memberNames.add(s);
					}
					avatarImg.setImageUrls(memberNames);
				}else {
					for (int i=0;i< roomMembers.size();i++){
						String s = ImageLoader.buildAvatarUrl( roomMembers.get(i).getUserId(), true);
						memberNames.add(s);
					}
					avatarImg.setImageUrls(memberNames);
				}
			}else {
				avatarImg.setImageResource(R.drawable.groupdefault);
			}
			avatarImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					room.getId();
					room.getJid();
					//判断是否是本群成员
					boolean memberOf = isMemberOf(room.getJid());
					if (memberOf){
						Intent in = new Intent(activity, RoomInfoActivity.class);
						// The room's JID is passed under the "userId" extra.
						in.putExtra("userId", room.getJid());
						activity.startActivity(in);
					}else {
						ToastUtils.showToast(activity,"非本群成员，不能进入");
					}

				}
			});

			// Shows the name followed by the member count, for example "Team(12人)".
			nickNameTv.setText(room.getName()+'('+room.getUserSize()+"人)");
			// The creation time is cast to int before it is formatted.
			message_time.setText(TimeUtil.formatTime(getActivity(), (int) room.getCreateTime()));
			contentTv.setText(room.getDesc());

			return convertView;
		}

	}
}
