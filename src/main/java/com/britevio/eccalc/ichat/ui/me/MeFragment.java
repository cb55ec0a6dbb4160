package com.britevio.eccalc.ichat.ui.me;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import runtime.permissions.PermissionCallback;
import runtime.permissions.PermissionRequest;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.CountHolder;
import com.britevio.eccalc.ichat.adapter.EmptyHolder;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.events.IntHolder;
import com.britevio.eccalc.ichat.events.TextHolder;
import com.britevio.eccalc.ichat.module.live.activity.AdminExamineLiveListActivity;
import com.britevio.eccalc.ichat.module.live.activity.LiveServiceActivity;
import com.britevio.eccalc.ichat.price.OpenWebActivity;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.ui.base.BaseFragment;
import com.britevio.eccalc.ichat.ui.circle.BasicInfoActivity;
import com.britevio.eccalc.ichat.ui.collection.MyCollection;
import com.britevio.eccalc.ichat.ui.message.ChatActivity;
import com.britevio.eccalc.ichat.ui.service.MessageServiceActivity;
import com.britevio.eccalc.ichat.ui.tool.WebViewActivity;
import com.britevio.eccalc.ichat.util.FileUtil;
import com.britevio.eccalc.ichat.util.JsonUtils;
import com.britevio.eccalc.ichat.util.LocaleHelper;
import com.britevio.eccalc.ichat.util.StringUtils;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.util.UrlUtil;
import com.britevio.eccalc.ichat.view.CircleImageView;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeFragment extends BaseFragment implements View.OnClickListener {

    @BindView(R.id.avatar_img)
    CircleImageView mAvatarImg;
    @BindView(R.id.tv_collection)
    TextView tvCollection;
    @BindView(R.id.tv_user_name)
    TextView tvUserName;
    @BindView(R.id.iv_unRead_msg)
    ImageView ivUnReadMessage;
    @BindView(R.id.ll_admin)
    LinearLayout llAdmin;

    private int unreadCount;

    @Override
    protected int inflateLayoutId() {
        return R.layout.fragment_me;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean create) {
        if (create) {
            initView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initView() {
        EventBus.getDefault().register(this);
        tvCollection.setText(InternationalizationHelper.getString("JX_MyCollection"));
        String currentAvatar = MyApplication.getApp().getUserId();
        ImageLoader.getInstance().displayAvatar(currentAvatar, mAvatarImg, true);
        tvUserName.setText(MyApplication.getApp().getLoginUser().getNickName());

        refreshUnreadCount();
        registerMsgReceiver();
    }

    private void registerMsgReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.britevio.eccalc.ichat.intent.action.msg_num_update");
        intentFilter.addAction("com.britevio.eccalc.ichat.action.msg_num_reset");
        msgReceiver = new MsgNumReceiver();
        if (StringUtils.isNotEmpty(getActivity())) {
            getActivity().registerReceiver(msgReceiver, intentFilter);
        }
    }

    //自定义消息的广播接收器
    private MsgNumReceiver msgReceiver = null;

    class MsgNumReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (StringUtils.isEmpty((Object) action)) {
                return;
            }
            if (action.equals("com.britevio.eccalc.ichat.intent.action.msg_num_update")) {
                refreshUnreadCount();
            } else if (action.equals("com.britevio.eccalc.ichat.action.msg_num_reset")) {
                refreshUnreadCount();
            }
        }
    }

    @Override
    @OnClick({R.id.avatar_img, R.id.ll_my_collection, R.id.iv_qr_code, R.id.iv_setting, R.id.ll_my_order,
            R.id.ll_me_message_service, R.id.ll_me_suggestion, R.id.ll_me_service, R.id.ll_my_live, R.id.ll_project_register, R.id.ll_my_designer_register,
            R.id.ll_my_admin_examine})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.avatar_img:
                startActivity(new Intent(getActivity(), BasicInfoEditActivity.class));
                break;
            case R.id.ll_my_collection:
                startActivity(new Intent(getActivity(), MyCollection.class));
                break;
            case R.id.iv_qr_code:
                PermissionRequest.with(getActivity()).permission(Manifest.permission.CAMERA).request(new PermissionCallback() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        Intent intent = new Intent(getActivity(), CaptureActivity.class);
                        intent.putExtra("language", LocaleHelper.getSavedLanguage(getActivity()));
                        startActivityForResult(intent, 888);
                    }
                    @Override
                    public void noPermission(List<String> denied, boolean quick) {

                    }
                });
                break;
            case R.id.iv_setting:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            case R.id.ll_my_order: // 我的订单
                String htmlUrl = FileUtil.getUserStorageDir(mContext, "order.html");
                File file = new File(htmlUrl);
                if (FileUtil.fileExists(file)) {
                    Intent intent = new Intent(getActivity(), OpenWebActivity.class);
                    intent.putExtra("openType", "hvac_order");
                    intent.putExtra("ec_url", "file://" + htmlUrl);
                    startActivity(intent);
                } else {
                    ToastUtils.showToastResId(mContext, R.string.ntds_error);
                }
                break;
            case R.id.ll_project_register: // 项目注册
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", "http://portal.example/proj/infoindex?token=" + MyApplication.getApp().getDeviceToken());
                startActivity(intent);
                break;
            case R.id.ll_my_designer_register: // 设计师注册
                intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", "http://portal.example/proj/index?token=" + MyApplication.getApp().getDeviceToken());
                startActivity(intent);
                break;
            case R.id.ll_my_live:
                //直播
                startActivity(new Intent(getActivity(), LiveServiceActivity.class));
                break;
            case R.id.ll_me_message_service: // 消息服务
                startActivity(new Intent(getActivity(), MessageServiceActivity.class));
                break;
            case R.id.ll_me_service: // 客服服务
                intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("friend_user_id", "10000");
                startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
                break;
            case R.id.ll_me_suggestion:
                intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("friend_user_id", "10000016");
                startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
                break;
            case R.id.ll_my_admin_examine:
                startActivity(new Intent(getActivity(), AdminExamineLiveListActivity.class));
                break;
        }
    }

    /**
     * 扫一扫后的跳转
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 888 && resultCode == Activity.RESULT_OK) {
            if (StringUtils.isEmpty(data.getExtras())) {
                return;
            }
            Bundle b = data.getExtras();
            String result = b.getString("result");
            if (StringUtils.isEmpty((Object) result)) {
                return;
            }
            if (result.contains("shikuId") && UrlUtil.isUrl(result)) {
                String action = result.substring(result.indexOf("action=") + 7, result.lastIndexOf("&"));
                String userId = result.substring(result.indexOf("shikuId=") + 8);
                switch (action) {
                    case "user": {
                        Intent intent = new Intent(getActivity(), BasicInfoActivity.class);
                        intent.putExtra("userId", userId);
                        startActivity(intent);
                        break;
                    }
                }
            }
            else if (result.contains("shiku") && !UrlUtil.isUrl(result)) {
                JSONObject object = JSON.parseObject(result);
                String action = JsonUtils.getStringSafe(object, "action");
                switch (action) {
                    case "user": {
                        Intent intent = new Intent(getActivity(), BasicInfoActivity.class);
                        intent.putExtra("userId", JsonUtils.getStringSafe(object, "shiku"));
                        startActivity(intent);
                        break;
                    }
                }
            }
            //网址用网页打开
            else if (!result.contains("shikuId") && UrlUtil.isUrl(result)) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", result);
                intent.putExtra("isChat", false);
                startActivity(intent);
            }
            //其他
            else {
                ToastUtils.showToast(getActivity(), InternationalizationHelper.getString("Not_recognized"));
            }
        }
    }

    private void refreshUnreadCount() {
        String userId = getCurrentUserId();
        if (userId == null) return;
        unreadCount = FriendDao.getInstance().getMsgUnReadNumTotal(getCurrentUserId());
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> updateUnreadBadge());
        }
    }

    private void updateUnreadBadge() {
        ivUnReadMessage.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(CountHolder countHolder) {
        if (countHolder.count == 123 || countHolder.count == 9999) {
            // 123 刷新未读提示
            refreshUnreadCount();
        } else {
            ivUnReadMessage.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateHeaderEvent(EmptyHolder emptyHolder) {
        if (StringUtils.isNotEmpty(mAvatarImg)) {
            String currentAvatar = MyApplication.getApp().getUserId();
            ImageLoader.getInstance().displayAvatar(currentAvatar, mAvatarImg, true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateNameEvent(TextHolder textHolder) {
        tvUserName.setText(textHolder.text);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void adminLiveEvent(IntHolder intHolder) {
        if (intHolder.number == 1) {
            llAdmin.setVisibility(View.VISIBLE);
        } else {
            llAdmin.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (msgReceiver != null && StringUtils.isNotEmpty(getActivity()))
            getActivity().unregisterReceiver(msgReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
