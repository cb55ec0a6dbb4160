/*
 * Lists the current user's rooms, sorted by pinyin, in a pull-to-refresh list with a letter side
 * bar and a search box, and opens a group chat for the chosen room. loadRooms reads rooms as
 * Friend objects on a background thread and posts them through handler to the main thread, where
 * allItems is rebuilt and copied into displayedItems, the list the adapter shows. The search
 * watcher refills displayedItems from allItems on each edit. Tapping a row opens a
 * FriendActionPopup whose send button starts MucChatActivity and finishes this screen.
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

public class SelectNewGroupInstantActivity extends BaseActivity {

    private PullToRefreshListView listView;
    private TextView dialogTextView;
    private SideBar sideBar;

    /**
     * Every loaded room in sorted order, touched only on the main thread.
     */
    private List<SortItem<Friend>> allItems;
    private List<SortItem<Friend>> filteredItems;
    /**
     * The adapter holds this instance, so it is cleared and refilled rather than replaced.
     */
    private List<SortItem<Friend>> displayedItems;
    private SortItemComparator<Friend> pinyinComparator;
    private FriendListAdapter adapter;
    /**
     * Created with the activity, so posted work runs on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Limits onResume to one load; together with the call in configView, this means two loads at
     * start.
     */
    private boolean needsRefresh = true;
    @BindView(R.id.search_edit_view)
    ClearEditText searchEditView;
    @BindView(R.id.search_edit_layout)
    LinearLayout searchEditLayout;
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
        // loadRooms starts before initViews creates the adapter and side bar; its result is posted
        // to the main thread, so it cannot run until this method returns and they exist.
        initTitleBar();
        allItems = new ArrayList<SortItem<Friend>>();
        displayedItems = new ArrayList<SortItem<Friend>>();
        pinyinComparator = new SortItemComparator<Friend>();
        loadRooms();
        initViews();
    }

    private void initViews() {
        listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        dialogTextView = (TextView) findViewById(R.id.text_dialog);
        sideBar = (SideBar) findViewById(R.id.sidebar);
        sideBar.setTextView(dialogTextView);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangeListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // A result of -1 means no room starts with the touched letter.
                int position = adapter.getPositionForSection(s.charAt(0));
                // setSelection counts header rows, so the adapter position is shifted by the
                // header count.
                if (position != -1)
                    listView.getRefreshableView()
                            .setSelection(position + listView.getRefreshableView().getHeaderViewsCount());
            }
        });
        adapter = new FriendListAdapter(this, displayedItems);
        // Only pulling down from the top starts a reload.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.getRefreshableView().setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                loadRooms();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView,
                                    View view, int i, long id) {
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
                        SortItem<Friend> item = displayedItems.get((int) id);
                        // The long press is consumed whenever the item holds a room; unlike the
                        // contacts screen, no user ids are excluded.
                        return item != null && item.getData() != null;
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
                String search = searchEditView.getText().toString();
                filteredItems = new ArrayList<SortItem<Friend>>();

                // An empty query restores the full list; this screen has no header to toggle.
                if (TextUtils.isEmpty(search)) {
                    displayedItems.clear();
                    displayedItems.addAll(allItems);
                    adapter.setSortedFriends(displayedItems);
                } else {
                    // Whitespace is stripped and case lowered on both sides, so "A b" is compared
                    // as "ab" against the name, whole spelling and initials.
                    search = search.replaceAll("\\s*", "").toLowerCase();
                    for (int i = 0; i < allItems.size(); i++) {
                        Friend f = allItems.get(i).getData();
                        // The remark name wins over the nickname.
                        String name = f.getRemarkName();
                        if (TextUtils.isEmpty(name)) {
                            name = f.getNickName();
                        }
                        String jp = allItems.get(i).getWholeSpell().toLowerCase();
                        String py = allItems.get(i).getSimpleSpell().toLowerCase();
                        // A missing name becomes "", which the next check rejects, so such rooms
                        // never match, even through their spellings.
                        name = TextUtils.isEmpty(name) ? "" : name.replaceAll("\\s*", "").toLowerCase();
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
        ThemeUtil.styleBackButton((ImageView) findViewById(R.id.iv_title_left));
        findViewById(R.id.iv_title_left).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SelectNewGroupInstantActivity.this.finish();
                    }
                });
        TextView tvTitle = (TextView) findViewById(R.id.tv_title_center);
        tvTitle.setTextColor(getResources().getColor(R.color.res_title_text));
        // The title is fixed text here, not looked up by key.
        tvTitle.setText("2U");
    }


    private void showSendPopup(View view, Friend friend) {
        // A new popup per tap, with a listener that captures this room, shown at the bottom centre
        // of the tapped row's window.
        sendPopup = new FriendActionPopup(this, new SendClickListener(
                friend), friend);
        sendPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume loads; later reloads come from pull-to-refresh.
        if (needsRefresh) {
            loadRooms();
            needsRefresh = false;
        }
    }

    private void loadRooms() {
        // The database read runs off the main thread; the list and view updates are posted back
        // through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                final List<Friend> rooms = FriendDao.getInstance()
                        .getAllRooms(getCurrentUserId());

                // keep the refresh indicator visible for at least 200 ms
                long time = 200 - (System.currentTimeMillis() - start);
                // A 30 ms read waits another 170 ms; a read longer than 200 ms clamps to no delay.
                time = time < 0 ? 0 : time;

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        allItems.clear();
                        // displayedItems is cleared up front and refilled only when rooms were
                        // found, so an empty or null result leaves the list empty.
                        displayedItems.clear();
                        sideBar.clearLetters();
                        if (null != rooms && rooms.size() > 0) {
                            // Every room is kept; no user id is skipped here.
                            for (int i = 0, len = rooms.size(); i < len; i++) {
                                SortItem<Friend> item = new SortItem<Friend>();
                                item.setData(rooms.get(i));
                                assignSortLetters(item);
                                allItems.add(item);
                            }
                            // 根据a-z进行排序
                            Collections.sort(allItems, pinyinComparator);
                            displayedItems.clear();
                            displayedItems.addAll(allItems);
                        }
                        // Runs even when nothing was found, so the emptied list is redrawn.
                        adapter.notifyDataSetInvalidated();
                        // Ends the refresh indicator for both pull-to-refresh and the start-up
                        // loads.
                        listView.onRefreshComplete();
                    }
                }, time);
            }
        }).start();
    }

    /**
     * Same rules as the contacts screen: the first pinyin letter goes to the side bar and the sort
     * letter, or all three fields become # when the room name yields no pinyin.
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
     * Handles the popup's buttons for the room captured when the popup was made.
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
                    // Starts MucChatActivity with the room's user id under the friend_user_id key,
                    // then finishes this screen.
                    Intent i = new Intent(SelectNewGroupInstantActivity.this,
                            MucChatActivity.class);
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
