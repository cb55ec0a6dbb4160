/*
 * Shows one user's circle as an endless list: configView wires the title, the list and a scroll
 * listener, and initData picks the user and loads the first page. loadPage sends a request with a
 * cursor; its callback appends to the list it shares with the adapter and moves the cursor on. The
 * loading and hasMore flags stop a second request from starting while one is in flight, and stop
 * any further request once a short page has arrived. A refresh clears the rows only when its
 * answer comes back. It ignores hasMore, but it still waits for any request already running.
 */
package com.britevio.eccalc.ichat.ui.circle;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.KnowledgeListAdapter;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.KnowledgeItemBean;
import com.britevio.eccalc.ichat.call.ApiCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.ListResponse;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * One person's circle: the posts of the user in the extra "userId" (titled with "nickName"), newest
 * first, a page at a time from momentListUrl, shown with the knowledge list's rows (comments,
 * praise, images). "circle_type" 1 is a user's own posts, the only kind the callers open.
 */
public class BusinessCircleActivity extends BaseActivity {

    /** Told when the list's data changed, so a row adapter can drop what it cached. */
    public interface ListUpdateListener {
        void onListUpdate();
    }

    /**
     * Sent as pageSize and also used as the test for more pages: a page that comes back full means
     * another may follow.
     */
    private static final int PAGE_SIZE = 10;

    private String userId;
    private int circleType;
    /**
     * The adapter reads this same list, so any change here must be followed by
     * notifyDataSetChanged.
     */
    private final List<KnowledgeItemBean> items = new ArrayList<>();
    private KnowledgeListAdapter adapter;
    private ListUpdateListener listUpdateListener;
    /**
     * Cursor: the msgId of the last post loaded, sent as messageId to get the next page; it stays
     * null until a page with posts arrives.
     */
    private String lastMessageId;
    /**
     * Starts true so the first scroll load can run, and turns false after a short or null page; a
     * refresh does not check it.
     */
    private boolean hasMore = true;
    /**
     * Guards against duplicate requests, since onScroll keeps firing while the last row stays in
     * view.
     */
    private boolean loading;

    @Override
    public int getLayoutId() {
        return R.layout.activity_business_circle;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        userId = getIntent().getStringExtra("userId");
        // Defaults to 1 when the extra is absent.
        circleType = getIntent().getIntExtra("circle_type", 1);
        String nickName = getIntent().getStringExtra("nickName");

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
        // With no nickname the generic circle title is shown.
        title.setText(TextUtils.isEmpty(nickName) ? InternationalizationHelper.getString("JX_LifeCircle") : nickName);

        ListView listView = findViewById(R.id.circle_list_view);
        adapter = new KnowledgeListAdapter(this, items);
        // The adapter itself is the listener, so it is told to drop its cache before each redraw.
        listUpdateListener = adapter;
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The next page loads when the last row comes into view.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadPage(false);
                }
            }
        });
    }

    @Override
    public void initData() {
        // With no "userId" extra, the current user's own posts are shown.
        if (TextUtils.isEmpty(userId)) {
            userId = getCurrentUserId();
        }
        // refresh is true, so no messageId is sent and the newest page comes back.
        loadPage(true);
    }

    private void loadPage(final boolean refresh) {
        // A refresh skips the hasMore test but not the loading test, so it never overlaps a
        // running request.
        if (loading || (!refresh && !hasMore)) {
            return;
        }
        loading = true;
        Map<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("userId", userId);
        params.put("type", String.valueOf(circleType));
        params.put("pageSize", String.valueOf(PAGE_SIZE));
        // The cursor is sent only for continuation pages, because a refresh must start from the
        // newest post.
        if (!refresh && lastMessageId != null) {
            params.put("messageId", lastMessageId);
        }
        ApiClient.newShopApi().url(mConfig.momentListUrl).params(params).build()
                .execute(new ApiCallback<KnowledgeItemBean>(KnowledgeItemBean.class) {
                    @Override
                    public void onSuccess(ListResponse<KnowledgeItemBean> result) {
                        // Cleared before the finishing check, so the flag is reset even when the
                        // screen is closing.
                        loading = false;
                        if (isFinishing()) {
                            return;
                        }
                        List<KnowledgeItemBean> data = result.getInstance();
                        // Old rows are cleared only after the new page arrives, so the list is not
                        // blank while waiting.
                        if (refresh) {
                            items.clear();
                        }
                        if (data != null && !data.isEmpty()) {
                            items.addAll(data);
                            // The cursor moves only when posts came back; an empty page keeps the
                            // old one.
                            lastMessageId = data.get(data.size() - 1).getMsgId();
                        }
                        // Example: 10 posts give true, 7 give false and null gives false; when the
                        // final page holds exactly 10, one more request returns empty and then
                        // stops loading.
                        hasMore = data != null && data.size() == PAGE_SIZE;
                        // The listener runs before notifyDataSetChanged so the rows are redrawn
                        // without stale cached data.
                        listUpdateListener.onListUpdate();
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        // Only the flag is reset; the cursor and hasMore stay as they were, so the
                        // next scroll to the end retries the same page.
                        loading = false;
                        ToastUtils.showNetError(BusinessCircleActivity.this);
                    }
                });
    }
}
