/*
 * A screen listing the current user's recent contacts, from which one contact or group is picked
 * as the target for sending a course. configView first loads the friend list from FriendDao and
 * then builds the list. A tap on a row opens a FriendActionPopup whose buttons go to a
 * PopupButtonListener bound to that friend. Pressing send returns the friend's id and a group flag
 * through setResult and closes the screen. The popupWindow field is shared between showPopup, the
 * listener and sendResult. The "create new message" entry instead opens SelectNewContactsActivity
 * and finishes this screen.
 */
package com.britevio.eccalc.ichat.course;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.message.FriendActionPopup;
import com.britevio.eccalc.ichat.ui.message.SelectNewContactsActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;

import java.util.List;

public class SelectFriendsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds only the most recently opened popup; each row tap replaces it, and the cancel and send
     * paths dismiss whatever it holds.
     */
    FriendActionPopup popupWindow;
    private TextView createMessageView;
    private ListView recentListView;

    /**
     * Read lazily by the adapter, which treats null as an empty list.
     */
    private List<Friend> friends;

    @Override
    public int getLayoutId() {
        return R.layout.activity_messageinstant;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        // Friends are loaded before the views so that the adapter attached in initViews already
        // has data to report.
        loadFriends();
        initViews();
    }

    @Override
    public void initData() {

    }

    private void loadFriends() {
        friends = FriendDao.getInstance().getNearlyFriendMsg(MyApplication.getApp().getUserId());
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
        titleTextView.setTextColor(ThemeUtil.getTitleTextColor());
        titleTextView.setText("最近联系人");
        createMessageView = (TextView) findViewById(R.id.tv_create_newmessage);
        recentListView = (ListView) findViewById(R.id.lv_recently_message);

        createMessageView.setOnClickListener(this);
        recentListView.setAdapter(new RecentContactsAdapter());
        recentListView.setOnItemClickListener(new ItemClickListener());
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Row positions index straight into friends because the adapter returns the list in
            // order with no headers.
            Friend friend = friends.get(position);
            showPopup(view, friend);
        }
    }

    /**
     * 点击“发送”之后的操作，将选中的联系人作为结果返回；群聊只有群主可以发送
     *
     * @param friend 选中的联系人
     */
    private void sendResult(Friend friend) {
        String userId = MyApplication.getApp().getUserId();

        // A room flag of 0 marks a one-to-one chat, which can always be sent. Any other flag is a
        // group, which passes only when the current user is its creator. Example: flag 1 with a
        // creator id different from the user's shows the toast and keeps the popup open.
        if (friend.getRoomFlag() == 0 || userId.equals(friend.getRoomCreateUserId())) {
            popupWindow.dismiss();
            Intent intent = new Intent();
            intent.putExtra("toUserId", friend.getUserId());
            // Any nonzero room flag counts as a group for the caller.
            intent.putExtra("isGroup", friend.getRoomFlag() != 0);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            ToastUtils.showToast(this, "只有群主才能发送课程!");
        }
    }

    private void showPopup(View parent, Friend friend) {
        // A fresh popup and listener are made per tap, so the send button always acts on the
        // friend of the row just tapped.
        popupWindow = new FriendActionPopup(SelectFriendsActivity.this, new PopupButtonListener(friend), friend);
        popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_create_newmessage:
                Intent intent = new Intent(SelectFriendsActivity.this, SelectNewContactsActivity.class);
                Bundle bundle = new Bundle();
                // The bundle is empty. Since setResult is not called on this path, a caller
                // waiting for a result gets the default RESULT_CANCELED when finish runs.
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
        }
    }

    private class RecentContactsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (friends != null) {
                return friends.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (friends != null) {
                return friends.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            if (friends != null) {
                return position;
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Standard view-holder reuse: a recycled row keeps its holder in the tag, so
            // findViewById runs only once per inflated row.
            RecentContactHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(SelectFriendsActivity.this, R.layout.item_recently_contacts, null);
                holder = new RecentContactHolder();
                holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_recently_contacts_head);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_recently_contacts_name);
                convertView.setTag(holder);
            } else {
                holder = (RecentContactHolder) convertView.getTag();
            }

            Friend friend = friends.get(position);
            // The avatar source depends on the chat type. Single chats use the two fixed ids named
            // below or the friend's own avatar, and groups use the creator's avatar.
            if (friend.getRoomFlag() == 0) {
                // 单聊消息
                if (friend.getUserId().equals("10000")) {
                    holder.avatarView.setImageResource(R.drawable.im_notice);// 系统通知
                } else if (friend.getUserId().equals("10001")) {
                    holder.avatarView.setImageResource(R.drawable.im_new_friends);// 新朋友
                } else {
                    ImageLoader.getInstance().displayAvatar(friend.getUserId(), holder.avatarView, true);// 好友
                }
            } else {
                // 群聊
                if (TextUtils.isEmpty(friend.getRoomCreateUserId())) {
                    holder.avatarView.setImageResource(R.drawable.default_header_img);// 初始群头像
                } else {
                    ImageLoader.getInstance().displayAvatar(friend.getRoomCreateUserId(), holder.avatarView, true);// 群主头像
                }
            }
            holder.nameView.setText(friend.getNickName());
            return convertView;
        }
    }

    class RecentContactHolder {
        ImageView avatarView;
        TextView nameView;
    }

    /**
     * Binds one friend to the popup's buttons so that sendResult receives the contact chosen for
     * this popup.
     */
    class PopupButtonListener implements View.OnClickListener {
        private Friend friend;

        public PopupButtonListener(Friend friend) {
            this.friend = friend;
        }

        @Override
        public void onClick(View v) {

            // Clicks from any other view id in the popup are ignored.
            switch (v.getId()) {
                // 取消
                case R.id.btn_cancle:
                    popupWindow.dismiss();
                    break;
                // 发送
                case R.id.btn_send:
                    sendResult(friend);
                    break;
            }
        }

    }

}
