/*
 * Hosts the live service screen, which has two tabs (all lives and my lives). Each tab is a
 * fragment in a ViewPager, and an underline cursor slides between the two tab titles. configView
 * sets the status bar, the title and the cursor geometry, starts the live room login, and listens
 * for page changes so it can move the cursor and recolour the tabs. initData builds the two
 * fragments, reusing any the FragmentManager restored, and installs the pager adapter. Tab clicks
 * and pager swipes both meet in currentPosition, which onPageSelected keeps in step with the
 * pager.
 */
package com.britevio.eccalc.ichat.module.live.activity;

import android.os.Bundle;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.OnClick;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.helper.AvatarHelper;
import com.britevio.eccalc.ichat.module.live.GenerateTestUserSig;
import com.britevio.eccalc.ichat.module.live.IMLVBLiveRoomListener;
import com.britevio.eccalc.ichat.module.live.MLVBLiveRoom;
import com.britevio.eccalc.ichat.module.live.fragment.AllLiveFragment;
import com.britevio.eccalc.ichat.module.live.fragment.MyLiveFragment;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.DuplicateActionFilter;
import com.britevio.eccalc.ichat.util.DisplayUtil;
import com.britevio.eccalc.ichat.util.LogUtils;
import com.britevio.eccalc.ichat.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName LiveServiceActivity
 */

public class LiveServiceActivity extends BaseActivity {

    /**
     * 直播服务的 SDKAppID，取自配置 ichat.live.sdkAppId（GenerateTestUserSig）
     */
    private static final int LIVE_SDK_APP_ID = (int) GenerateTestUserSig.getSdkAppId();

    @BindView(R.id.tv_common_title)
    TextView tvTitle;
    @BindView(R.id.tv_live_service_all)
    TextView tvAll;
    @BindView(R.id.tv_live_service_my)
    TextView tvMy;
    @BindView(R.id.view_pager_live_service)
    ViewPager viewPager;
    @BindView(R.id.view_cursor)
    View viewCursor;

    /**
     * Pages in tab order: index 0 is all lives and index 1 is my lives; initData fills it and the
     * adapter copies it.
     */
    private List<Fragment> fragmentList;
    private AllLiveFragment allLiveFragment;
    private MyLiveFragment myLiveFragment;
    /**
     * Index of the selected page. Only onPageSelected writes it, and onClick reads it to skip
     * selecting the page already shown.
     */
    private int currentPosition = 0;
    /**
     * 当前偏移量
     */
    private int offset;

    @Override
    public int getLayoutId() {
        return R.layout.activity_live_service;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        mImmersionBar
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true)
                .fitsSystemWindows(true)
                .init();
        tvTitle.setText("暖通直播服务系统");
        // The login outcome only logs or shows a toast, so nothing below waits on it and the pager
        // is built either way.
        loginMLVB();
        //设置指针的左边距
        LinearLayout.LayoutParams pll = new LinearLayout.LayoutParams(viewCursor.getLayoutParams());
        //在半屏宽度内让指针居中的左边距
        offset = ((DisplayUtil.getScreenWidth(this) / 2 - DisplayUtil.dpToPx(this, 30.0F)) / 2);
        pll.leftMargin = offset;
        //指针偏移量，用之后的按钮x坐标之差即可
        offset = offset * 2 + DisplayUtil.dpToPx(this, 30.0F);
        viewCursor.setLayoutParams(pll);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                // For page 1 the cursor moves from 0 to offset, and for page 0 it moves from
                // offset back to 0. Both values are relative to the leftMargin set above, so this
                // formula covers exactly two pages.
                float fromX = offset * (currentPosition == 0 ? 1 : 0);
                float toX = offset * currentPosition;
                TranslateAnimation animation = new TranslateAnimation(fromX, toX, 0, 0);
                // TranslateAnimation moves only the drawing, not the layout. fillAfter keeps the
                // cursor at toX; without it, the cursor would snap back under the first tab.
                animation.setFillAfter(true);
                animation.setDuration(500);
                viewCursor.startAnimation(animation);
                // The selected tab turns dark and the other light; a position beyond 1 changes no
                // colour.
                switch (currentPosition) {
                    case 0:
                        tvAll.setTextColor(ContextCompat.getColor(LiveServiceActivity.this,R.color.c_333333));
                        tvMy.setTextColor(ContextCompat.getColor(LiveServiceActivity.this,R.color.c_999999));
                        break;
                    case 1:
                        tvAll.setTextColor(ContextCompat.getColor(LiveServiceActivity.this,R.color.c_999999));
                        tvMy.setTextColor(ContextCompat.getColor(LiveServiceActivity.this,R.color.c_333333));
                        break;
                }
            }

            // Scroll progress is ignored, so the cursor moves only once a page is selected.
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void initData() {
        fragmentList = new ArrayList<>(16);
        // After the activity is recreated, the FragmentManager restores the pager's fragments.
        // Looking them up keeps these fields pointing at the instances actually shown, not at
        // fresh ones the adapter would never display.
        allLiveFragment = (AllLiveFragment) instantiateFragment(viewPager, 0, new AllLiveFragment());
        myLiveFragment = (MyLiveFragment) instantiateFragment(viewPager, 1, new MyLiveFragment());
        fragmentList.add(allLiveFragment);
        fragmentList.add(myLiveFragment);
        // getItem is only asked for pages that have no restored fragment, so the list order must
        // match the positions used in the lookups above.
        viewPager.setAdapter(new LiveServicePagerAdapter(getSupportFragmentManager(), fragmentList));
    }

    @OnClick({R.id.iv_common_back,R.id.tv_live_service_all,R.id.tv_live_service_my})
    public void onClick(View view) {
        // A click is handled only when DuplicateActionFilter.allowAction accepts this view id.
        if (DuplicateActionFilter.allowAction(view.getId())) {
            switch (view.getId()) {
                case R.id.iv_common_back:
                    finish();
                    break;
                case R.id.tv_live_service_all:
                    // setCurrentItem triggers onPageSelected, which updates currentPosition, the
                    // cursor and the colours.
                    if (currentPosition != 0) {
                        viewPager.setCurrentItem(0);
                    }
                    break;
                case R.id.tv_live_service_my:
                    if (currentPosition != 1) {
                        viewPager.setCurrentItem(1);
                    }
                    break;
            }
        }
    }

    /**
     * 按 ViewPager 为每页生成的 TAG 查找已存在的 Fragment，找不到时返回传入的 fragment。
     */
    private Fragment instantiateFragment(ViewPager viewPager, int position, Fragment fragment) {
        // Same tag format FragmentPagerAdapter gives each page fragment, built from the pager id
        // and the position, so it matches only while the pager keeps the same id.
        String name = "android:switcher:" + viewPager.getId() + ":" + position;
        Fragment fragmentTmp =  getSupportFragmentManager().findFragmentByTag(name);
        if (fragmentTmp == null) {
            return fragment;
        }
        return fragmentTmp;
    }

    /**
     * Keeps its own copy of the list, so later changes to fragmentList do not reach the pager, and
     * the page count is fixed at construction.
     */
    public class LiveServicePagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> mFragmentList = new ArrayList<>(16);

        public LiveServicePagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
            super(fm);
            mFragmentList.clear();
            mFragmentList.addAll(fragmentList);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }
    }

    /**
     * Logs the current user into the shared live room. The user id is signed with
     * GenerateTestUserSig, the avatar URL comes from AvatarHelper and the nickname comes from the
     * login user. On success it only writes a log line; on failure it shows a connect-failed
     * toast.
     */
    private void loginMLVB() {
        final MLVBLiveRoom room = MLVBLiveRoom.sharedInstance(this);
        final String userId =  MyApplication.getApp().getUserId();
        final String userIdSig = GenerateTestUserSig.genTestUserSig(userId);
        String imgUrl= AvatarHelper.buildAvatarUrl( MyApplication.getApp().getUserId(),true);
        room.login(LIVE_SDK_APP_ID,userId, userIdSig,  MyApplication.getApp().getLoginUser().getNickName(), imgUrl, new IMLVBLiveRoomListener.LoginCallback() {
            @Override
            public void onSuccess() {
                    LogUtils.log("dev-----------------live---login-onSuccess");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // The live pages log in again on their next request; the user is told this one failed.
                ToastUtils.showToast(LiveServiceActivity.this, InternationalizationHelper.getString("JX_ConnectFailed"));
            }
        });
    }

}
