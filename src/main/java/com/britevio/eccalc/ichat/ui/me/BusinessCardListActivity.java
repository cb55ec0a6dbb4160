/*
 * Shows the signed-in user's saved business cards in a pull-to-refresh list and opens a card's
 * detail screen when it is tapped. Each resume and each pull-down reloads page 0, while pull-up
 * asks for the next page. Results build up in cards, which is then rebuilt into sortedCards, the
 * list the adapter reads. On each rebuild every card is wrapped in a SortItem, given sort keys
 * from its time and sorted ascending by the whole-spell key before the list is redrawn. pageIndex
 * is shared between loadCards calls and advances only on success.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.BusinessCardAdapter;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.circle.BusinessCard;
import com.britevio.eccalc.ichat.call.ApiCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.ListResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.sortlist.SortItem;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.PullToRefreshSlideListView;
import com.britevio.eccalc.ichat.xmpp.XmppConnectionManager;
import com.roamer.slidelistview.SlideListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class BusinessCardListActivity extends BaseActivity {
    private PullToRefreshSlideListView pullRefreshList;
    private BusinessCardAdapter adapter;
    /**
     * Backing list of the adapter: cleared and refilled in place after each successful load, so
     * the adapter keeps the same reference.
     */
    private List<SortItem<BusinessCard>> sortedCards;
    /**
     * Every card fetched since the last refresh, in server order; sortedCards is rebuilt from this
     * list.
     */
    private List<BusinessCard> cards = new ArrayList<BusinessCard>();
    /**
     * Next page to request on pull-up; a successful refresh leaves it at 1, and each further
     * successful load adds 1.
     */
    private int pageIndex = 0;

    @Override
    public int getLayoutId() {
        return R.layout.activity_mycardlist;
    }

    @Override
    public void configView(Bundle saveInstanceState) {
        // Both lists are created before initViews so that the adapter is bound to this sortedCards
        // instance.
        cards = new ArrayList<>();
        sortedCards = new ArrayList<SortItem<BusinessCard>>();
        initViews();

    }

    @Override
    public void initData() {

    }

    private void initViews() {
        ImageView mLeftBack = (ImageView) findViewById(R.id.iv_title_left);
        ThemeUtil.applyTheme(mLeftBack);
        mLeftBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView mTitle = (TextView) findViewById(R.id.tv_title_center);
        mTitle.setTextColor(ThemeUtil.getThemeColor());
        mTitle.setText(InternationalizationHelper.getString("BUSINESSCARDCLIP"));

        pullRefreshList = (PullToRefreshSlideListView) this.findViewById(R.id.pull_refresh_list);
        adapter = new BusinessCardAdapter(BusinessCardListActivity.this, sortedCards);
        pullRefreshList.setAdapter(adapter);
        View emptyView = LayoutInflater.from(this).inflate(R.layout.no_more_data_layout, null);
        TextView noDataMessageView = (TextView) emptyView.findViewById(R.id.noDataMessageView);
        noDataMessageView.setText(InternationalizationHelper.getString("JX_no_add_card"));
        // The list shows this view, with the no-cards message, while the adapter has no rows.
        pullRefreshList.setEmptyView(emptyView);
        pullRefreshList.getRefreshableView().setAdapter(adapter);
        pullRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<SlideListView>() {

            // Pull-down discards the loaded cards and fetches page 0.
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<SlideListView> refreshView) {
                // 刷新
                loadCards(true);
            }

            // Pull-up appends the page at pageIndex to the cards already held.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<SlideListView> refreshView) {
                // 加载更多
                loadCards(false);
            }
        });

        pullRefreshList.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A card opens only when connectionState is 2; states 0 and 1 show the connecting
                // message, and any other value ignores the tap.
                if (XmppConnectionManager.connectionState == 0 || XmppConnectionManager.connectionState == 1) {

                    Toast.makeText(BusinessCardListActivity.this, InternationalizationHelper.getString("JX_xmpp_is_connecting"), Toast.LENGTH_SHORT).show();
                } else if (XmppConnectionManager.connectionState == 2) {

                    // The row id is used as the index into sortedCards, the same list the adapter
                    // shows.
                    final SortItem<BusinessCard> card = sortedCards.get((int) id);
                    if (card == null) {
                        return;
                    }
                    BusinessCard data = card.getData();
                    if (data == null) {
                        return;
                    }
                    /**进入名片详情***/
                    Intent it = new Intent(BusinessCardListActivity.this, BusinessCardDetailActivity.class);
                    // The detail screen gets the card id, the card owner's user id and an isdetail
                    // flag set to true.
                    it.putExtra("cardid", data.getCardId());
                    it.putExtra("isdetail", true);
                    it.putExtra("carduserid", data.getCardUserId());
                    startActivity(it);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from page 0 on every resume, so returning from the detail screen shows current
        // server data and resets paging.
        loadCards(true);

    }

    private void loadCards(final boolean refresh) {
        // Cancelling the dialog only hides it; the request keeps running and its callback still
        // updates the list.
        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("userId", MyApplication.getApp().getUserId());
        // A refresh always asks for page 0; otherwise the stored pageIndex is sent, e.g. 1 after
        // one refresh, then 2 after the next successful pull-up.
        params.put("pageIndex", String.valueOf(refresh ? 0 : pageIndex));
        params.put("pageSize", "100");

        ApiClient.get().url(mConfig.cardListUrl).params(params).build().enqueue(new ApiCallback<BusinessCard>(BusinessCard.class) {
            @Override
            public void onSuccess(ListResponse<BusinessCard> response) {
                DialogUtils.dismissProgress();
                // Resetting before the increment leaves pageIndex at 1 after a refresh, which
                // points pull-up at the second page.
                if (refresh) {
                    pageIndex = 0;
                }
                pageIndex++;
                if (refresh) {
                    // Old cards are dropped only once a refresh succeeds, so a failed refresh
                    // keeps the current list.
                    cards.clear();
                }
                List<BusinessCard> vCards = response.getInstance();
                if (vCards != null && vCards.size() > 0) {
                    cards.addAll(vCards);
                } else {
                    // A null or empty page adds nothing and shows the no-more-data toast, although
                    // pageIndex has still advanced.
                    ToastUtils.showToast(BusinessCardListActivity.this, InternationalizationHelper.getString("JX_no_more_data"));
                }

                // The sorted list is rebuilt from all held cards each time rather than merging in
                // the new page, so old and new cards are ordered together.
                sortedCards.clear();
                if (cards != null && cards.size() > 0) {
                    for (int i = 0; i < cards.size(); i++) {
                        SortItem<BusinessCard> item = new SortItem<>();
                        item.setData(cards.get(i));
                        setSortKeys(item);
                        sortedCards.add(item);
                    }
                    Collections.sort(sortedCards, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareCards((SortItem<BusinessCard>) o1, (SortItem<BusinessCard>) o2);
                        }

                        public int compareCards(SortItem<BusinessCard> lhs, SortItem<BusinessCard> rhs) {
                            // Ascending String comparison of the whole-spell keys, which
                            // setSortKeys fills with the raw time text or "#".
                            return lhs.getWholeSpell().compareTo(rhs.getWholeSpell());
                        }
                    });

                }
                // Tells the list its data changed so it redraws from the rebuilt sortedCards.
                adapter.notifyDataSetInvalidated();
                pullRefreshList.onRefreshComplete();// 表示刷新完毕
            }

            @Override
            public void onError(okhttp3.Call call, Exception e) {
                // On failure the lists and pageIndex stay as they were; only the dialog and the
                // refresh indicator are cleared before the error toast.
                DialogUtils.dismissProgress();
                pullRefreshList.onRefreshComplete();// 表示刷新完毕
                ToastUtils.showUnknownError(mContext);
            }
        });
    }

    /**
     * Fills a SortItem's keys from the card's time. The whole spell gets the raw time string,
     * while the first letter and simple spell get the formatted date. A card with no time gets "#"
     * for all three, and a null card or an empty formatted result leaves the item unchanged.
     */
    private final void setSortKeys(SortItem<BusinessCard> item) {
        BusinessCard card = item.getData();
        if (card == null) {
            return;
        }
        String time = card.getTime();
        if (!TextUtils.isEmpty(time)) {
            String spell = formatTime(time);
            if (spell == null || spell.length() == 0) {
                return;
            }
            item.setWholeSpell(time);
            item.setFirstLetter(spell);
            item.setSimpleSpell(spell);
        } else {
            item.setWholeSpell("#");
            item.setFirstLetter("#");
            item.setSimpleSpell("#");
        }
    }

    private String formatTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return "";
        }
        // The time is read as seconds and scaled to milliseconds, e.g. "1600000000" becomes
        // 1600000000000; text that is not a whole number makes Long.valueOf throw
        // NumberFormatException.
        long ltime = Long.valueOf(time) * 1000;
        return TimeUtil.formatDateTime(ltime);
    }

}
