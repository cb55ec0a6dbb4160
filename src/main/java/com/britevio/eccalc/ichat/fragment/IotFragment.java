/*
 * Shows the IoT tab: a title placed below the status bar and a set of entries that each open
 * another screen. Mall, IoT center and knowledge base open web pages with the user id or access
 * token in the query. Equipment opens index.html, and the algorithm center opens a saved local
 * calc.html. The live entry fetches the room list and opens the first room in LookLiveActivity.
 * Every tap on these entries passes through DuplicateActionFilter first.
 */
package com.britevio.eccalc.ichat.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.MyLiveBean;
import com.britevio.eccalc.ichat.bean.Pusher;
import com.britevio.eccalc.ichat.bean.RoomInfo;
import com.britevio.eccalc.ichat.bean.RoomInfoBean;
import com.britevio.eccalc.ichat.bean.RoomLikeCount;
import com.britevio.eccalc.ichat.bean.live.TCVideoInfo;
import com.britevio.eccalc.ichat.module.live.IMLVBLiveRoomListener;
import com.britevio.eccalc.ichat.module.live.LookLiveActivity;
import com.britevio.eccalc.ichat.module.live.MLVBLiveRoom;
import com.britevio.eccalc.ichat.price.OpenWebActivity;
import com.britevio.eccalc.ichat.ui.base.BaseFragment;
import com.britevio.eccalc.ichat.ui.tool.WebViewActivity;
import com.britevio.eccalc.ichat.util.DisplayUtil;
import com.britevio.eccalc.ichat.util.DuplicateActionFilter;
import com.britevio.eccalc.ichat.util.FileUtil;
import com.britevio.eccalc.ichat.util.NumberUtils;
import com.britevio.eccalc.ichat.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IotFragment extends BaseFragment implements View.OnClickListener {
    @BindView(R.id.tv_title)
    TextView tvTitle;

    @Override
    protected int inflateLayoutId() {
        return R.layout.fragment_iot;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean create) {
        // The margin is applied only when create is true, that is, when the view is newly built.
        if (create) {
            adjustTitleMargin();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets the title's top margin to the status bar height so the title starts below it; the cast
     * requires the title's parent to be a LinearLayout.
     */
    private void adjustTitleMargin() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
        lp.topMargin = DisplayUtil.getStatusBarHeight();
        tvTitle.setLayoutParams(lp);
    }

    @Override
    @OnClick({R.id.ll_iot_mall,
            R.id.rl_iot_center,
            R.id.rl_live,
            R.id.rl_algorithm_center,
            R.id.rl_knowledge_base,
            R.id.rl_my_equipment
    })
    public void onClick(View v) {
        super.onClick(v);
        // super.onClick runs for every tap, but the switch runs only when DuplicateActionFilter
        // allows an action for this view id.
        if (DuplicateActionFilter.allowAction(v.getId())) {
            switch (v.getId()) {
                case R.id.ll_iot_mall:
                    // The mall URL carries the user id, not the access token, as its token
                    // parameter.
                    String tokenMy = MyApplication.getApp().getUserId();
                    Intent intent=new Intent(getActivity(), OpenWebActivity.class);
                    intent.putExtra("openType", "my_mall");
                    intent.putExtra("ec_url", AppConfig.baseUrl + "/hxmall/wechatmall/index.php?token=" + tokenMy);
                    startActivity(intent);
                    break;
                case R.id.rl_iot_center:
                    // IoT center and knowledge base both put the LoginPrefs access token in the
                    // URL and open WebViewActivity with its title bar hidden.
                    String accesstoken=LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey);
                    String iotUrl=AppConfig.baseUrl + "/iot/index" + "?token=" + accesstoken;
                    Intent iotIntent=new Intent(getActivity(), WebViewActivity.class);
                    iotIntent.putExtra("url",iotUrl);
                    iotIntent.putExtra("showtitle",false);
                    startActivity(iotIntent);
                    break;
                case R.id.rl_live:
                    loadLiveRooms();
                    break;
                case R.id.rl_algorithm_center:
                    // The calculator is a file named calc.html in the user's storage directory;
                    // when it is missing, the ntds_error toast is shown instead of opening a page.
                    String path = FileUtil.getUserStorageDir(mContext, "calc.html");
                    File saveFile = new File(path);
                    if (FileUtil.fileExists(saveFile)) {
                        Intent calcIntent=new Intent(getActivity(), OpenWebActivity.class);
                        calcIntent.putExtra("openType", "hvac_calc");
                        calcIntent.putExtra("ec_url", "file://" + path);
                        startActivity(calcIntent);
                    } else {
                        ToastUtils.showToastResId(mContext, R.string.ntds_error);
                    }
                    break;
                case R.id.rl_knowledge_base:
                    //知识库
                    String knowledgeToken=LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey);
                    String knowledgeUrl=AppConfig.baseUrl + "/news/index" + "?token=" + knowledgeToken;
                    Intent knowledgeIntent=new Intent(getActivity(), WebViewActivity.class);
                    knowledgeIntent.putExtra("url",knowledgeUrl);
                    knowledgeIntent.putExtra("showtitle",false);
                    startActivity(knowledgeIntent);
                    break;
                case R.id.rl_my_equipment:
                    Intent equipmentIntent=new Intent(getActivity(), OpenWebActivity.class);
                    equipmentIntent.putExtra("openType", "my_equipment");
                    // Unlike the other web entries, this passes a bare "index.html" with no token.
                    equipmentIntent.putExtra("ec_url", "index.html");
                    startActivity(equipmentIntent);
                    break;

            }
        }
    }

    /**
     * Requests the room list and, on success, turns each RoomInfoBean into a TCVideoInfo. Only the
     * first converted room is opened, and an empty list or an error opens nothing.
     */
    private void loadLiveRooms() {
        MLVBLiveRoom.sharedInstance(getActivity()).getRoomList(0, 10, new IMLVBLiveRoomListener.GetRoomListCallback() {

            @Override
            public void onSuccess(ArrayList<RoomInfoBean> roomInfos) {
                ArrayList<TCVideoInfo> videoInfos = new ArrayList<>();
                if (roomInfos.size() > 0) {
                    for (RoomInfoBean roomInfo : roomInfos) {
                        List<Pusher> pusherInfos = roomInfo.getPushers();
                        TCVideoInfo videoInfo = new TCVideoInfo();
                        // The play URL is the mixed stream URL, and the room id becomes the group
                        // id.
                        videoInfo.playUrl = roomInfo.getMixedPlayURL();
                        videoInfo.userId = roomInfo.getRoomCreator();
                        videoInfo.groupId = roomInfo.getRoomID();
                        videoInfo.viewerCount = roomInfo.getAudienceCount();
                        videoInfo.livePlay = true;
                        // Nickname and avatar come from the first pusher only; a room with no
                        // pushers leaves them null.
                        if (pusherInfos != null && !pusherInfos.isEmpty()) {
                            Pusher pusher = pusherInfos.get(0);
                            videoInfo.nickname = pusher.getUserName();
                            videoInfo.avatar = pusher.getUserAvatar();
                        }
                        // The room's info and custom strings are JSON. They are parsed into
                        // RoomInfo for title, cover and location, and into RoomLikeCount for the
                        // praise count.
                        RoomInfo roomData = JSON.parseObject(roomInfo.getRoomInfo(), RoomInfo.class);
                        videoInfo.title = roomData.getTitle();
                        videoInfo.frontCover = roomData.getFrontcover();
                        videoInfo.location = roomData.getLocation();

                        RoomLikeCount countData = JSON.parseObject(roomInfo.getCustom(), RoomLikeCount.class);
                        videoInfo.likeCount = countData.getPraise();

                        videoInfos.add(videoInfo);
                    }
                }
                if (videoInfos.size() > 0) {
                    openLiveRoom(videoInfos.get(0));
                }
            }

            // Errors are dropped, so a failed fetch leaves the user on this screen with no
            // message.
            @Override
            public void onError(int errCode, String errMsg) {
            }
        });
    }

    /**
     * Copies the video info into separate extras and also into a MyLiveBean stored under "data".
     */
    private void openLiveRoom(TCVideoInfo videoInfo) {
        Intent intent = new Intent(getActivity(), LookLiveActivity.class);
        intent.putExtra("play_url", videoInfo.playUrl);
        intent.putExtra("pusher_id", videoInfo.userId);
        intent.putExtra("pusher_name", videoInfo.nickname);
        intent.putExtra("pusher_avatar", videoInfo.avatar);
        // Counts are passed as strings, so a viewerCount of 12 becomes "12"; a null fileId is sent
        // as "".
        intent.putExtra("heart_count", "" + videoInfo.likeCount);
        intent.putExtra("member_count", "" + videoInfo.viewerCount);
        intent.putExtra("group_id", videoInfo.groupId);
        intent.putExtra("play_type", videoInfo.livePlay);
        intent.putExtra("file_id", videoInfo.fileId != null? videoInfo.fileId: "");
        intent.putExtra("cover_pic", videoInfo.frontCover);
        intent.putExtra("timestamp", videoInfo.createTime);
        intent.putExtra("room_title", videoInfo.title);
        // LookLiveActivity reads only the "data" extra: the author id is the room id it enters,
        // the play URL is the stream it plays.
        MyLiveBean bean = new MyLiveBean();
        // parseIntSafe turns the room id string into the bean's int author id.
        bean.setAuthorid(NumberUtils.parseIntSafe(videoInfo.groupId));
        bean.setAuthorname(videoInfo.nickname);
        bean.setPlayurl(videoInfo.playUrl);
        bean.setCoverurl(videoInfo.frontCover);
        bean.setTitle(videoInfo.title);
        intent.putExtra("data", bean);
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
