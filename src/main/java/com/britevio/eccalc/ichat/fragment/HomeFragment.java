/*
 * Drives the home screen: on first creation it finds its views, sizes the expert grid to the
 * screen, starts the image banner and then loads data in two chained steps. First the live-room
 * list is fetched into liveRoomInfos. Only after that call returns, whether it succeeds or fails,
 * is the home payload requested on an IO thread and bound on the main thread. Binding fills the
 * live card, the device counters and up to four expert cards, and sets the live badge by matching
 * the author's room against the fetched list. Pull-to-refresh reruns the same chain, and taps open
 * web pages, live rooms or a local product page.
 */
package com.britevio.eccalc.ichat.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.Observer;

import butterknife.BindView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.HomeBean;
import com.britevio.eccalc.ichat.bean.LiveData;
import com.britevio.eccalc.ichat.bean.MyLiveBean;
import com.britevio.eccalc.ichat.bean.RoomInfoBean;
import com.britevio.eccalc.ichat.config.SdkConfig;
import com.britevio.eccalc.ichat.events.IntHolder;
import com.britevio.eccalc.ichat.events.StringListHolder;
import com.britevio.eccalc.ichat.http.ApiRepository;
import com.britevio.eccalc.ichat.module.live.IMLVBLiveRoomListener;
import com.britevio.eccalc.ichat.module.live.LookLiveActivity;
import com.britevio.eccalc.ichat.module.live.MLVBLiveRoom;
import com.britevio.eccalc.ichat.module.live.OpenLiveBaseActivity;
import com.britevio.eccalc.ichat.price.OpenWebActivity;
import com.britevio.eccalc.ichat.ui.home.MasterColumnActivity;
import com.britevio.eccalc.ichat.ui.base.BaseFragment;
import com.britevio.eccalc.ichat.ui.circle.BusinessCircleActivity;
import com.britevio.eccalc.ichat.ui.tool.WebViewActivity;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.DisplayUtil;
import com.britevio.eccalc.ichat.util.DuplicateActionFilter;
import com.britevio.eccalc.ichat.util.FileUtil;
import com.britevio.eccalc.ichat.util.ImageLoader;
import com.britevio.eccalc.ichat.util.ImageUtils;
import com.britevio.eccalc.ichat.util.NumberUtils;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.banner.BannerViewPager;
import com.britevio.eccalc.ichat.view.banner.RoundedCornersTransformation;
import com.britevio.eccalc.ichat.view.ShadowDrawable;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements View.OnClickListener so most tappable blocks share one dispatcher; the online-machine
 * card uses its own method reference instead.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    private TextView onlineMachine;
    private TextView healthDegrees;
    private TextView faultMachine;
    private TextView liveTime;
    private ImageView livePerson;
    private TextView liveName;
    private TextView liveTitle;
    private ImageView masterFirstImage;
    private TextView masterFirstName;
    private TextView masterFirstJob;
    private TextView masterFirstSchool;
    private ImageView masterSecondImage;
    private TextView masterSecondName;
    private TextView masterSecondJob;
    private TextView masterSecondSchool;
    private ImageView masterThirdImage;
    private TextView masterThirdName;
    private TextView masterThirdJob;
    private TextView masterThirdSchool;
    private TextView masterFourthName;
    private TextView masterFourthJob;
    private TextView masterFourthSchool;
    private ImageView masterFourthImage;
    private SmartRefreshLayout refreshLayout;
    private BannerViewPager banner;

    /**
     * Latest expert list from the home payload, replaced whole on each bind; the expert click
     * handlers read it at tap time, so they use the most recent list.
     */
    private List<HomeBean.Expert> experts;
    /**
     * Live details copied out of the payload in bindHome and passed as the "data" extra when the
     * live block is tapped; before the first successful load it is a freshly constructed bean.
     */
    private MyLiveBean liveBean = new MyLiveBean();
    /**
     * Live badge view, annotated for ButterKnife injection, unlike the other views, which
     * initViews looks up by hand.
     */
    @BindView(R.id.iv_live_on)
    ImageView ivLiveOn;
    /**
     * Expert URLs gathered during the first bind that has experts and then posted over EventBus;
     * the SdkConfig.threadCount argument only sets an initial capacity.
     */
    private List<String> shareUrls = new ArrayList<>(SdkConfig.threadCount);
    /**
     * Becomes true after the first bind with a non-null expert list, so shareUrls is filled and
     * the two EventBus events go out once per fragment instance, not on every refresh.
     */
    private boolean expertsShown = false;
    /**
     * Maps room ID to room info from the latest room-list query; it is cleared before every query
     * so a room that has closed cannot keep the badge visible.
     */
    private Map<String, String> liveRoomInfos = new HashMap<>(SdkConfig.threadCount);


    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean isFirst) {
        // isFirst guards one-time setup, so listeners, layout sizing and the banner are configured
        // once and later calls do nothing.
        if (isFirst) {
            // Tags Bugly crash reports with the current session key.
            CrashReport.setUserId(MyApplication.getApp().getSessionKey());
            initViews();
        }
    }

    /**
     * Runs once; after wiring views, sizing the grid and building the banner, it ends by starting
     * the first data load.
     */
    private void initViews() {
        onlineMachine = (TextView) findViewById(R.id.tv_online_machine);
        healthDegrees = (TextView) findViewById(R.id.tv_health_degrees);
        faultMachine = (TextView) findViewById(R.id.tv_fault_machine);
        liveTime = (TextView) findViewById(R.id.tv_live_time);
        liveTitle = (TextView) findViewById(R.id.tv_live_title);
        liveName = (TextView) findViewById(R.id.tv_live_name);
        livePerson = (ImageView) findViewById(R.id.iv_live_person);
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refresh_layout_home);
        masterFirstName = (TextView) findViewById(R.id.tv_master_first_name);
        masterFirstJob = (TextView) findViewById(R.id.tv_master_first_job);
        masterFirstSchool = (TextView) findViewById(R.id.tv_master_first_school);
        masterSecondName = (TextView) findViewById(R.id.tv_master_second_name);
        masterSecondJob = (TextView) findViewById(R.id.tv_master_second_job);
        masterSecondSchool = (TextView) findViewById(R.id.tv_master_second_school);
        masterThirdName = (TextView) findViewById(R.id.tv_master_third_name);
        masterThirdJob = (TextView) findViewById(R.id.tv_master_third_job);
        masterThirdSchool = (TextView) findViewById(R.id.tv_master_third_school);
        masterFourthName = (TextView) findViewById(R.id.tv_master_fourth_name);
        masterFourthJob = (TextView) findViewById(R.id.tv_master_fourth_job);
        masterFourthSchool = (TextView) findViewById(R.id.tv_master_fourth_school);

        // A pull restarts the whole chain at the room query, not just the home payload, so the
        // live badge is checked against fresh rooms.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                loadLiveRooms();
            }
        });

        TextView tvHomeTitle = (TextView) findViewById(R.id.tv_home_title);
        LinearLayout.LayoutParams layoutParams= (LinearLayout.LayoutParams)tvHomeTitle.getLayoutParams();
        // Pushes the title down by the status bar height so it is not drawn under the status bar.
        layoutParams.topMargin = DisplayUtil.getStatusBarHeight();
        tvHomeTitle.setLayoutParams(layoutParams);
        // Loaded from the app's assets; only the three counter views use this font.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/DIN Alternate Bold.ttf");
        onlineMachine.setTypeface(typeface);
        healthDegrees.setTypeface(typeface);
        faultMachine.setTypeface(typeface);

        // These blocks all go through onClick below, where DuplicateActionFilter screens repeat
        // taps.
        findViewById(R.id.ll_air_status).setOnClickListener(this);
        findViewById(R.id.ll_load).setOnClickListener(this);
        findViewById(R.id.ll_resistance).setOnClickListener(this);
        findViewById(R.id.ll_tool_more).setOnClickListener(this);
        findViewById(R.id.ll_master_more).setOnClickListener(this);
        findViewById(R.id.ll_product_more).setOnClickListener(this);
        findViewById(R.id.ll_look_live).setOnClickListener(this);
        //屋顶风机
        findViewById(R.id.ll_home_rooftop).setOnClickListener(this);
        findViewById(R.id.ll_home_draught_fan).setOnClickListener(this);
        // This card skips onClick and so is not screened by DuplicateActionFilter; it opens the
        // device page directly.
        findViewById(R.id.ll_home_online_machine).setOnClickListener(this::openOnlineMachine);

        LinearLayout llHomeOnlineMachine = (LinearLayout) findViewById(R.id.ll_home_online_machine);
        LinearLayout llHomeHealthDegrees = (LinearLayout) findViewById(R.id.ll_home_health_degrees);
        LinearLayout llHomeInstrumentation = (LinearLayout) findViewById(R.id.ll_home_instrumentation);
        // The three summary cards get identical shadow settings, with dp values converted to
        // pixels for the current density.
        ShadowDrawable.applyShadow(llHomeOnlineMachine, Color.parseColor("#FFFFFF"),
                DisplayUtil.dpToPx(getActivity(), 8), Color.parseColor("#4DE1E1E1"),
                DisplayUtil.dpToPx(getActivity(), 6), 0, 14);
        ShadowDrawable.applyShadow(llHomeHealthDegrees, Color.parseColor("#FFFFFF"),
                DisplayUtil.dpToPx(getActivity(), 8), Color.parseColor("#4DE1E1E1"),
                DisplayUtil.dpToPx(getActivity(), 6), 0, 14);
        ShadowDrawable.applyShadow(llHomeInstrumentation, Color.parseColor("#FFFFFF"),
                DisplayUtil.dpToPx(getActivity(), 8), Color.parseColor("#4DE1E1E1"),
                DisplayUtil.dpToPx(getActivity(), 6), 0, 14);

        masterFirstImage = (ImageView) findViewById(R.id.iv_master_first);
        masterSecondImage = (ImageView) findViewById(R.id.iv_master_second);
        masterThirdImage = (ImageView) findViewById(R.id.iv_master_third);
        masterFourthImage = (ImageView) findViewById(R.id.iv_master_fourth);

        View viewMasterFirst = findViewById(R.id.view_master_first);
        View viewMasterSecond = findViewById(R.id.view_master_second);

        int screenWidth = DisplayUtil.getScreenWidth(getActivity());
        int masterItemWidth = DisplayUtil.dpToPx(getActivity(), 370);
        // When the screen is wider than 370dp, the spare width goes to the two spacer views; for
        // example, a 1440px screen at density 3 gives 370dp = 1110px, so each spacer becomes
        // 330px. Otherwise the spacers shrink to 10dp and the images are resized to fit.
        if (screenWidth > masterItemWidth) {
            LinearLayout.LayoutParams firstParams = (LinearLayout.LayoutParams) viewMasterFirst.getLayoutParams();
            // applyDimension with COMPLEX_UNIT_PX returns the value unchanged, so the width is
            // just the pixel difference.
            firstParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, screenWidth - masterItemWidth, getResources().getDisplayMetrics());
            viewMasterFirst.setLayoutParams(firstParams);

            LinearLayout.LayoutParams secondParams = (LinearLayout.LayoutParams) viewMasterSecond.getLayoutParams();
            secondParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, screenWidth - masterItemWidth, getResources().getDisplayMetrics());
            viewMasterSecond.setLayoutParams(secondParams);
        } else {
            setDividerWidth(viewMasterFirst);
            setDividerWidth(viewMasterSecond);
            // Two images per row share the width left after 70dp of fixed spacing; on a 1080px
            // screen at density 3 that is (1080 - 210) / 2 = 435px each.
            int masterImageWidth = (screenWidth - DisplayUtil.dpToPx(getActivity(), 70)) / 2;
            setImageWidth(masterImageWidth, masterFirstImage);
            setImageWidth(masterImageWidth, masterSecondImage);
            setImageWidth(masterImageWidth, masterThirdImage);
            setImageWidth(masterImageWidth, masterFourthImage);
        }

        experts = new ArrayList<>(16);

        banner=(BannerViewPager) findViewById(R.id.home_banner);
        initBanner();

        loadLiveRooms();
    }

    /**
     * 打开在线设备
     */
    private void openOnlineMachine(View view) {
        // Opens the web container in "my_equipment" mode with a relative page name; the View
        // parameter exists only to fit the click-listener method reference.
        Intent intent = new Intent(getActivity(), OpenWebActivity.class);
        intent.putExtra("openType", "my_equipment");
        intent.putExtra("ec_url", "index.html");
        startActivity(intent);
    }

    /** 打开专家圈子*/
    private void openBusinessCircle(String userId, String name){
        // The expert's URL field is passed as the circle's userId and the caption as its nickname,
        // with circle_type fixed at 1 for every expert.
        Intent intent = new Intent(getActivity(), BusinessCircleActivity.class);
        intent.putExtra("circle_type", 1);
        intent.putExtra("userId", userId);
        intent.putExtra("nickName", name);
        startActivity(intent);
    }

    /**
     * 查询房间
     */
    private void loadLiveRooms() {
        // Asks for up to 10 rooms starting at index 0; the map is cleared first so the badge check
        // only sees rooms from this query.
        MLVBLiveRoom liveRoom = MLVBLiveRoom.sharedInstance(mContext);
        liveRoomInfos.clear();
        liveRoom.getRoomList(0, 10, new IMLVBLiveRoomListener.GetRoomListCallback() {

            @Override
            public void onSuccess(ArrayList<RoomInfoBean> liveInfos) {
                if (liveInfos.size() > 0) {
                    for (RoomInfoBean liveInfo : liveInfos) {
                        liveRoomInfos.put(liveInfo.getRoomID(), liveInfo.getRoomInfo());
                    }
                }
                // Home data loads after the room list either way, so liveRoomInfos is filled
                // before bindHome checks the badge; on error the map stays empty and the badge
                // ends up hidden.
                loadHomeData();
            }

            @Override
            public void onError(int errCode, String errInfo) {
                loadHomeData();
            }
        });
    }

    /**
     * 加载首页初始化数据
     */
    private void loadHomeData() {

        // Subscribes on an IO thread and observes on the main thread, so bindHome can update views
        // directly.
        ApiRepository.getInstance(mContext)
                .getHomeData(0, MyApplication.getApp().getUserId())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {

                    }

                    @Override
                    public void onNext(Object normalResponse) {
                        // The raw Observer delivers each item as Object, which is cast to HomeBean
                        // here.
                        bindHome((HomeBean) normalResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Ends the pull-to-refresh spinner marked as failed so it does not keep
                        // spinning.
                        if (CheckUtils.isNotNull(refreshLayout)) {
                            refreshLayout.finishRefresh(false);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }

                    public void bindHome(HomeBean normalResponse) {
                        LiveData liveData = normalResponse.getLive();
                        // Date and time are joined with two spaces.
                        liveTime.setText(liveData.getPrettydate() + "  " + liveData.getPrettytime());
                        liveTitle.setText(liveData.getTitle());
                        // The author avatar URL goes through ImageUtils.buildUrl, with a
                        // placeholder, rounded corners and resource disk caching.
                        ImageLoader.getInstance().loadImage(HomeFragment.this, livePerson, ImageUtils.buildUrl(liveData.getAuthorhead()),
                                new com.bumptech.glide.request.RequestOptions().dontAnimate().placeholder(R.drawable.default_live_person).transform(new RoundedCornersTransformation(6)).diskCacheStrategy(DiskCacheStrategy.RESOURCE));
                        liveName.setText(liveData.getAuthorname());
                        liveBean.setAuthorid(liveData.getAuthorid());
                        liveBean.setMarquee(liveData.getMarquee());
                        liveBean.setPushurl(liveData.getPushurl());
                        liveBean.setPushstream(liveData.getPushstream());
                        liveBean.setCoverurl(liveData.getCoverurl());
                        // The start time is normalised to carry seconds because the badge check
                        // compares it as a string with the room info: a value longer than 18
                        // characters that ends in ":00" is kept, anything else gets ":00"
                        // appended, so a 16-character "yyyy-MM-dd HH:mm" value becomes 19
                        // characters.
                        if(liveData.getFireDatetime().length()>18&&liveData.getFireDatetime().endsWith(":00")){
                            liveBean.setFireDatetime(liveData.getFireDatetime());
                        }else{
                            liveBean.setFireDatetime(liveData.getFireDatetime()+":00");

                        }
                        liveBean.setPlayurl(liveData.getPlayurl());
                        //如果主播的直播间存在且时间一致，那么显示正在直播的角标
                        if (liveRoomInfos.containsKey(NumberUtils.intToString(liveBean.getAuthorid()))) {
                            // The badge shows only when the author ID, as a string, names a
                            // fetched room and that room's info equals the normalised start time;
                            // every other case hides it, which also clears a badge left by an
                            // earlier load.
                            if(CheckUtils.isEqual(liveRoomInfos.get(NumberUtils.intToString(liveBean.getAuthorid())), liveBean.getFireDatetime())) {
                                ivLiveOn.setVisibility(View.VISIBLE);
                            } else {
                                ivLiveOn.setVisibility(View.GONE);
                            }
                        } else {
                            ivLiveOn.setVisibility(View.GONE);
                        }

                        //设备信息
                        HomeBean.Iot iot = normalResponse.getIot();
                        // Counters change only when the payload carries device info; otherwise the
                        // previous text stays.
                        if (CheckUtils.isNotNull(iot)) {
                            onlineMachine.setText(iot.getCaption());
                            healthDegrees.setText(iot.getScaption());
                            faultMachine.setText(iot.getSkey());
                        }
                        //空调行家信息
                        if (CheckUtils.isNotNull((Object) normalResponse.getExperts())) {
                            // Only the first four experts are bound, one per card: indices past 3
                            // match no case, and cards beyond the list size keep their earlier
                            // content.
                            experts = normalResponse.getExperts();
                            for (int i = 0; i < experts.size(); i++) {
                                switch (i) {
                                    case 0:
                                        bindExpert(experts.get(0), masterFirstImage, masterFirstName, masterFirstJob, masterFirstSchool);
                                        // The listener reads experts at tap time, so after a
                                        // refresh it opens whichever expert now fills this slot.
                                        masterFirstImage.setOnClickListener(view -> openFirstExpert(view));
                                        if (!expertsShown) {
                                            // URLs are gathered only on the first bind, so
                                            // refreshes do not add duplicates to shareUrls.
                                            shareUrls.add(experts.get(0).getUrl());
                                        }
                                        break;

                                    case 1:
                                        bindExpert(experts.get(1), masterSecondImage, masterSecondName, masterSecondJob, masterSecondSchool);
                                        masterSecondImage.setOnClickListener(view -> openSecondExpert(view));
                                        if (!expertsShown) {
                                            shareUrls.add(experts.get(1).getUrl());
                                        }
                                        break;
                                    case 2:
                                        bindExpert(experts.get(2), masterThirdImage, masterThirdName, masterThirdJob, masterThirdSchool);
                                        masterThirdImage.setOnClickListener(view -> openThirdExpert(view));
                                        if (!expertsShown) {
                                            shareUrls.add(experts.get(2).getUrl());
                                        }
                                        break;
                                    case 3:
                                        bindExpert(experts.get(3), masterFourthImage, masterFourthName, masterFourthJob, masterFourthSchool);
                                        masterFourthImage.setOnClickListener(view -> openFourthExpert(view));
                                        if (!expertsShown) {
                                            shareUrls.add(experts.get(3).getUrl());
                                        }
                                        break;
                                }
                            }
                            // Both events are posted once, together with the flag flip; the role
                            // ID comes from the payload's user object.
                            if (!expertsShown) {
                                EventBus.getDefault().post(new StringListHolder(shareUrls));
                                EventBus.getDefault().post(new IntHolder(normalResponse.getUser().getRoleid()));
                                expertsShown = true;
                            }
                        }
                        // The success path ends the refresh here, which is reached only if every
                        // step above completed.
                        if (CheckUtils.isNotNull(refreshLayout)) {
                            refreshLayout.finishRefresh();
                        }
                    }

                    // Each handler indexes experts directly; a handler is attached only to a slot
                    // that had an expert when it was bound.
                    private void openFirstExpert(View view) {
                        openBusinessCircle(experts.get(0).getUrl(), experts.get(0).getCaption());
                    }

                    private void openSecondExpert(View view) {
                        openBusinessCircle(experts.get(1).getUrl(), experts.get(1).getCaption());
                    }

                    private void openThirdExpert(View view) {
                        openBusinessCircle(experts.get(2).getUrl(), experts.get(2).getCaption());
                    }

                    private void openFourthExpert(View view) {
                        openBusinessCircle(experts.get(3).getUrl(), experts.get(3).getCaption());
                    }
                });
    }

    /**
     * Expert images are addressed relative to AppConfig.baseUrl, unlike the live author image,
     * which goes through ImageUtils.buildUrl.
     */
    private void bindExpert(HomeBean.Expert expert, ImageView image, TextView name, TextView job, TextView school ) {
        ImageLoader.getInstance().loadImage(this, image, AppConfig.baseUrl + "/" + expert.getImg(),
                new com.bumptech.glide.request.RequestOptions().dontAnimate().placeholder(R.drawable.default_live_person).transform(new RoundedCornersTransformation(6)).diskCacheStrategy(DiskCacheStrategy.RESOURCE));
        name.setText(expert.getCaption());
        // Prefixes the job line with a middle dot (U+00B7).
        job.setText("\u00b7" + expert.getScaption());
        school.setText(expert.getSkey());
    }

    private void setDividerWidth(View view) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        // A fixed 10dp gap converted to pixels for the screen density, used when the screen is too
        // narrow for the spare-width layout.
        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        view.setLayoutParams(params);
    }

    private void setImageWidth(int width, ImageView view) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        // width is already in pixels, and COMPLEX_UNIT_PX leaves it unchanged.
        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, width, getResources().getDisplayMetrics());
        view.setLayoutParams(params);
    }

    /**
     * 初始化Banner控件，配置属性
     */
    private void initBanner(){
        // Four bundled drawables; the chain detaches the banner before reconfiguring it, then
        // reattaches it before auto-play starts.
        int[] imageIds=new int[]{R.drawable.banner_1, R.drawable.banner_2, R.drawable.banner_3, R.drawable.banner_4};
        banner.detachView();
        banner.setImages(imageIds, true)
                .setPageSpacing(10, 0)
                .createIndicators(5)
                .layoutIndicators()
                .attachView()
                .startAutoPlay(5);
    }
    @Override
    protected int inflateLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Taps on this view ID that DuplicateActionFilter rejects are dropped before any
        // navigation.
        if (!DuplicateActionFilter.allowAction(v.getId())) {
            return;
        }
        switch (v.getId()) {
            case R.id.ll_air_status:
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                // The three calculator entries and the tools entry open WebViewActivity on server
                // pages; each URL carries the device token as a query parameter and differs only
                // in navid or path.
                intent.putExtra("url", AppConfig.baseUrl + "/nav/shelves?navid=13&token="+ MyApplication.getApp().getDeviceToken());
                startActivity(intent);
                break;
            //采暖计算
            case R.id.ll_load:
                intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", AppConfig.baseUrl + "/nav/shelves?navid=5&token="+ MyApplication.getApp().getDeviceToken());
                startActivity(intent);
                break;
            //阻力计算
            case R.id.ll_resistance:
                intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", AppConfig.baseUrl + "/nav/shelves?navid=1101&token="+ MyApplication.getApp().getDeviceToken());
                startActivity(intent);
                break;
            //工具
            case R.id.ll_tool_more:
                intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", AppConfig.baseUrl + "/nav/index?token="+ MyApplication.getApp().getDeviceToken());
                startActivity(intent);
                break;
            case R.id.ll_master_more:
                startActivity(new Intent(getActivity(), MasterColumnActivity.class));
                break;
            //直播
            case R.id.ll_look_live:
                // The author ID is compared as a string with the current user's ID: the author
                // gets the broadcaster screen and anyone else the viewer screen, and both receive
                // the same liveBean.
                if (CheckUtils.isEqual(NumberUtils.intToString(liveBean.getAuthorid()), MyApplication.getApp().getUserId())) {  //自己进入自己的直播间
                    intent = new Intent(mContext, OpenLiveBaseActivity.class);
                    intent.putExtra("data", liveBean);
                    startActivity(intent);
                } else {
                    intent = new Intent(mContext, LookLiveActivity.class);
                    intent.putExtra("data", liveBean);
                    startActivity(intent);
                }
                break;
            case R.id.ll_home_rooftop:
            case R.id.ll_home_draught_fan:
            case R.id.ll_product_more:
                //文件存在
                String indexPath = FileUtil.getUserStorageDir(mContext, "index.html");
                if (FileUtil.fileExists(new File(indexPath))) {
                    intent = new Intent(getActivity(), OpenWebActivity.class);
                    intent.putExtra("openType", "my_nuantong");
                    intent.putExtra("ec_url", "file://" + indexPath);
                    startActivity(intent);
                } else {
                    ToastUtils.showToastResId(mContext, R.string.ntds_error);
                }
                break;
        }
    }

}
