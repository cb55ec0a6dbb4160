package com.britevio.eccalc.ichat.ui.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.BaseListAdapter;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.broadcast.MessageBroadcasts;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.message.ChatActivity;
import com.britevio.eccalc.ichat.ui.message.MucChatActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The message service page of the "me" tab: the recent conversations (FriendDao's latest
 * messages), each with its last message, time and unread count; a row opens the one-to-one or the
 * group chat. The list reloads when a message arrives (MessageBroadcasts' UI update).
 */
public class MessageServiceActivity extends BaseActivity {

    private final List<Friend> conversations = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConversationAdapter adapter;
    private PullToRefreshListView refreshList;

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.layout_pullrefresh_list;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        ImageView back = findViewById(R.id.iv_title_left);
        ThemeUtil.tintImageView(back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = findViewById(R.id.tv_title_center);
        title.setTextColor(ThemeUtil.getTitleTextColor());
        title.setText(InternationalizationHelper.getString("JX_MessageService"));

        refreshList = findViewById(R.id.pull_refresh_list);
        refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                load();
            }
        });
        ListView listView = refreshList.getRefreshableView();
        adapter = new ConversationAdapter(conversations);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof Friend) {
                    open((Friend) item);
                }
            }
        });

        IntentFilter filter = new IntentFilter(MessageBroadcasts.ACTION_MSG_UI_UPDATE);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateReceiver, filter);
        }
    }

    @Override
    public void initData() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    private void load() {
        final String ownerId = getCurrentUserId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Friend> recent = FriendDao.getInstance().getNearlyFriendMsg(ownerId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        conversations.clear();
                        if (recent != null) {
                            conversations.addAll(recent);
                        }
                        adapter.notifyDataSetChanged();
                        refreshList.onRefreshComplete();
                    }
                });
            }
        }).start();
    }

    private void open(Friend friend) {
        Intent intent = new Intent(this, friend.getRoomFlag() == 0 ? ChatActivity.class : MucChatActivity.class);
        intent.putExtra("friend_user_id", friend.getUserId());
        startActivity(intent);
        FriendDao.getInstance().markUserMessageRead(getCurrentUserId(), friend.getUserId());
        MessageBroadcasts.sendMessageNumReset(this);
    }

    private class ConversationAdapter extends BaseListAdapter<Friend> {

        ConversationAdapter(List<Friend> list) {
            super(MessageServiceActivity.this, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_nearly_message, parent, false);
                convertView.findViewById(R.id.avatar_imgS).setVisibility(View.GONE);
            }
            Friend friend = getItem(position);
            ImageView avatar = convertView.findViewById(R.id.avatar_img);
            if (friend.getRoomFlag() == 0) {
                ImageLoader.getInstance().displayAvatar(friend.getUserId(), avatar, false);
            } else {
                avatar.setImageResource(R.drawable.groupdefault);
            }
            ((TextView) convertView.findViewById(R.id.nick_name_tv)).setText(friend.getShowName());
            String content = TextUtils.isEmpty(friend.getContent()) ? "" : friend.getContent();
            String time = friend.getTimeSend() > 0 ? TimeUtil.getTimeText(mContext, friend.getTimeSend()) : "";
            ((TextView) convertView.findViewById(R.id.content_tv)).setText(
                    TextUtils.isEmpty(time) ? content : content + "  " + time);
            TextView num = convertView.findViewById(R.id.num_tv);
            if (friend.getUnReadNum() > 0) {
                num.setVisibility(View.VISIBLE);
                num.setText(friend.getUnReadNum() > 99 ? "99+" : String.valueOf(friend.getUnReadNum()));
            } else {
                num.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
