/*
 * Shows a paged list of lives with pull-to-refresh and load-more. Each full load first asks
 * MLVBLiveRoom for its open rooms and gives the adapter a map from room id to room info, then
 * fetches a page from ApiRepository. Load-more skips the room query and fetches only the next
 * page. pageIndex and isEnd are shared by the two listeners and the request callbacks, and a
 * failed later page rolls pageIndex back. Every page subscription goes into pageDisposables, which
 * onDestroy disposes.
 */
package com.britevio.eccalc.ichat.module.live.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.MyLiveBean;
import com.britevio.eccalc.ichat.bean.RoomInfoBean;
import com.britevio.eccalc.ichat.config.SdkConfig;
import com.britevio.eccalc.ichat.http.ApiRepository;
import com.britevio.eccalc.ichat.module.live.IMLVBLiveRoomListener;
import com.britevio.eccalc.ichat.module.live.MLVBLiveRoom;
import com.britevio.eccalc.ichat.module.live.adapter.LiveAdapter;
import com.britevio.eccalc.ichat.ui.base.BaseFragment;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllLiveFragment extends BaseFragment {

    @BindView(R.id.refresh_layout_all_live)
    SmartRefreshLayout refreshLayout;
    @BindView(R.id.ll_empty_my_live)
    LinearLayout llEmpty;
    @BindView(R.id.recycle_my_live)
    RecyclerView recyclerView;
    /**
     * pageIndex starts at 1, and any value above 1 means the result belongs to load-more rather
     * than to a refresh.
     */
    private int pageIndex = 1;
    private int pageSize = 10;
    private boolean isEnd = false;

    private LiveAdapter adapter;
    /**
     * Holds room id to room info from the last room query; the capacity argument is only a sizing
     * hint.
     */
    private Map<String, String> liveId = new HashMap<>(SdkConfig.threadCount);

    private final CompositeDisposable pageDisposables = new CompositeDisposable();

    @Override
    public void onDestroy() {
        // Disposing stops pending page requests from calling back into the views of a destroyed
        // fragment.
        pageDisposables.dispose();
        super.onDestroy();
    }

    @Override
    protected int inflateLayoutId() {
        return R.layout.fragment_all_live;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean isCreate) {
        // The adapter and listeners are set up, and the first load started, only on the first
        // creation.
        if (isCreate) {
            LinearLayoutManager manager = new LinearLayoutManager(mContext);
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(manager);
            adapter = new LiveAdapter(mContext);
            recyclerView.setAdapter(adapter);
            refreshLayout.setOnRefreshListener(layout -> {
                pageIndex = 1;
                showDialog();
                requestLiveData();
            });
            refreshLayout.setOnLoadMoreListener(layout -> {
                // After the last page, load-more just closes its indicator without sending a
                // request.
                if (isEnd) {
                    refreshLayout.finishLoadMore();
                } else {
                    pageIndex++;
                    showDialog();
                    requestData();
                }
            });
            requestLiveData();
        }
    }

    private void requestLiveData() {
        MLVBLiveRoom mlvbLiveRoom = MLVBLiveRoom.sharedInstance(mContext);
        liveId.clear();
        // Both callbacks go on to requestData, so the list still loads when the room query fails;
        // only success updates the adapter's room map.
        mlvbLiveRoom.getRoomList(0, 10, new IMLVBLiveRoomListener.GetRoomListCallback() {
            @Override
            public void onError(int errCode, String errMsg) {
                //查看直播
                requestData();
            }

            @Override
            public void onSuccess(ArrayList<RoomInfoBean> list) {
                if (list.size() > 0) {
                    for (RoomInfoBean bean : list) {
                        liveId.put(bean.getRoomID(), bean.getRoomInfo());
                    }
                }
                adapter.setLiveRoom(liveId);
                //查看直播
                requestData();
            }
        });
    }

    private void requestData() {
        ApiRepository.getInstance(mContext)
                .getLivePage(13, pageIndex, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<MyLiveBean>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        pageDisposables.add(disposable);
                    }

                    @Override
                    public void onNext(List<MyLiveBean> list) {
                        dismissLoadingDialog();
                        if (CheckUtils.isValid(list)) {
                            llEmpty.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            initView(list);
                        } else {
                            // An empty later page marks the end, for example page 3 after two full
                            // pages; an empty first page swaps the list for the empty view.
                            if (pageIndex > 1) {
                                isEnd = true;
                                refreshLayout.finishLoadMore();
                            } else {
                                refreshLayout.finishRefresh();
                                llEmpty.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoadingDialog();
                        if (pageIndex > 1) {
                            // Stepping back lets the next load-more retry the page that failed.
                            pageIndex--;
                            refreshLayout.finishLoadMore(false);
                        } else {
                            refreshLayout.finishRefresh(false);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void initView(List<MyLiveBean> list) {
        // The literal 10 matches pageSize: a page of 7 sets isEnd, while a full page of 10 allows
        // one more request, and an empty reply to that one sets isEnd too.
        isEnd = list.size() < 10;
        // Page 1 replaces the adapter's rows, and later pages append to them.
        if (pageIndex > 1) {
            adapter.addData(list);
            refreshLayout.finishLoadMore();
        } else {
            adapter.setData(list);
            refreshLayout.finishRefresh();
        }
    }
}
