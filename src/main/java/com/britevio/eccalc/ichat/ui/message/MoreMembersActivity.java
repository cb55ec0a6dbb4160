/*
 * Shows a group's members in a five-column grid, with a nickname search box and a title menu for
 * adding or kicking members. The room arrives as JSON in the "mucRoom" intent extra. initData
 * parses it into memberList, which MyGridAdapter shows directly, or swaps for searchResult while a
 * keyword is typed. Both menu items open ManageRoomMemberActivity for a result. When that
 * succeeds, the members are reread from RoomMemberDao on a background thread and written back into
 * memberList on the main thread.
 */
package com.britevio.eccalc.ichat.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSON;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.RoomMember;
import com.britevio.eccalc.ichat.bean.message.MucRoom;
import com.britevio.eccalc.ichat.bean.message.MucRoomMember;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.RoomMemberDao;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.sortlist.SideBar;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.circle.BasicInfoActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.view.CircleImageView;
import com.britevio.eccalc.ichat.view.ClearEditText;
import com.britevio.eccalc.ichat.view.MenuPopupWindow;

import java.util.ArrayList;
import java.util.List;

public class MoreMembersActivity extends BaseActivity implements View.OnClickListener, MenuPopupWindow.OnItemClickListener {

    private String currentUserId;

    /**
     * Parsed from the intent; it is serialized again, with its category overwritten, each time the
     * member management screen is opened.
     */
    private MucRoom roomInfo;

    /**
     * Passed on unchanged to ManageRoomMemberActivity; 0 when the extra is absent.
     */
    private int isNeedVerify;

    /**
     * Refilled in place, never replaced, so the adapter still sees the changes whenever this list
     * is its current items.
     */
    List<MucRoomMember> memberList;

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set when the current user's own entry has any role other than 3; it decides whether the kick
     * item is offered.
     */
    private boolean isAdmin;

    private ImageView rightButton;

    private TextView titleView;

    private MenuPopupWindow popupMenu;

    @BindView(R.id.search_edit)
    ClearEditText searchEdit;
    @BindView(R.id.contacts_list_view)
    RecyclerView contactsListView;
    @BindView(R.id.sidebar_view)
    SideBar sidebarView;


    /**
     * One list reused for every search: cleared, refilled with matches and then handed to the
     * adapter.
     */
    private List<MucRoomMember> searchResult;

    @Override
    public int getLayoutId() {
        return R.layout.local_contacts_layout;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        initView();
    }

    public MyGridAdapter adapter;

    private void initView() {
        memberList = new ArrayList<>();
        searchResult = new ArrayList<>();
        sidebarView.setVisibility(View.GONE);
        // The adapter must exist before initData runs, because initData calls notifyDataSetChanged
        // on it and writes the count into titleView.
        setupTitleBar();
        setupRecyclerView();
        setupSearch();
    }

    @Override
    public void initData() {
        currentUserId = MyApplication.getApp().getUserId();
        String roomString = getIntent().getStringExtra("mucRoom");
        isNeedVerify = getIntent().getIntExtra("isNeedVerify", 0);
        // If parsing fails, the method returns early, leaving an empty grid and a title with no
        // count.
        try {
            roomInfo = JSON.parseObject(roomString, MucRoom.class);

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Null entries are skipped and not counted: six entries with one null give a title of the
        // form "members(5)".
        for (MucRoomMember mem : roomInfo.getMembers()) {
            if (mem != null) {
                if (mem.getUserId().equals(currentUserId) && mem.getRole() != 3) {
                    isAdmin = true;
                }
                memberList.add(mem);
            }
        }
        titleView.setText(InternationalizationHelper.getString("members") + "(" + memberList.size() + ")");
        adapter.notifyDataSetChanged();
    }

    private void setupSearch() {
        // 根据输入框输入值的改变来过滤搜索
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Cleared before either branch, so matches from the previous keyword never carry
                // over.
                searchResult.clear();
                String keyword = s.toString();
                if (TextUtils.isEmpty(keyword)) {
                    // An empty box hands the adapter memberList itself, which brings back the full
                    // grid.
                    adapter.updateItems(memberList);
                } else {
                    filterMembers(keyword);
                }
            }

            /**
             * 根据昵称来过滤成员列表
             */
            private void filterMembers(String filterStr) {
                for (MucRoomMember member : memberList) {
                    String memberName = member.getNickName();
                    // A plain case-sensitive substring test: the keyword "an" matches "Ivan" but
                    // not "Anna".
                    if (memberName.contains(filterStr)) {
                        searchResult.add(member);
                    }
                }
                // 通知数据发生了改变
                adapter.updateItems(searchResult);
            }
        });
    }


    private void setupRecyclerView() {
        // Five cells per row: twelve members fill rows of 5, 5 and 2.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 5);
        contactsListView.setLayoutManager(gridLayoutManager);
        adapter = new MyGridAdapter(memberList);
        // Tapping a member opens their profile, keyed only by user id.
        adapter.setOnMemberClickListener(new OnMemberClickListener() {
            @Override
            public void onMemberClick(MucRoomMember member) {
                Intent intent = new Intent(MoreMembersActivity.this, BasicInfoActivity.class);
                intent.putExtra("userId", member.getUserId());
                startActivity(intent);
            }
        });
        contactsListView.setAdapter(adapter);
    }


    public interface OnMemberClickListener {
        void onMemberClick(MucRoomMember member);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_right:
                popupMenu = new MenuPopupWindow(this);
                popupMenu.addTextItem(InternationalizationHelper.getString("JX_Add"), 1);
                // The kick item is added only for admins; everyone gets the add item.
                if (isAdmin) {
                    popupMenu.addTextItem(InternationalizationHelper.getString("JXLiveVC_Kick"), 2);
                }
                popupMenu.setOnItemClickListener(this);
                popupMenu.showDropDownLeft(rightButton);
                break;
        }

    }

    @Override
    public void onMenuItemClick(int item) {
        Intent intent;
        switch (item) {
            // Both items open the same screen with request code 1 and differ only in the category
            // written into roomInfo before it is serialized: 1 for adding, 0 for kicking.
            case 1:
                intent = new Intent(MoreMembersActivity.this, ManageRoomMemberActivity.class);
                intent.putExtra("isNeedVerify", isNeedVerify);
                roomInfo.setCategory(1);
                intent.putExtra("mucRoom", JSON.toJSONString(roomInfo));
                startActivityForResult(intent, 1);
                break;
            case 2:
                intent = new Intent(MoreMembersActivity.this, ManageRoomMemberActivity.class);
                intent.putExtra("isNeedVerify", isNeedVerify);
                roomInfo.setCategory(0);
                intent.putExtra("mucRoom", JSON.toJSONString(roomInfo));
                startActivityForResult(intent, 1);
                break;
        }
        // Dismissed after any item, including ids the switch does not handle.
        popupMenu.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed management screens leave the grid as it is.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread. It builds a new list; the list the adapter is
                    // holding is refilled from it on the main thread.
                    final List<MucRoomMember> loaded = new ArrayList<>();
                    // Only user id, create time, name and role are copied into each rebuilt
                    // member; other fields keep their defaults.
                    List<RoomMember> storedMembers = RoomMemberDao.getInstance().getRoomMember(roomInfo.getId());
                    for (RoomMember roomMember : storedMembers) {
                        MucRoomMember member = new MucRoomMember();
                        member.setUserId(roomMember.getUserId());
                        member.setCreateTime(roomMember.getCreateTime());
                        member.setNickName(roomMember.getUserName());
                        member.setRole(roomMember.getRole());
                        loaded.add(member);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing and refilling happen together on the main thread, so the
                            // adapter never draws a half-filled list.
                            memberList.clear();
                            memberList.addAll(loaded);
                            titleView.setText(InternationalizationHelper.getString("members") + "(" + memberList.size() + ")");
                            // Points the adapter back at the full list, even if a search keyword
                            // was showing filtered results.
                            adapter.updateItems(memberList);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Holds a reference to whichever list it was last given (memberList or searchResult) and reads
     * it directly on every bind.
     */
    public class MyGridAdapter extends RecyclerView.Adapter<MyGridAdapter.MyViewHolder> {
        private List<MucRoomMember> items;
        private MoreMembersActivity.OnMemberClickListener memberClickListener;

        /**
         * The list is stored as given, not copied, so later edits to it show after the next
         * notify.
         */
        public MyGridAdapter(List items) {
            this.items = items;
        }

        public void setOnMemberClickListener(MoreMembersActivity.OnMemberClickListener listener) {
            this.memberClickListener = listener;
        }

        private void updateItems(List items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.content)
            CircleImageView headImageView;
            @BindView(R.id.btn_del)
            Button deleteBtn;
            @BindView(R.id.muc_ava)
            RelativeLayout mucLayout;
            @BindView(R.id.member_name)
            TextView memberNameView;

            MyViewHolder(View view) {
                super(view);
                // Fills the four annotated fields through the view binding class for this holder.
                ButterKnife.bind(this, view);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(MoreMembersActivity.this).inflate(R.layout.item_room_info_view, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MoreMembersActivity.MyGridAdapter.MyViewHolder holder, int position) {
            final MucRoomMember member = items.get(position);
            // The delete button in the shared cell layout stays hidden in this grid.
            holder.deleteBtn.setVisibility(View.GONE);
            ImageLoader.getInstance().displayAvatarDefault(member.getUserId(), holder.headImageView);

            holder.memberNameView.setText(member.getNickName());

            holder.mucLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Relies on the listener set in setupRecyclerView before the adapter is
                    // attached.
                    memberClickListener.onMemberClick(member);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private void setupTitleBar() {
        ThemeUtil.applyBackIcon((ImageView) findViewById(R.id.iv_title_left));
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.tv_title_center);
        titleView.setTextColor(ThemeUtil.getTitleColor());
        // Shows the label with no count until initData appends it.
        titleView.setText(InternationalizationHelper.getString("members"));

        rightButton = (ImageView) findViewById(R.id.iv_title_right);
        ThemeUtil.applyRightIcon(rightButton);
        // Clicks go to onClick, which opens the add/kick menu anchored to this button.
        rightButton.setOnClickListener(this);
    }
}
