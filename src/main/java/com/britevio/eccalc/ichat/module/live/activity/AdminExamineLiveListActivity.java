/*
 * Fetches a list of live broadcast records from the server and shows it in a vertical
 * RecyclerView, or shows an empty layout instead. requestData makes the call with code 15, shows a
 * loading dialog, and updates the views on the main thread. A reload starts from initData, from
 * pull-to-refresh, or from an EmptyHolderC event that the review screen posts after a successful
 * decision. The activity registers with EventBus in configView and unregisters in onDestroy, so
 * events reach it only while it exists.
 */
package com.britevio.eccalc.ichat.module.live.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.MyLiveBean;
import com.britevio.eccalc.ichat.events.EmptyHolderC;
import com.britevio.eccalc.ichat.http.ApiRepository;
import com.britevio.eccalc.ichat.module.live.adapter.AdminExamineAdapter;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.DuplicateActionFilter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 直播审核界面
 */
public class AdminExamineLiveListActivity extends BaseActivity {
    @BindView(R.id.tv_common_title)
    TextView tvTitle;
    @BindView(R.id.refresh_layout_admin_examine)
    SmartRefreshLayout refreshLayout;
    @BindView(R.id.ll_empty_admin_examine)
    LinearLayout llEmpty;
    @BindView(R.id.recycle_admin_examine)
    RecyclerView recyclerView;
    private AdminExamineAdapter adapter;

    @Override
    public void configView(Bundle savedInstanceState) {
        // Registering here is matched by the unregister in onDestroy; without that, the bus would
        // keep a reference to the destroyed activity.
        EventBus.getDefault().register(this);
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).fitsSystemWindows(true).init();
        tvTitle.setText(R.string.title_admin_examine);
        // Pull-to-refresh reruns the same request; both onNext and onError call finishRefresh to
        // stop the spinner.
        refreshLayout.setOnRefreshListener((OnRefreshListener) refresh -> requestData());
        adapter = new AdminExamineAdapter(this);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(OrientationHelper.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void initData() {
        requestData();
    }

    @OnClick(R.id.iv_common_back)
    public void onClick(View view) {
        // If DuplicateActionFilter rejects a repeat for this id, the click is ignored.
        if (!DuplicateActionFilter.allowAction(view.getId())) {
            return;
        }
        if (view.getId() == R.id.iv_common_back) {
            finish();
        }
    }

    /**
     * 从服务器获取数据
     */
    private void requestData() {
        // The dialog is dismissed in onNext and in onError, the two callbacks that handle this
        // request's result.
        showLoadingDialog();
        ApiRepository.getInstance(mContext).getMyLives(15)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<List<MyLiveBean>>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable bd) {

                    }

                    @Override
                    public void onNext(List<MyLiveBean> data) {
                        dismissLoadingDialog();
                        refreshLayout.finishRefresh();
                        // When CheckUtils.isValid rejects the list, the empty layout replaces the
                        // RecyclerView, and the adapter keeps whatever data it had before.
                        if (CheckUtils.isValid(data)) {
                            llEmpty.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            initView(data);
                        } else {
                            llEmpty.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoadingDialog();
                        refreshLayout.finishRefresh();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void initView(List<MyLiveBean> data) {
        // Delegates the fetched list to AdminExamineAdapter.setData.
        adapter.setData(data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, because requestData shows a dialog and the reply changes
     * views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void examineLiveEvent(EmptyHolderC bean) {
        requestData();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_admin_examine_list;
    }
}
