/*
 * Lists praise records from MyZanDao in a pull-to-refresh list whose rows are built in code.
 * configView sets up the title bar, the adapter over the shared zans list and the row click.
 * initData then fills that list from the DAO, keeping one record or all of them depending on
 * OpenALL, refreshes the adapter and posts a zero count on EventBus. Each row shows the giver's
 * avatar, name and the time of the praise.
 */
package com.britevio.eccalc.ichat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.BaseListAdapter;
import com.britevio.eccalc.ichat.adapter.CountHolder;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.MyZan;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.db.dao.MyZanDao;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.circle.BasicInfoActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The praise others gave the owner's posts (MyZanDao), newest first: who and when; a row opens
 * that person's profile. With "OpenALL" false (from the "new" banner) only the newest one is
 * listed, else all of them. Having seen them clears the badge count.
 */
public class NewZanActivity extends BaseActivity {

    /**
     * Owned by the activity and handed to the adapter, so refilling it and calling
     * notifyDataSetChanged is what updates the list.
     */
    private final List<MyZan> zans = new ArrayList<>();
    private ZanAdapter adapter;
    private boolean openAll;

    @Override
    public int getLayoutId() {
        return R.layout.layout_pullrefresh_list;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        // Defaults to true, so an intent without the extra shows every record.
        openAll = getIntent().getBooleanExtra("OpenALL", true);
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
        title.setText(InternationalizationHelper.getString("JX_NewCommentAndPraise"));

        PullToRefreshListView refreshList = findViewById(R.id.pull_refresh_list);
        ListView listView = refreshList.getRefreshableView();
        adapter = new ZanAdapter(this, zans);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reading the row through the AdapterView and checking its type means a position
                // that maps to no MyZan opens nothing.
                Object item = parent.getItemAtPosition(position);
                if (item instanceof MyZan) {
                    Intent intent = new Intent(NewZanActivity.this, BasicInfoActivity.class);
                    intent.putExtra("userId", ((MyZan) item).getFromUserId());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void initData() {
        List<MyZan> all = MyZanDao.getInstance().queryZan();
        zans.clear();
        // A null or empty query leaves the list empty; with openAll false only the first record
        // returned is kept, so three records give a one-row list.
        if (all != null && !all.isEmpty()) {
            if (openAll) {
                zans.addAll(all);
            } else {
                zans.add(all.get(0));
            }
        }
        adapter.notifyDataSetChanged();
        // Sent after every load, even one that found nothing.
        EventBus.getDefault().post(new CountHolder(0));
    }

    private static class ZanAdapter extends BaseListAdapter<MyZan> {

        ZanAdapter(NewZanActivity activity, List<MyZan> list) {
            super(activity, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row;
            ImageView avatar;
            TextView text;
            // A row is built only when there is none to recycle; a recycled row is taken to have
            // this layout, with the avatar at child 0 and the text at child 1.
            if (convertView == null) {
                // At density 3 the 40 dp avatar becomes 120 px and the 12 dp side padding 36 px.
                float d = mContext.getResources().getDisplayMetrics().density;
                row = new LinearLayout(mContext);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding((int) (12 * d), (int) (8 * d), (int) (12 * d), (int) (8 * d));
                avatar = new ImageView(mContext);
                row.addView(avatar, new LinearLayout.LayoutParams((int) (40 * d), (int) (40 * d)));
                text = new TextView(mContext);
                text.setPadding((int) (10 * d), 0, 0, 0);
                // Width 0 with weight 1 makes the text fill all the space to the right of the
                // avatar.
                row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            } else {
                row = (LinearLayout) convertView;
                avatar = (ImageView) row.getChildAt(0);
                text = (TextView) row.getChildAt(1);
            }
            MyZan zan = getItem(position);
            ImageLoader.getInstance().displayAvatar(zan.getFromUserId(), avatar, false);
            // The friend is looked up on every bind; a giver who is not a friend is shown by user
            // id.
            Friend friend = FriendDao.getInstance().getFriend(MyApplication.getApp().getUserId(), zan.getFromUserId());
            String name = friend != null ? friend.getShowName() : zan.getFromUserId();
            // Two lines: the name followed by a heart, then the time text TimeUtil gives for the
            // praise.
            text.setText(name + "  ♥\n" + TimeUtil.getTimeText(mContext, zan.getTime()));
            return row;
        }
    }
}
