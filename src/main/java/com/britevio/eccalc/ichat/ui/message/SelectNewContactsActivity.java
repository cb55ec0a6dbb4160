/*
 * Lists the current user's friends, sorted by pinyin, in a pull-to-refresh list with a letter side
 * bar and a search box, and lets the user pick one to chat with. loadFriends reads friends on a
 * background thread and posts them through handler to the main thread, which rebuilds allItems and
 * copies it into displayedItems, the list the adapter shows; the search watcher rebuilds
 * displayedItems from allItems on each edit. Tapping a row opens a FriendActionPopup whose send
 * button starts ChatActivity for that friend, while the list header opens
 * SelectNewGroupInstantActivity; both paths finish this screen.
 */
package com.britevio.eccalc.ichat.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.FriendListAdapter;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.sortlist.PinyinUtil;
import com.britevio.eccalc.ichat.sortlist.SideBar;
import com.britevio.eccalc.ichat.sortlist.SortItem;
import com.britevio.eccalc.ichat.sortlist.SortItemComparator;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.view.ClearEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectNewContactsActivity extends BaseActivity implements
		View.OnClickListener {

	private PullToRefreshListView listView;
	private TextView dialogTextView;
	private SideBar sideBar;

	/**
	 * Every loaded friend in sorted order, touched only on the main thread; it is the source for
	 * both the full and the filtered display.
	 */
	private List<SortItem<Friend>> allItems;
	private List<SortItem<Friend>> filteredItems;
	/**
	 * The adapter was built with this instance, so the code clears and refills it rather than
	 * assigning a new list.
	 */
	private List<SortItem<Friend>> displayedItems;
	private SortItemComparator<Friend> pinyinComparator;
	private FriendListAdapter adapter;
	/**
	 * Created with the activity, so its posts run on the main thread, where the lists and views
	 * may be changed.
	 */
	private Handler handler = new Handler();
	/**
	 * Makes onResume load only on the first resume; later reloads come from pull-to-refresh.
	 */
	private boolean needsRefresh = true;

	@BindView(R.id.search_edit_view)
	ClearEditText searchEditView;
	@BindView(R.id.search_edit_layout)
	LinearLayout searchEditLayout;

	/**
	 * Most recent popup; SendClickListener dismisses it on any button.
	 */
	FriendActionPopup sendPopup;

	@Override
	public int getLayoutId() {
		return R.layout.activity_newchat_person_selected;
	}

	@Override
	public void initData() {

	}

	@Override
	public void configView(Bundle savedInstanceState) {
		// The lists must exist before initViews hands displayedItems to the adapter.
		allItems = new ArrayList<SortItem<Friend>>();
		displayedItems = new ArrayList<SortItem<Friend>>();
		pinyinComparator = new SortItemComparator<Friend>();
		initViews();
	}

	private void initViews() {
		initTitleBar();
		listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// The header is a real list row, so list positions are shifted by the header count; the
		// search watcher removes it while a query is typed and adds it back when the box is empty.
		final View listHead = View.inflate(SelectNewContactsActivity.this,
				R.layout.item_headview_creategroup_chat, null);
		listView.getRefreshableView().addHeaderView(listHead);
		listHead.setOnClickListener(this);
		dialogTextView = (TextView) findViewById(R.id.text_dialog);

		sideBar = (SideBar) findViewById(R.id.sidebar);
		sideBar.setTextView(dialogTextView);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangeListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// A result of -1 means no item starts with the touched letter, and the list stays
				// where it is.
				int position = adapter.getPositionForSection(s.charAt(0));

				if (position != -1) {
					// setSelection counts header rows, so the adapter position is shifted by them:
					// with one header, adapter position 5 becomes row 6.
					listView.getRefreshableView()
							.setSelection(position + listView.getRefreshableView().getHeaderViewsCount());
				}
			}
		});

		adapter = new FriendListAdapter(this, displayedItems);
		// Only pulling down from the top starts a reload.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.getRefreshableView().setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadFriends();

			}

		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long id) {
				// Indexes displayedItems by the row id rather than by the position, because the
				// position also counts header rows.
				Friend friend = displayedItems.get((int) id).getData();
				showSendPopup(view, friend);
			}

		});
		listView.getRefreshableView()
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View views, int position, long id) {
						// Returning false leaves the long press unconsumed for an empty item and
						// for user ids 10000 and 10001; for every other friend it is consumed and
						// nothing else happens.
						SortItem<Friend> item = displayedItems.get((int) id);
						Friend friend = null;
						if (item != null && item.getData() != null) {
							friend = item.getData();
						} else {
							return false;
						}
						String UserId = friend.getUserId();
						if (UserId.equals("10000")
								|| UserId.equals("10001")) {
							return false;
						} else {
							return true;
						}
					}
				});

		searchEditView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after each edit; an empty box restores the header and the full list.
				String search = searchEditView.getText().toString();
				filteredItems = new ArrayList<SortItem<Friend>>();

				if (TextUtils.isEmpty(search)) {
					listView.getRefreshableView()
							.addHeaderView(listHead);
					displayedItems.clear();
					displayedItems.addAll(allItems);
					adapter.setSortedFriends(displayedItems);
				} else {
					listView.getRefreshableView()
							.removeHeaderView(listHead);
					// Whitespace is stripped and case lowered on both the query and the name, so
					// typing "Z s" is compared as "zs" against the name, whole spelling and
					// initials.
					search = search.replaceAll("\\s*", "").toLowerCase();

					for (int i = 0; i < allItems.size(); i++) {
						Friend f = allItems.get(i).getData();
						// The remark name wins over the nickname; an entry whose resulting name is
						// empty is never matched, even if a spelling would match.
						String name = f.getRemarkName();
						if (TextUtils.isEmpty(name)) {
							name = f.getNickName();
						}
						String jp = allItems.get(i).getWholeSpell().toLowerCase();
						String py = allItems.get(i).getSimpleSpell().toLowerCase();
						name = name.replaceAll("\\s*", "").toLowerCase();
						if (!TextUtils.isEmpty(name)
								&& (name.contains(search)
										|| jp.contains(search) || py
											.contains(search))) {
							// Matches are appended in allItems order, so the filtered list stays
							// sorted.
							filteredItems.add(allItems.get(i));
						}
					}

					displayedItems.clear();
					displayedItems.addAll(filteredItems);
					adapter.setSortedFriends(displayedItems);
				}
			}

		});

	}

	private void initTitleBar() {
		// The back arrow only closes the screen; the title text is looked up by key through
		// InternationalizationHelper.
		ThemeUtil.styleBackButton((ImageView) findViewById(R.id.iv_title_left));
		findViewById(R.id.iv_title_left).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SelectNewContactsActivity.this.finish();
					}
				});
		TextView tvTitle = (TextView) findViewById(R.id.tv_title_center);
		tvTitle.setTextColor(getResources().getColor(R.color.res_title_text));
		tvTitle.setText(InternationalizationHelper.getString("SELECT_CONTANTS"));
	}

	
	private void showSendPopup(View view, Friend friend) {
		// A new popup is built per tap, with a listener that captures this friend, and is shown at
		// the bottom centre of the tapped row's window.
		sendPopup = new FriendActionPopup(this, new SendClickListener(
				friend), friend);
		sendPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	@Override
	public void onClick(View v) {
		// Only the header row is handled: it opens the group list and finishes, so Back does not
		// return here.
		switch (v.getId()) {

		case R.id.rl_headview_instant_group:
			Intent intent = new Intent(this, SelectNewGroupInstantActivity.class);
			startActivity(intent);
			finish();
			break;

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if (needsRefresh) {
			loadFriends();
			needsRefresh = false;
		}
	}

	private void loadFriends() {
		// The database read runs off the main thread; everything that touches the lists or views
		// is posted back through handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				long start = System.currentTimeMillis();
				final List<Friend> friends = FriendDao.getInstance()
						.getAllFriends(getCurrentUserId());

				// keep the refresh indicator visible for at least 200 ms
				long time = 200 - (System.currentTimeMillis() - start);
				// A 50 ms read waits another 150 ms; a 300 ms read gives -100, which is clamped to
				// no delay.
				time = time < 0 ? 0 : time;

				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// Clearing allItems and the side bar letters first keeps entries from an
						// earlier load from piling up.
						allItems.clear();
						sideBar.clearLetters();
						if (null != friends && friends.size() > 0) {
							for (int i = 0, len = friends.size(); i < len; i++) {
								// User id 10000 is left out of the list.
								if (!"10000".equals(friends.get(i).getUserId())) {
									SortItem<Friend> item = new SortItem<Friend>();
									item.setData(friends.get(i));
									assignSortLetters(item);
									allItems.add(item);
								}
							}
							// 根据a-z进行排序
							Collections.sort(allItems, pinyinComparator);
						}
						// The display is reset to the full list, whatever the search box holds.
						displayedItems.clear();
						displayedItems.addAll(allItems);
						adapter.notifyDataSetInvalidated();
						// Ends the refresh indicator both for pull-to-refresh and for the load
						// started by onResume.
						listView.onRefreshComplete();
					}
				}, time);
			}
		}).start();
	}

	/**
	 * Fills the sort fields from the display name's pinyin and registers its first letter with the
	 * side bar: a pinyin of zhangsan gives first letter z and whole spell zhangsan, while an empty
	 * pinyin sets all three fields to # and adds no side bar letter.
	 */
	private final void assignSortLetters(SortItem<Friend> item) {
		Friend u = item.getData();
		if (u == null) {
			return;
		}
		String name = u.getShowName();
		String pinyin = PinyinUtil.toPinyin(name);

		if (!TextUtils.isEmpty(pinyin)) {
			String firstLetter = Character.toString(pinyin.charAt(0));

			sideBar.addLetter(firstLetter);
			item.setWholeSpell(pinyin);
			item.setFirstLetter(firstLetter);
			item.setSimpleSpell(PinyinUtil.toPinyinInitials(name));
		} else {
			item.setWholeSpell("#");
			item.setFirstLetter("#");
			item.setSimpleSpell("#");
		}
	}

	/**
	 * Handles the popup's buttons for the friend captured when the popup was made.
	 */
	class SendClickListener implements View.OnClickListener {

		private Friend friend;

		public SendClickListener(Friend friend) {
			this.friend = friend;
		}

		@Override
		public void onClick(View v) {
			// The popup is dismissed for every button, before the id is checked.
			sendPopup.dismiss();
			switch (v.getId()) {
			case R.id.btn_send:
				// Opens the chat with this friend's user id under the friend_user_id key and
				// finishes this screen.
				Intent i = new Intent(SelectNewContactsActivity.this,
						ChatActivity.class);
				i.putExtra("friend_user_id", friend.getUserId());
				startActivity(i);
				finish();
				break;
			case R.id.btn_cancle:
				break;
			}
		}
	}
}
