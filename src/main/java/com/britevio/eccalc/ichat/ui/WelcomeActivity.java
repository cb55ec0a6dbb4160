/*
 * Decides where the app goes at launch. An intent that carries both an action and a MIME type is
 * forwarded as it is to InstantMessageActivity. Otherwise a stored first-run flag picks the path:
 * a returning user gets a short Handler delay, while a first run shows a ProtocolDialog and, once
 * the user agrees, a three-page image guide with an enter button on its last page. Both paths set
 * the first-run flag and end in navigateAfterLaunch(), which reads the restored login state, opens
 * MainActivity, LoginHistoryActivity or LoginActivity, and finishes this screen.
 */
package com.britevio.eccalc.ichat.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.AppConfigPrefs;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.session.LoginSession;
import com.britevio.eccalc.ichat.state.ChatSelection;
import com.britevio.eccalc.ichat.ui.account.LoginActivity;
import com.britevio.eccalc.ichat.ui.account.LoginHistoryActivity;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.message.InstantMessageActivity;
import com.britevio.eccalc.ichat.util.DisplayUtil;
import com.britevio.eccalc.ichat.util.LocaleHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WelcomeActivity extends BaseActivity {

    private ViewPager viewPager;
    /**
     * Each language set must hold at most three entries, because initView copies the chosen set
     * into the three-slot images array and System.arraycopy throws when the source is longer.
     */
    private int[] zhImages = {R.drawable.welcome_01, R.drawable.welcome_02, R.drawable.welcome_03};
    private int[] enImages = {R.drawable.welcome_01_en, R.drawable.welcome_02_en, R.drawable.welcome_03_en};
    private int[] twImages = {R.drawable.welcome_01_fan, R.drawable.welcome_02_fan, R.drawable.welcome_03_fan};
    private TextView nextBtn;
    private LinearLayout pointContainer;
    private TextView[] pointViews;
    /**
     * Filled by initView; its length sets both the page count and the number of indicator dots.
     */
    private int images[] = new int[3];

    @Override
    public int getLayoutId() {
        return R.layout.activity_welcome;
    }
    @Override
    public void configView(Bundle savedInstanceState) {
        ChatSelection.getInstance().setSelectedIndex(2);
        MyApplication.getApp().crashRestartFlag = false;
        mImmersionBar.statusBarColor(R.color.transparent)
                .navigationBarColor(R.color.transparent)
                .init();
        // A launch that only brought an existing task to the front finishes at once, so no second
        // welcome flow runs over the running app.
        if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            this.finish();
            return;
        }
        // A copy started from the launcher icon (MAIN action with LAUNCHER category) that is not
        // the task root also finishes, so the existing task is shown instead.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }

        // Above API 23 the main thread's StrictMode policy permits everything, so main-thread disk
        // or network access is not flagged.
        if (Build.VERSION.SDK_INT > 23) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        nextBtn = (TextView) findViewById(R.id.tv_guide_next);
        pointContainer = (LinearLayout) findviewById(R.id.ly_point);

        // Runs only after nextBtn and pointContainer are bound, because both the guide and
        // postDelayedNavigateTask use nextBtn.
        handleLaunch();
    }
    @Override
    public void initData() {
    }

    /**
     * 点击引导页面进入相应页面
     */
    private void initpage() {
        postDelayedNavigateTask();
    }

    private void initView() {
        List<View> pages = new ArrayList<>();
        //设置语言显示
        if (LocaleHelper.readLanguage(MyApplication.getAppContext(), Locale.getDefault().getLanguage()).equals("zh")) {
            System.arraycopy(zhImages, 0, images, 0, zhImages.length);
        } else if (LocaleHelper.readLanguage(MyApplication.getAppContext(), Locale.getDefault().getLanguage()).equals("tw")) {
            System.arraycopy(twImages, 0, images, 0, twImages.length);
        } else if (LocaleHelper.readLanguage(MyApplication.getAppContext(), Locale.getDefault().getLanguage()).equals("en")) {
            System.arraycopy(enImages, 0, images, 0, enImages.length);
        } else {
            System.arraycopy(enImages, 0, images, 0, enImages.length);
        }
        //初始化View
        for (int i = 0; i < images.length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setTag(i);
            imageView.setImageResource(images[i]);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            pages.add(imageView);
        }
        // The dots are created before the adapter is set, so dot 0 is already drawn as selected
        // for the first page.
        initIndicators();

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        nextBtn.setOnClickListener(this::onNextClicked);
        nextBtn.setText(InternationalizationHelper.getString("M_CLICKENTER"));
        viewPager.setAdapter(new PageAdapter(pages));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // The loop bound is zhImages.length, so pointViews and every image set must keep
                // that same length.
                int len = zhImages.length;
                // 更新指示点样式
                for (int i = 0; i < len; i++) {
                    // The selected dot becomes a 20x6 dp bar and the others 6x6 dp dots, each with
                    // 3 dp on both sides. For example, moving to position 1 widens dot 1 and
                    // shrinks dots 0 and 2.
                    if (position == i) {
                        LinearLayout.LayoutParams selectparam = new LinearLayout.LayoutParams(dpToPx(20), dpToPx(6));
                        selectparam.setMargins(dpToPx(3), 0, dpToPx(3), 0);
                        pointViews[i].setLayoutParams(selectparam);
                        pointViews[position].setBackgroundResource(R.drawable.splash_select_shape);
                    } else {
                        LinearLayout.LayoutParams unSelectparam = new LinearLayout.LayoutParams(dpToPx(6), dpToPx(6));
                        unSelectparam.setMargins(dpToPx(3), 0, dpToPx(3), 0);
                        pointViews[i].setLayoutParams(unSelectparam);
                        pointViews[i].setBackgroundResource(R.drawable.splash_unselect_shape);
                    }
                }
                // The enter button shows only on the last page (index 2 for three images), so the
                // user must swipe through the guide before navigating.
                if (position == images.length - 1) {
                    nextBtn.setVisibility(View.VISIBLE);

                } else {
                    nextBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void onNextClicked(View view) {
        // Setting the first-run flag to 1 makes the next launch skip the protocol dialog and the
        // guide.
        AppConfigPrefs.getInstance(WelcomeActivity.this).setIsFirst(1);
        initpage();
    }

    private void initIndicators() {
        pointViews = new TextView[images.length];
        for (int i = 0; i < images.length; i++) {//根据页面去创建点点
            TextView textView = new TextView(this);
            if (i == 0) {//默认选中第一张图片
                LinearLayout.LayoutParams SelectParam = new LinearLayout.LayoutParams(dpToPx(20), dpToPx(6));
                SelectParam.setMargins(dpToPx(3), 0, dpToPx(3), 0);
                textView.setLayoutParams(SelectParam);
                textView.setBackgroundResource(R.drawable.splash_select_shape);
            } else {
                LinearLayout.LayoutParams UnSelectParam = new LinearLayout.LayoutParams(dpToPx(6), dpToPx(6));
                UnSelectParam.setMargins(dpToPx(3), 0, dpToPx(3), 0);
                textView.setLayoutParams(UnSelectParam);
                textView.setBackgroundResource(R.drawable.splash_unselect_shape);
            }
            pointViews[i] = textView;
            pointContainer.addView(pointViews[i]);
        }
    }

    private int dpToPx(int px) {
        return DisplayUtil.dpToPx(mContext, px);
    }

    // launch process
    private boolean canStartNext = false;
    /**
     * Receives the delayed message that handleLaunch sends for a returning user; any message sets
     * the first-run flag and starts navigation.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AppConfigPrefs.getInstance(WelcomeActivity.this).setIsFirst(1);
            initpage();
        }
    };

    private void handleLaunch() {
        // Set before any branch so that postDelayedNavigateTask, which checks it, can proceed from
        // either the button or this handler.
        canStartNext = true;
        final String action = this.getIntent().getAction();
        final String type = this.getIntent().getType();

        // When both the type and the action are present, the same intent object, extras included,
        // is retargeted to InstantMessageActivity, and this screen finishes without the welcome
        // flow.
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(action)) {
            this.getIntent().setClass(this, InstantMessageActivity.class);
            this.startActivity(this.getIntent());
            this.finish();
        } else {
            // A flag of 1 starts navigation after a 30 ms message delay. Any other value sets the
            // push preference to true and shows the protocol dialog.
            if (AppConfigPrefs.getInstance(WelcomeActivity.this).getIsFirst() == 1) {
                mHandler.sendEmptyMessageDelayed(0, 30);
            } else {
                AppConfigPrefs.getInstance(WelcomeActivity.this).setIsPush(true);
                ProtocolDialog dialog = new ProtocolDialog(this) {
                    // Agreeing builds the guide pages; quitting finishes this screen without
                    // opening any other.
                    @Override
                    public void onAgree() {
                        super.onAgree();
                        dismiss();
                        WelcomeActivity.this.initView();
                    }

                    @Override
                    public void onQuit() {
                        super.onQuit();
                        dismiss();
                        WelcomeActivity.this.finish();
                    }
                };
                dialog.show();
            }
        }
    }

    private void postDelayedNavigateTask() {
        // Nothing happens until handleLaunch has set canStartNext. Navigation is posted on
        // nextBtn's message queue with a 30 ms delay instead of running at once.
        if (!canStartNext) return;
        nextBtn.postDelayed(this::do2Next, 30);
    }
    private void do2Next() {
        navigateAfterLaunch();
    }
    /**
     * Serves the prebuilt page views in order. The views themselves are the item keys, which is
     * why isViewFromObject compares by identity.
     */
    class PageAdapter extends PagerAdapter {
        List<View> pages;

        public PageAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull View container, int position) {
            ((ViewPager) container).addView(pages.get(position));
            // Returns the same view it adds as the key. destroyItem removes that view, so each
            // page object is reused rather than recreated.
            return pages.get(position);
        }

        @Override
        public void destroyItem(@NonNull View container, int position, @NonNull Object object) {
            ((ViewPager) container).removeView(pages.get(position));
        }

        @Override
        public void startUpdate(@NonNull View container) {
        }

        @Override
        public void finishUpdate(@NonNull View container) {
        }

        @Override
        public void restoreState(@Nullable Parcelable state, @Nullable ClassLoader loader) {
        }
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    private void navigateAfterLaunch() {
        // The delayed post can fire after this screen was destroyed; in that case nothing is
        // started.
        if (this.isDestroyed()) return;
        int loginState = LoginSession.restoreLoginState(this);
        Intent intent = new Intent();
        // Login states 5, 2 and 3 open MainActivity, 1 opens LoginHistoryActivity, and any other
        // value opens LoginActivity.
        switch (loginState) {
            case 5: {
                intent.setClass(this, MainActivity.class);
                break;
            }
            case 1: {
                intent.setClass(this, LoginHistoryActivity.class);
                break;
            }
            case 2:
            case 3: {
                intent.setClass(this, MainActivity.class);
                break;
            }
            default: {
                intent.setClass(this, LoginActivity.class);
            }
        }
        this.startActivity(intent);
        // Finishing right after starting the target keeps this screen off the back stack.
        this.finish();
    }


}
