/*
 * Shows the current user's lives in a pull-to-refresh list, switching between the list with an
 * apply button and an empty placeholder. On first creation it wires the RecyclerView, adapter and
 * refresh listener, then loads. Later loads come from pull-to-refresh or an EmptyHolderA event
 * posted on EventBus. Each successful non-empty load replaces dataList and hands it to the
 * adapter. The adapter reports back through MyLiveListener whether a live already exists and which
 * row was deleted, and that flag decides whether the apply button opens ApplyLiveActivity or only
 * shows a toast.
 */
package com.britevio.eccalc.ichat.module.live.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observer;

import butterknife.BindView;
import butterknife.OnClick;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.MyLiveBean;
import com.britevio.eccalc.ichat.config.SdkConfig;
import com.britevio.eccalc.ichat.events.EmptyHolderA;
import com.britevio.eccalc.ichat.http.ApiRepository;
import com.britevio.eccalc.ichat.module.live.activity.ApplyLiveActivity;
import com.britevio.eccalc.ichat.module.live.adapter.LiveAdapter;
import com.britevio.eccalc.ichat.ui.base.BaseFragment;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.DuplicateActionFilter;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyLiveFragment extends BaseFragment implements LiveAdapter.MyLiveListener {
    @BindView(R.id.ll_empty_my_live)
    LinearLayout llEmpty;
    @BindView(R.id.recycle_my_live)
    RecyclerView recyclerView;
    @BindView(R.id.ll_my_live_apply_live)
    LinearLayout llApplyLive;
    @BindView(R.id.refresh_layout_my_live)
    SmartRefreshLayout refreshLayout;
    private LiveAdapter adapter;
    /**
     * initView refills this one list instance and passes it to the adapter, and deleteLive removes
     * rows from it.
     */
    private List<MyLiveBean> dataList = new ArrayList<>(SdkConfig.threadCount);
    /**
     * Changed only through setHasLive, which the adapter calls. It starts false, so until the
     * adapter reports, the apply button opens the apply screen.
     */
    private boolean isHasLive = false;
    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean create) {
        // Setup and EventBus registration run only when create is true. Registering the same
        // subscriber twice makes EventBus throw, and onDestroy unregisters exactly once.
        if (create){
            EventBus.getDefault().register(this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new LiveAdapter(mContext);
            adapter.setMyLiveListener(this);
            recyclerView.setAdapter(adapter);
            // Pull-to-refresh reruns the same request, and both callbacks call finishRefresh to
            // stop the indicator.
            refreshLayout.setOnRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh(RefreshLayout refreshLayout) {
                    requestData();
                }
            });
            // Initial load, made after the adapter is attached so initView has an adapter to fill.
            requestData();
        }
    }
    private void requestData(){
        // The dialog is dismissed in onNext and in onError. onComplete leaves it alone.
        showDialog();
       // The request runs on an IO thread with the fixed argument 12 and the current user id.
       // Results come back on the main thread, so the callbacks below may change views.
       ApiRepository.getInstance(mContext).getLiveList(12,MyApplication.getApp().getUserId()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
               .subscribe(new Observer<List<MyLiveBean>>() {
           @Override
           public void onSubscribe(io.reactivex.disposables.Disposable d) {}

           @Override
           public void onNext(List<MyLiveBean> list) {
               dismissLoadingDialog();
               refreshLayout.finishRefresh();
               // On an empty result only the placeholder is shown. dataList and the adapter keep
               // their previous rows, just hidden.
               if (CheckUtils.isNotEmpty(list)){
                   llEmpty.setVisibility(View.GONE);
                   llApplyLive.setVisibility(View.VISIBLE);
                   recyclerView.setVisibility(View.VISIBLE);
                   initView(list);
               }else{
                   llEmpty.setVisibility(View.VISIBLE);
                   llApplyLive.setVisibility(View.GONE);
                   recyclerView.setVisibility(View.GONE);
               }
           }

           @Override
           public void onError(Throwable e) {
               dismissLoadingDialog();
               refreshLayout.finishRefresh();
               refreshLayout.finishLoadMore();
           }

           @Override
           public void onComplete() {}
       });
    }
    @Override
    public void onResume() {
        super.onResume();

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreateView.
        EventBus.getDefault().unregister(this);
    }
    /**
     * Runs on an EventBus background thread whenever an EmptyHolderA event is posted, and reloads
     * the list. requestData delivers its result back on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void applyLiveEvent(EmptyHolderA event){
        requestData();
    }
    /**
     * Replaces the old rows rather than appending, so repeated refreshes do not duplicate entries.
     */
    private void initView(List<MyLiveBean> liveBeanList) {
        dataList.clear();
        dataList.addAll(liveBeanList);
        adapter.setData(dataList);
    }

    @Override
    protected int inflateLayoutId() {
        return R.layout.fragment_my_live;
    }
    /**
     * Bound to both the apply row and the empty placeholder's apply text.
     */
    @OnClick({R.id.ll_my_live_apply_live, R.id.tv_my_live_empty_apply})
    @Override
    public void onClick(View view) {
        // When DuplicateActionFilter refuses this view id, the click is ignored before any screen
        // opens.
        if (!DuplicateActionFilter.allowAction(view.getId()))return;
        switch (view.getId()){
            case  R.id.ll_my_live_apply_live:
                // When the adapter has reported an existing live, only a toast is shown and
                // ApplyLiveActivity is not started.
                if (isHasLive){
                    ToastUtils.showToast(mContext,"您已有待开直播");
                }else{
                    Intent intent = new Intent(mContext, ApplyLiveActivity.class);
                    intent.putExtra("type",0);
                    startActivity(intent);
                }
                break;
            // The placeholder's button skips the isHasLive check and always opens the apply screen
            // with type 0.
            case R.id.tv_my_live_empty_apply:
                Intent intent = new Intent(mContext, ApplyLiveActivity.class);
                intent.putExtra("type", 0);
                startActivity(intent);
                break;
        }
    }

    /**
     * Called by the adapter. The value only affects the apply row's click.
     */
    @Override
    public void setHasLive(boolean isHas) {
        isHasLive = isHas;
    }

    /**
     * Called by the adapter with the position of a removed row. This removes the same position
     * from dataList and shows the placeholder once no rows remain. For example, with one row,
     * deleteLive(0) empties the list and hides the list and the apply button. The size check only
     * guards an empty list; a position outside the range still makes remove throw
     * IndexOutOfBoundsException.
     */
    @Override
    public void deleteLive(int position) {
        if (dataList.size()>0){
            dataList.remove(position);
            if (CheckUtils.isNotEmpty(dataList)) {
                llEmpty.setVisibility(View.GONE);
                llApplyLive.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
            }else{
                llEmpty.setVisibility(View.VISIBLE);
                llApplyLive.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
            }
        }
    }
}
