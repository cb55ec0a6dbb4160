/*
 * Shows one live broadcast record and submits the admin's decision on it. initData reads a
 * MyLiveBean from the intent extra "liveData", fills the labels and images, and keeps the record's
 * id for later. Either action button calls request, which builds an ExamineLiveBean with state 1
 * and a pushhome flag. It sends the bean through ApiRepository on an IO thread and handles the
 * reply on the main thread. On a zero retcode it posts an EmptyHolderC event, so a subscribed list
 * screen can reload, and then closes.
 */
package com.britevio.eccalc.ichat.module.live.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.ExamineLiveBean;
import com.britevio.eccalc.ichat.bean.MyLiveBean;
import com.britevio.eccalc.ichat.events.EmptyHolderC;
import com.britevio.eccalc.ichat.http.ApiRepository;
import com.britevio.eccalc.ichat.module.live.MLVBLiveRoom;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.DuplicateActionFilter;
import com.britevio.eccalc.ichat.util.ImageLoader;
import com.britevio.eccalc.ichat.util.ImageUtils;
import com.britevio.eccalc.ichat.util.NumberUtils;
import com.britevio.eccalc.ichat.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * 直播审核详情
 */
public class AdminExamineLiveActivity extends BaseActivity {
    @BindView(R.id.tv_common_title)
    TextView tvTitle;
    @BindView(R.id.tv_admin_examine_author_name)
    TextView tvAuthorName;
    @BindView(R.id.tv_admin_examine_author_id)
    TextView tvAuthorId;
    @BindView(R.id.tv_admin_examine_live_date)
    TextView tvLiveDate;
    @BindView(R.id.tv_admin_examine_live_time)
    TextView tvLiveTime;
    @BindView(R.id.tv_admin_examine_live_title)
    TextView tvLiveTitle;
    @BindView(R.id.tv_admin_examine_live_introduction)
    TextView tvLiveIntroduction;
    @BindView(R.id.tv_admin_examine_live_horse)
    TextView tvHorse;
    @BindView(R.id.iv_admin_examine_author_head)
    ImageView ivHead;
    @BindView(R.id.iv_admin_examine_author_cover)
    ImageView ivCover;
    private String urlCover;
    /**
     * Copied from the bean in initData and sent back by request; it stays at the int default 0 if
     * the extra was absent or rejected by CheckUtils.isValid.
     */
    private int id;
    private String title;
    private MLVBLiveRoom mLiveRoom;

    @Override
    public void configView(Bundle savedInstanceState) {
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).fitsSystemWindows(true).init();
        tvTitle.setText(R.string.title_examine_live_details);
    }

    @Override
    public void initData() {
        // The extra must be a MyLiveBean under the key "liveData"; any other serializable type
        // throws ClassCastException at this cast.
        MyLiveBean myLiveBean = (MyLiveBean) getIntent().getSerializableExtra("liveData");
        if (CheckUtils.isValid(myLiveBean)) {
            tvAuthorName.setText(myLiveBean.getAuthorname());
            tvAuthorId.setText(NumberUtils.intToString(myLiveBean.getId()));
            tvLiveDate.setText(myLiveBean.getFiredate());
            tvLiveTime.setText(myLiveBean.getFiretime());
            tvLiveTitle.setText(myLiveBean.getTitle());
            tvLiveIntroduction.setText(myLiveBean.getSummary());
            tvHorse.setText(myLiveBean.getMarquee());
            // Both image paths go through ImageUtils.buildUrl before loading.
            ImageLoader.getInstance().load(this, ivHead, ImageUtils.buildUrl(myLiveBean.getAuthorhead()));
            ImageLoader.getInstance().load(this, ivCover, ImageUtils.buildUrl(myLiveBean.getCoverurl()));
            id = myLiveBean.getId();
            title = myLiveBean.getTitle();
            urlCover = ImageUtils.buildUrl(myLiveBean.getCoverurl());
            // The shared MLVBLiveRoom instance takes the author's name and built head-image URL as
            // its own profile.
            mLiveRoom = MLVBLiveRoom.sharedInstance(this);
            mLiveRoom.setSelfProfile(myLiveBean.getAuthorname(),ImageUtils.buildUrl(myLiveBean.getAuthorhead()));
        }
    }

    @OnClick({R.id.iv_common_back, R.id.tv_admin_examine_live_adopt, R.id.tv_admin_examine_live_top})
    public void onClick(View view) {
        // If DuplicateActionFilter rejects a repeat for this view id, the method returns before
        // finishing or sending anything.
        if (!DuplicateActionFilter.allowAction(view.getId())) {
            return;
        }
        switch (view.getId()) {
            case R.id.iv_common_back:
                finish();
                break;
            case R.id.tv_admin_examine_live_adopt:
                // The adopt button sends pushhome 0.
                request(0);
                break;
            case R.id.tv_admin_examine_live_top:
                // The top button sends the same request with pushhome 1.
                request(1);
                break;
            default:
                break;
        }
    }

    /**
     * 审核提交
     */
    private void request(int pushhome) {
        ExamineLiveBean myLiveBean = new ExamineLiveBean();
        myLiveBean.setId(id);
        myLiveBean.setPushhome(pushhome);
        // State is fixed at 1, so only pushhome differs between the two buttons.
        myLiveBean.setState(1);
        // Sends operation code 14 with the bean serialized to JSON by fastjson; the call runs on
        // the IO scheduler and callbacks run on the main thread, where toasts and finish are
        // allowed.
        ApiRepository.getInstance(this).sendLiveMsg(14, JSONObject.toJSONString(myLiveBean))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<MyLiveBean>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable bd) {

                    }

                    @Override
                    public void onNext(MyLiveBean myLiveBean) {
                        // Success needs both a valid reply and retcode 0; any other retcode shows
                        // the same failure toast as a network error.
                        if (CheckUtils.isValid(myLiveBean) && myLiveBean.getRetcode() == 0) {
                            ToastUtils.showToast(mContext, "审核通过");
                            // Posted before finish so that AdminExamineLiveListActivity,
                            // subscribed to EmptyHolderC, refreshes its list.
                            EventBus.getDefault().post(new EmptyHolderC());
                            finish();
                        } else {
                            ToastUtils.showToast(AdminExamineLiveActivity.this, "请求失败，请检查网络");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error the screen only shows a toast and stays open, so the admin can
                        // tap again.
                        ToastUtils.showToast(AdminExamineLiveActivity.this, "请求失败，请检查网络");
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_admin_examine_live;
    }
}
