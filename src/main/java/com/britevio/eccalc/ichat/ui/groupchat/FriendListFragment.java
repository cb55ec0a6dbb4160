/*
 * Shows the current user's group chats from the local database as an alphabetically indexed,
 * pull-to-refresh list. The rooms are read on a background thread, and the list is rebuilt on the
 * handler after a short minimum delay. Each room gets pinyin sort keys and a first letter that
 * feeds the side bar, and touching a letter scrolls to that section. The fragment reloads when it
 * resumes if refresh() was called while it was not visible. A tap opens the group chat only while
 * the XMPP connection state is 2.
 */
package com.britevio.eccalc.ichat.ui.groupchat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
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
import com.britevio.eccalc.ichat.sortlist.PinyinUtil;
import com.britevio.eccalc.ichat.sortlist.SideBar;
import com.britevio.eccalc.ichat.sortlist.SortItem;
import com.britevio.eccalc.ichat.sortlist.SortItemComparator;
import com.britevio.eccalc.ichat.ui.message.MucChatActivity;
import com.britevio.eccalc.ichat.ui.base.BaseFragment;
import com.britevio.eccalc.ichat.xmpp.XmppConnectionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FriendListFragment extends BaseFragment {
	private AppConfig appState;
	private PullToRefreshListView refreshList;
	private FriendListAdapter adapter;
	private TextView dialogText;
	private SideBar sideBar;
	private Handler handler = new Handler();


	/**
	 * Starts true so the first onResume loads the list; refresh() sets it again when the fragment
	 * is not resumed.
	 */
	private boolean needsRefresh = true;

	private List<SortItem<Friend>> friendItems = new ArrayList<>();
	private SortItemComparator<Friend> comparator = new SortItemComparator<>();

	/**
	 * Captured once when the fragment is constructed, so every load queries rooms for this user.
	 */
	private String userId = MyApplication.getApp().getUserId();

	@Override
	protected void onCreateView(Bundle savedInstanceState, boolean isCreated) {
		if (isCreated) {
			appState = MyApplication.getApp().getMessageHelper();
			initViews();
		}
	}

	@Override
	protected int inflateLayoutId() {
		return R.layout.fragment_friend;
	}

	private void initViews() {
		findViewById(R.id.title).setVisibility(View.GONE);

		refreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		dialogText = (TextView) findViewById(R.id.text_dialog);
		sideBar = (SideBar) findViewById(R.id.sidebar);
		sideBar.setTextView(dialogText);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangeListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// getPositionForSection returns -1 when no row starts with the touched letter, and
				// then the list is not moved.
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					refreshList.getRefreshableView().setSelection(position);
				}
			}
		});

		adapter = new FriendListAdapter(getActivity(), friendItems);
		refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		refreshList.getRefreshableView().setAdapter(adapter);
		refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadFriends();
			}
		});
		refreshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// States 0 and 1 show the "connecting" message, 2 lets the tap through, and any
				// other value shows the offline message.
				if (XmppConnectionManager.connectionState==0||XmppConnectionManager.connectionState==1){
					Toast.makeText(getActivity(),InternationalizationHelper.getString("JX_xmpp_is_connecting"),Toast.LENGTH_SHORT).show();
				}else if (XmppConnectionManager.connectionState==2){
					// The row id is used as the index into friendItems, the same list the adapter
					// displays.
					Friend item = friendItems.get((int) id).getData();
					// A chat screen opens only for entries whose room flag is non-zero, but the
					// update broadcasts below are sent in either case.
					if (item.getRoomFlag() != 0) {
						Intent intent = new Intent(getActivity(), MucChatActivity.class);
						intent.putExtra("friend_user_id", item.getUserId());
						startActivity(intent);
					}
					MessageBroadcasts.sendChatUpdate(getActivity());
					MessageBroadcasts.sendMessageUiUpdate(getActivity());
				}else {
					Toast.makeText(getActivity(),"xmpp已经掉线，请检查网络",Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	/**
	 * Loads at once when visible; otherwise it defers the load to the next onResume through
	 * needsRefresh.
	 */
	public void refresh() {
		if (isResumed())
			loadFriends();
		else
			needsRefresh = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (needsRefresh) {
			loadFriends();
			needsRefresh = false;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reads rooms off the UI thread, then posts the list rebuild through the handler, so
	 * friendItems, the side bar and the adapter are changed only inside the posted runnable.
	 */
	private void loadFriends() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				final List<Friend> friends = FriendDao.getInstance().getAllRooms(userId);
				// keep at least 200 ms between the start of loading and the list update
				long delta = 200 - (System.currentTimeMillis() - startTime);
				if (delta < 0) {
					delta = 0;
				}
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Letters are cleared together with the items because fillSortFields adds
						// them again for each room.
						friendItems.clear();
						sideBar.clearLetters();
						if (friends != null && friends.size() > 0) {
							for (int i = 0; i < friends.size(); i++) {
								SortItem<Friend> item = new SortItem<>();
								item.setData(friends.get(i));
								fillSortFields(item);
								// Only rooms whose group status is 0 are added to the displayed
								// list.
								if (friends.get(i).getGroupStatus() == 0){
									friendItems.add(item);
								}
							}
							Collections.sort(friendItems, comparator);
						}
						// onRefreshComplete runs on every path, including an empty or null result,
						// so the pull-to-refresh indicator always stops.
						adapter.notifyDataSetInvalidated();
						refreshList.onRefreshComplete();
					}
				}, delta);
			}
		}).start();
	}

	/**
	 * Fills the sort keys from the room's display name: full pinyin, its first character, and the
	 * initials. When the pinyin is empty, all three keys become "#" and no side-bar letter is
	 * added. For example, a name whose pinyin starts with "z" gets first letter "z", and "z" is
	 * added to the side bar.
	 */
	private final void fillSortFields(SortItem<Friend> item) {
		Friend friend = item.getData();
		if(friend == null) {
			return;
		}
		String noteName = friend.getShowName();
		String pinyin = PinyinUtil.toPinyin(noteName);
		if(!TextUtils.isEmpty(pinyin)) {
			String firstLetter = Character.toString(pinyin.charAt(0));
			sideBar.addLetter(firstLetter);
			item.setWholeSpell(pinyin);
			item.setFirstLetter(firstLetter);
			String simplePinyin = PinyinUtil.toPinyinInitials(noteName);
			item.setSimpleSpell(simplePinyin);
		}else {
			item.setWholeSpell("#");
			item.setFirstLetter("#");
			item.setSimpleSpell("#");
		}
	}
}
