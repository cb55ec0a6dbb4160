/*
 * Runs a face-to-face group screen: the user types a four-digit number on an on-screen keypad, and
 * the fourth digit sends a join request that uses those digits as the party id. After a successful
 * join, the keypad is replaced by a member grid. The grid is refreshed every three seconds through
 * handler message 256 while the server keeps returning members, and stops once room creation or
 * destruction sets the handler to null. When the first listed member is the current user, an enter
 * button appears; it gets a room jid from the bound CoreService, creates the room on the server,
 * saves it locally, invites the other members and opens the room chat. The typed digits in
 * inputBuilder and the member list shared with the grid adapter are the state that every request
 * and view reads.
 */
package com.britevio.eccalc.ichat.ui.groupchat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.BaseListAdapter;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Area;
import com.britevio.eccalc.ichat.bean.FaceFriendBean;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.MucRoomSimple;
import com.britevio.eccalc.ichat.bean.message.MucRoom;
import com.britevio.eccalc.ichat.broadcast.CardUpdateBroadcasts;
import com.britevio.eccalc.ichat.broadcast.MucGroupBroadcasts;
import com.britevio.eccalc.ichat.call.ApiCallback;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.config.IntentKeys;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.http.response.ListResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.message.MucChatActivity;
import com.britevio.eccalc.ichat.util.SharedPrefsUtils;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.xmpp.CoreService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class FaceToFaceCreateGroupActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Digit keys of the on-screen keypad. ButterKnife fills these only after ButterKnife.bind is
     * called on the current content view.
     */
    @BindView(R.id.one_key_view)
    TextView oneKeyView;
    @BindView(R.id.two_key_view)
    TextView twoKeyView;
    @BindView(R.id.three_key_view)
    TextView threeKeyView;
    @BindView(R.id.four_key_view)
    TextView fourKeyView;
    @BindView(R.id.five_key_view)
    TextView fiveKeyView;
    @BindView(R.id.six_key_view)
    TextView sixKeyView;
    @BindView(R.id.seven_key_view)
    TextView sevenKeyView;
    @BindView(R.id.eight_key_view)
    TextView eightKeyView;
    @BindView(R.id.nine_key_view)
    TextView nineKeyView;
    @BindView(R.id.left_key_view)
    TextView leftKeyView;
    @BindView(R.id.zero_key_view)
    TextView zeroKeyView;
    @BindView(R.id.delete_key_view)
    LinearLayout deleteKeyView;
    /**
     * Each of the four input slots pairs a TextView that shows the digit with a placeholder view.
     * The placeholder is hidden while the slot holds a digit and shown again when the slot is
     * cleared.
     */
    @BindView(R.id.input_one_num)
    TextView inputOneNum;
    @BindView(R.id.input_one_back)
    View inputOneBack;
    @BindView(R.id.input_two_num)
    TextView inputTwoNum;
    @BindView(R.id.input_two_back)
    View inputTwoBack;
    @BindView(R.id.input_three_num)
    TextView inputThreeNum;
    @BindView(R.id.input_three_back)
    View inputThreeBack;
    @BindView(R.id.input_four_num)
    TextView inputFourNum;
    @BindView(R.id.input_four_back)
    View inputFourBack;
    @BindView(R.id.tipTextTv)
    TextView tipTextTv;
    @BindView(R.id.topLayout)
    LinearLayout topLayout;
    @BindView(R.id.keyboard_layout)
    LinearLayout keyboardLayout;
    @BindView(R.id.faceRootLayout)
    LinearLayout faceRootLayout;
    @BindView(R.id.below_textView)
    TextView belowTextView;
    /**
     * Number of filled slots, from 0 to 4. appendDigit and the delete handler keep it equal to
     * inputBuilder's length, and the delete handler uses it to pick which slot to clear.
     */
    private int inputCount = 0;
    /**
     * Both buttons stay null until addFriendGridView inflates the member grid after a successful
     * join.
     */
    private Button sendCardBtn;
    private Button enterGroupBtn;
    /**
     * Digits typed so far. The same string is sent as partyId by the join, member, send-card and
     * quit requests, so it must hold all four digits before any of them runs.
     */
    private StringBuilder inputBuilder;
    private String currentUserId;
    /**
     * The same list instance is handed to FriendGridAdapter. mergeFriends can therefore change it
     * in place and then call notifyDataSetChanged to redraw the grid.
     */
    private List<FaceFriendBean> friendList;
    private FriendGridAdapter friendAdapter;
    /**
     * Set by the keypad handler just before appendDigit reads it.
     */
    private String pressedDigit;
    /**
     * Null until the grid is inflated. fetchFriends and updateOwnerVisibility check for null
     * before changing its visibility.
     */
    private LinearLayout enterGroupLayout;
    private AppConfig appConfig;
    /**
     * Set only from the service connection callback, and cleared when the service disconnects.
     * createRoom checks it for null because binding completes asynchronously.
     */
    private CoreService coreService;
    /**
     * Holds the result of bindService, so onDestroy unbinds only when the bind call succeeded.
     */
    private boolean serviceBound;

    /**
     * Asks for location permission where it is asked at run time, then sets up the title bar,
     * lists, builder and service binding.
     */
    @Override
    public void configView(Bundle savedInstanceState) {
        // When run-time permissions apply, location is requested with request code 0. The setup
        // below runs in either case.
        if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
            getPermissionManagerUtil().requestLocationPermission(0);
        }
        {
            initTitleBar();
            tipTextTv.setText(InternationalizationHelper.getString("Enter_the_same_four_numbers"));
            currentUserId = MyApplication.getApp().getUserId();
            friendList = new ArrayList<>();
            inputBuilder = new StringBuilder();
            // Source of the face-group URLs for join, members, send card and quit. Room creation
            // and invites use mConfig instead.
            appConfig = MyApplication.getApp().getMessageHelper();
            // BIND_AUTO_CREATE creates the service if it is not running. coreService stays null
            // until onServiceConnected fires.
            serviceBound = bindService(CoreService.getComponentIntent(), serviceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Connection for the CoreService binding, which publishes the service instance into
     * coreService for createRoom to use.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            coreService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the returned binder to be CoreService's LocalBinder, which is how
            // the service object is reached directly.
            CoreService.LocalBinder binder = (CoreService.LocalBinder) service;
            coreService = binder.getService();
        }
    };

    /**
     * Puts pressedDigit into the first empty slot, checked in order one to four. Filling a slot
     * hides its placeholder, appends the digit and increments inputCount. Example: pressing 7, 3,
     * 7, 1 gives inputBuilder "7371" and inputCount 4. When all four slots are full, a further key
     * press matches no branch and does nothing.
     */
    private void appendDigit() {
        if (TextUtils.isEmpty(inputOneNum.getText())) {
            inputOneNum.setText(pressedDigit);
            inputOneBack.setVisibility(View.GONE);
            inputBuilder.append(pressedDigit);
            inputCount++;
            return;
        }
        if (TextUtils.isEmpty(inputTwoNum.getText())) {
            inputTwoNum.setText(pressedDigit);
            inputTwoBack.setVisibility(View.GONE);
            inputBuilder.append(pressedDigit);
            inputCount++;
            return;
        }
        if (TextUtils.isEmpty(inputThreeNum.getText())) {
            inputThreeNum.setText(pressedDigit);
            inputThreeBack.setVisibility(View.GONE);
            inputBuilder.append(pressedDigit);
            inputCount++;
            return;
        }
        if (TextUtils.isEmpty(inputFourNum.getText())) {
            inputFourNum.setText(pressedDigit);
            inputFourBack.setVisibility(View.GONE);
            inputBuilder.append(pressedDigit);
            inputCount++;
            // The join starts as soon as the fourth slot is filled; there is no separate confirm
            // step.
            joinGroup();
        }
    }

    /**
     * Joins the party named by the four typed digits. Cancelling the progress dialog only
     * dismisses it; the request itself keeps running and its callback still acts.
     */
    private void joinGroup() {
        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });
        HashMap<String, String> param = new HashMap<>();
        param.put("partyId", inputBuilder.toString());
        LoginPrefs sp = LoginPrefs.getInstance(MyApplication.getAppContext());
        param.put("access_token", sp.getAccessToken(MyApplication.getApp().cacheKey));

        ApiClient.get()
                .url(appConfig.faceGroupJoinUrl)
                .params(param)
                .build()
                .execute(new ApiCallback<String>(String.class) {
                    @Override
                    public void onSuccess(ListResponse<String> dataResponse) {
                        DialogUtils.dismissProgress();
                        int code = dataResponse.getCode();

                        // Code 1 means success. The list is cleared first so that the first
                        // mergeFriends call sees size 0 and takes the whole member list.
                        if (code == 1) {
                            friendList.clear();
                            List<String> userIds = dataResponse.getInstance();
                            // Only a non-null empty id list counts as failure. A null list falls
                            // through to the joined state.
                            if (userIds != null && userIds.size() == 0) {
                                ToastUtils.showToast(FaceToFaceCreateGroupActivity.this, InternationalizationHelper.getString("joining_the_group_failed"));
                            } else {
                                // showJoinedState must run before fetchFriends, because it creates
                                // friendAdapter and enterGroupLayout, which the member callback
                                // uses.
                                showJoinedState();
                                fetchFriends(true);
                            }
                        } else {
                            ToastUtils.showToast(FaceToFaceCreateGroupActivity.this, dataResponse.getMsg());
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        DialogUtils.dismissProgress();
                        ToastUtils.showToast(FaceToFaceCreateGroupActivity.this, InternationalizationHelper.getString("JXServer_Error"));
                    }
                });
    }

    /**
     * Loads the party's members. isFirstFetch is true only for the call right after joining, so
     * the timed refreshes run without a progress dialog.
     */
    private void fetchFriends(boolean isFirstFetch) {
        if (isFirstFetch) {
            DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DialogUtils.dismissProgress();
                }
            });
        }

        HashMap<String, String> param = new HashMap<>();
        param.put("partyId", inputBuilder.toString());
        LoginPrefs sp = LoginPrefs.getInstance(MyApplication.getAppContext());
        param.put("access_token", sp.getAccessToken(MyApplication.getApp().cacheKey));

        ApiClient.get()
                .url(appConfig.faceGroupMembersUrl)
                .params(param)
                .build()
                .execute(new ApiCallback<FaceFriendBean>(FaceFriendBean.class) {
                    @Override
                    public void onSuccess(ListResponse<FaceFriendBean> dataResponse) {
                        int code = dataResponse.getCode();

                        if (code == 1) {
                            DialogUtils.dismissProgress();
                            List<FaceFriendBean> newList = dataResponse.getInstance();

                            // With no members, the enter area is hidden and no next refresh is
                            // scheduled, which ends the polling loop.
                            if (newList == null || newList.size() == 0) {
                                if (enterGroupLayout != null) {
                                    enterGroupLayout.setVisibility(View.GONE);
                                }
                            } else {
                                // A non-empty reply sets enter visibility, merges the list into
                                // the grid, then queues message 256 for three seconds later. The
                                // handler turns that message back into fetchFriends(false).
                                updateOwnerVisibility(newList);
                                mergeFriends(newList);
                                // refreshHandler becomes null in createRoom and onDestroy. This
                                // check stops the loop there, even for replies that arrive later.
                                if (refreshHandler == null) {
                                    return;
                                }
                                refreshHandler.sendEmptyMessageDelayed(256, 3000);
                            }
                        } else {
                            ToastUtils.showToast(FaceToFaceCreateGroupActivity.this, dataResponse.getMsg());
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        DialogUtils.dismissProgress();
                        ToastUtils.showToast(FaceToFaceCreateGroupActivity.this, InternationalizationHelper.getString("JXServer_Error"));
                    }
                });
    }

    /**
     * Updates friendList from sizes alone. An empty list takes everything. A longer reply appends
     * only entries from index size onward: old 3, new 5 appends newList[3] and newList[4]. A
     * shorter reply keeps entries found in newList through retainAll and FaceFriendBean equality.
     * An equal size changes nothing, so entries at existing indexes are never compared.
     */
    private void mergeFriends(List<FaceFriendBean> newList) {
        int size = friendList.size();
        int newSize = newList.size();
        if (size == 0) {
            friendList.addAll(newList);
        } else if (newSize > size) {
            for (int i = size; i < newSize; i++) {
                friendList.add(newList.get(i));
            }
        } else if (newSize < size) {
            friendList.retainAll(newList);
        }
        friendAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the enter area only when the first member in the reply is the current user. The user
     * id is turned into a string with "" + so it can be compared with currentUserId.
     */
    private void updateOwnerVisibility(List<FaceFriendBean> newList) {
        if (enterGroupLayout == null) {
            return;
        }
        // Reached only with a non-empty list, because fetchFriends calls this only in its
        // non-empty branch, so get(0) has an element.
        FaceFriendBean friend = newList.get(0);
        if (currentUserId.equals("" + friend.getUserId())) {
            enterGroupLayout.setVisibility(View.VISIBLE);
        } else {
            enterGroupLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Switches from the keypad layout to the joined layout. With weights 0.5 for the top area and
     * 1.5 for the grid, and no other weighted children, the top gets 0.5 / 2.0, a quarter of the
     * shared height.
     */
    private void showJoinedState() {
        keyboardLayout.setVisibility(View.GONE);
        tipTextTv.setVisibility(View.GONE);
        belowTextView.setVisibility(View.VISIBLE);
        belowTextView.setText(InternationalizationHelper.getString("Entering_same_number_will_also_join_group_chat"));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        layoutParams.weight = 0.5f;
        topLayout.setLayoutParams(layoutParams);
        addFriendGridView();
    }

    /**
     * Inflates the member grid, adds it to the root layout, wires both buttons to this activity's
     * onClick, and attaches the adapter that shares friendList.
     */
    private void addFriendGridView() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        layoutParams.weight = 1.5f;
        GridView gridView;
        View contentView = LayoutInflater.from(this).inflate(R.layout.activity_face_to_face_group_friends_layout, null);
        contentView.setLayoutParams(layoutParams);
        faceRootLayout.addView(contentView);
        gridView = (GridView) contentView.findViewById(R.id.gridview);
        sendCardBtn = (Button) contentView.findViewById(R.id.send_card_btn);
        enterGroupBtn = (Button) contentView.findViewById(R.id.enter_group_btn);
        enterGroupLayout = (LinearLayout) contentView.findViewById(R.id.enter_group_layout);
        sendCardBtn.setText(InternationalizationHelper.getString("send_card"));
        enterGroupBtn.setText(InternationalizationHelper.getString("enter"));

        sendCardBtn.setOnClickListener(this);
        enterGroupBtn.setOnClickListener(this);

        friendAdapter = new FriendGridAdapter(this, friendList);
        gridView.setAdapter(friendAdapter);
    }

    /**
     * TimeUtil.isFastClick drops repeated taps on either button. The enter button builds the room
     * name from the localized title, "_" and the current time string, with an empty description
     * and 0 for showRead and isLook.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send_card_btn:
                if (TimeUtil.isFastClick()) {
                    return;
                }
                sendCard();
                break;
            case R.id.enter_group_btn:
                if (TimeUtil.isFastClick()) {
                    return;
                }
                String groupName = TimeUtil.currentTimeString();
                createRoom(InternationalizationHelper.getString("face_to_face_create_group") + "_" + groupName, "", 0, 0);
                break;
        }
    }

    /**
     * Grid adapter that shows each member's avatar, loaded by user id with a default placeholder,
     * and nickname.
     */
    class FriendGridAdapter extends BaseListAdapter<FaceFriendBean> {

        public FriendGridAdapter(Context _context, List<FaceFriendBean> _list) {
            super(_context, _list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // New cells store their views in a ViewHolder tag. Recycled cells read the holder
            // back, so findViewById runs only once per cell.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.activity_face_to_face_group_friends_item_layout, null, false);
                viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.user_head_image_view);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.user_name_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Glide.with(FaceToFaceCreateGroupActivity.this.mContext)
                    .load(ImageLoader.buildAvatarUrl("" + dataList.get(position).getUserId(), true))
                    .apply(new RequestOptions().placeholder(R.drawable.default_header_img).centerCrop())
                    .into(viewHolder.avatarView);
            viewHolder.nameView.setText(dataList.get(position).getNickName());
            return convertView;
        }

        class ViewHolder {
            ImageView avatarView;
            TextView nameView;
        }
    }

    /**
     * Sends the user's card to the party identified by the typed digits.
     */
    private void sendCard() {
        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });

        HashMap<String, String> param = new HashMap<>();
        param.put("partyId", inputBuilder.toString());
        LoginPrefs sp = LoginPrefs.getInstance(MyApplication.getAppContext());
        param.put("access_token", sp.getAccessToken(MyApplication.getApp().cacheKey));

        ApiClient.get()
                .url(appConfig.faceGroupSendCardUrl)
                .params(param)
                .build()
                .execute(new ApiCallback<String>(String.class) {
                    @Override
                    public void onSuccess(ListResponse<String> dataResponse) {
                        DialogUtils.dismissProgress();
                        int code = dataResponse.getCode();

                        if (code == 1) {
                            ToastUtils.showToast(FaceToFaceCreateGroupActivity.this, InternationalizationHelper.getString("JXAlert_SendOK"));
                            // On success, any pending refresh is removed and one new refresh is
                            // queued three seconds later, so only one message 256 is waiting at
                            // that moment.
                            if (refreshHandler != null) {
                                refreshHandler.removeMessages(256);
                                refreshHandler.sendEmptyMessageDelayed(256, 3000);
                            }
                        } else {
                            ToastUtils.showToast(FaceToFaceCreateGroupActivity.this, dataResponse.getMsg());
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        DialogUtils.dismissProgress();
                        ToastUtils.showToast(FaceToFaceCreateGroupActivity.this, InternationalizationHelper.getString("JXServer_Error"));
                    }
                });
    }

    /**
     * Created without a Looper, so it runs on the thread that builds the activity. Message 256
     * triggers a refresh without a progress dialog.
     */
    @SuppressLint("HandlerLeak")
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 256) {
                fetchFriends(false);
            }
        }
    };

    /**
     * Creates a room for the current members. The checks run in this order: at least two members,
     * CoreService bound and MUC-ready, then a non-empty jid. Each failed check dismisses the
     * progress dialog and shows a toast.
     */
    private void createRoom(String name, String desc, int showRead, int isLook) {
        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });
        // A null list skips this check. One or zero members means there is nobody to invite.
        if (friendList != null && friendList.size() <= 1) {
            DialogUtils.dismissProgress();
            ToastUtils.showToast(mContext, InternationalizationHelper.getString("individual_members_cannot_build_a_group"));
            return;
        }
        if (coreService == null || !coreService.isMucReady()) {
            DialogUtils.dismissProgress();
            ToastUtils.showToast(mContext, InternationalizationHelper.getString("service_start_failed"));
            return;
        }
        // Polling stops here for good. From this point the member list is frozen, even if a later
        // step fails.
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }
        refreshHandler = null;
        String nickName = MyApplication.getApp().getLoginUser().getNickName();
        // The jid comes from CoreService using the user's nickname and the room name. An empty
        // result ends creation before any server call.
        final String jid = coreService.getMucRoomInfo(nickName, name);
        Log.e("zq", jid + "");
        if (TextUtils.isEmpty(jid)) {
            DialogUtils.dismissProgress();
            ToastUtils.showToast(mContext, InternationalizationHelper.getString("create_room_failed"));
            return;
        }
        Map<String, String> map = new HashMap<>();

        LoginPrefs sp = LoginPrefs.getInstance(MyApplication.getAppContext());
        map.put("access_token", sp.getAccessToken(MyApplication.getApp().cacheKey));

        map.put("jid", jid);
        map.put("name", name);
        map.put("desc", desc);
        map.put("countryId", String.valueOf(Area.getDefaultCountyId()));
        // Only showRead 1 stores the per-jid "SHOW_READ" flag. The enter button passes 0, so that
        // path does not store it.
        if (showRead == 1) {
            SharedPrefsUtils.putBoolean(mContext, "SHOW_READ" + jid, true);
        }
        map.put("showRead", showRead + "");
        map.put("isLook", isLook + "");

        // Province, city and district are sent only when defaults exist. The district is looked up
        // only when a city was found, because it needs the city id.
        Area province = Area.getDefaultProvince();
        if (province != null) {
            map.put("provinceId", String.valueOf(province.getId()));
        }

        Area city = Area.getDefaultCity();
        if (city != null) {
            map.put("cityId", String.valueOf(city.getId()));

            Area area = Area.getDefaultDistrict(city.getId());
            if (area != null) {
                map.put("areaId", String.valueOf(area.getId()));
            }
        }

        double la = MyApplication.getApp().getLocationHelper().getLatitude();
        double lo = MyApplication.getApp().getLocationHelper().getLongitude();
        // A coordinate of exactly 0 is taken as unknown and left out of the request.
        if (la != 0) {
            map.put("latitude", String.valueOf(la));
        }
        if (lo != 0) {
            map.put("longitude", String.valueOf(lo));
        }

        ApiClient.post().url(mConfig.roomCreateUrl)
                .params(map)
                .build()
                .execute(new JsonCallback<MucRoom>(MucRoom.class) {
                    @Override
                    public void onSuccess(DataResponse<MucRoom> dataResponse) {
                        DialogUtils.dismissProgress();
                        // On success, the "QC_FINISH" broadcast is sent and the room is saved
                        // locally using the server id together with the jid from CoreService.
                        if (dataResponse.getCode() == 1) {
                            sendBroadcast(new Intent("QC_FINISH"));
                            saveLocalRoom(dataResponse.getInstance().getId(), jid, name, desc);
                        } else {
                            Toast.makeText(FaceToFaceCreateGroupActivity.this, dataResponse.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        DialogUtils.dismissProgress();
                        ToastUtils.showToast(FaceToFaceCreateGroupActivity.this.mContext);
                    }
                });
    }

    /**
     * Stores the new room as a Friend record with room flag 1, status 2, and the current user as
     * owner and creator. It then broadcasts card and group updates and collects the other members'
     * ids for the invite.
     */
    private void saveLocalRoom(String roomId, String jid, String name, String desc) {
        Friend room = new Friend();
        room.setOwnerId(currentUserId);
        room.setUserId(jid);
        room.setNickName(name);
        room.setDescription(desc);
        room.setRoomFlag(1);
        room.setRoomId(roomId);
        room.setRoomCreateUserId(currentUserId);
        room.setTimeSend(TimeUtil.currentTimeSeconds());
        room.setStatus(2);
        FriendDao.getInstance().createOrUpdateFriend(room);

        CardUpdateBroadcasts.sendCardUpdate(FaceToFaceCreateGroupActivity.this);
        MucGroupBroadcasts.sendMucGroupUpdate(this);

        MucRoomSimple mri = new MucRoomSimple();
        mri.setId(roomId);
        mri.setJid(jid);
        mri.setName(name);
        mri.setDesc(desc);
        mri.setUserId(currentUserId);
        mri.setTimeSend(TimeUtil.currentTimeSeconds());

        String roomJson = JSON.toJSONString(mri);

        // The array keeps friendList.size() slots but fills only ids other than the current
        // user's. With three members including the user, the array is [a, b, null] while the list
        // is [a, b].
        String[] userIds = new String[friendList.size()];
        List<String> userIdList = new ArrayList<>();
        int count = 0;
        for (int i = 0; i < friendList.size(); i++) {
            String userId = friendList.get(i).getUserId() + "";
            if (!userId.equals(currentUserId)) {
                userIds[count] = userId;
                userIdList.add(userId);
                count++;
            }
        }

        // The invite sends this JSON array of ids as its "text" field. The array form goes to the
        // chat screen.
        String anotherLevelRoomJson = JSON.toJSONString(userIdList);

        sendRoomInvite(anotherLevelRoomJson, roomId, jid, name, userIds);
    }

    /**
     * Invites the collected members to the room. On success it sets RESULT_OK, opens
     * MucChatActivity with the room jid and the id array, and finishes this screen.
     */
    private void sendRoomInvite(String userIdsJson, String roomId, String jid, String name, String[] userIds) {
        if (friendList.size() <= 1) {
            // 单个成员不能建群聊
            ToastUtils.showToast(this, InternationalizationHelper.getString("individual_members_cannot_build_a_group"));
            return;
        }
        Map<String, String> map = new HashMap<>();

        LoginPrefs sp = LoginPrefs.getInstance(MyApplication.getAppContext());
        map.put("access_token", sp.getAccessToken(MyApplication.getApp().cacheKey));

        map.put("roomId", roomId);
        map.put("text", userIdsJson);

        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });

        ApiClient.post().url(mConfig.roomInviteUrl)
                .params(map)
                .build()
                .execute(new JsonCallback<Void>(Void.class) {
                    @Override
                    public void onSuccess(DataResponse<Void> dataResponse) {
                        DialogUtils.dismissProgress();
                        if (dataResponse.getCode() == 1) {
                            FaceToFaceCreateGroupActivity.this.setResult(Activity.RESULT_OK);
                            Intent intent = new Intent(FaceToFaceCreateGroupActivity.this, MucChatActivity.class);
                            intent.putExtra("friend_user_id", jid);
                            intent.putExtra(IntentKeys.groupJoinNoticeKey, userIds);
                            FaceToFaceCreateGroupActivity.this.startActivity(intent);
                            FaceToFaceCreateGroupActivity.this.finish();
                        } else {
                            ToastUtils.showToast(FaceToFaceCreateGroupActivity.this, dataResponse.getMsg());
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        DialogUtils.dismissProgress();
                        ToastUtils.showToast(FaceToFaceCreateGroupActivity.this.mContext);
                    }
                });
    }

    /**
     * Leaves the party identified by the typed digits. Success finishes the screen, and a request
     * error also finishes it. A non-1 code shows the server message and keeps the screen open.
     */
    private void leaveGroup() {

        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });
        HashMap<String, String> param = new HashMap<>();
        param.put("partyId", inputBuilder.toString());
        LoginPrefs sp = LoginPrefs.getInstance(MyApplication.getAppContext());
        param.put("access_token", sp.getAccessToken(MyApplication.getApp().cacheKey));

        ApiClient.get()
                .url(appConfig.faceGroupQuitUrl)
                .params(param)
                .build()
                .execute(new ApiCallback<String>(String.class) {
                    @Override
                    public void onSuccess(ListResponse<String> dataResponse) {
                        DialogUtils.dismissProgress();
                        int code = dataResponse.getCode();

                        if (code == 1) {
                            ToastUtils.showToast(FaceToFaceCreateGroupActivity.this, InternationalizationHelper.getString("JXAlert_OutOK"));
                            FaceToFaceCreateGroupActivity.this.finish();
                        } else {
                            ToastUtils.showToast(FaceToFaceCreateGroupActivity.this, dataResponse.getMsg());
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        DialogUtils.dismissProgress();
                        ToastUtils.showToast(FaceToFaceCreateGroupActivity.this, InternationalizationHelper.getString("JXServer_Error"));
                        FaceToFaceCreateGroupActivity.this.finish();
                    }
                });
    }


    @Override
    public void initData() {
    }

    /**
     * setContentView replaces the whole view tree, so the ButterKnife bindings and title bar must
     * be rebuilt against the new views. The lists and builder from configView are kept.
     */
    @Override
    public void onLocationPermissionSuccess(int requestCode) {
        setContentView(R.layout.activity_face_to_face_group_layout);
        ButterKnife.bind(this);
        initTitleBar();
        tipTextTv.setText(InternationalizationHelper.getString("Enter_the_same_four_numbers"));
        initData();
    }

    /**
     * Maps each keypad key to its digit string before calling appendDigit.
     */
    @OnClick({R.id.one_key_view, R.id.two_key_view, R.id.three_key_view,
            R.id.five_key_view, R.id.four_key_view,
            R.id.six_key_view, R.id.seven_key_view, R.id.eight_key_view,
            R.id.nine_key_view, R.id.zero_key_view})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.one_key_view: {
                pressedDigit = "1";
                appendDigit();
                break;
            }
            case R.id.two_key_view: {
                pressedDigit = "2";
                appendDigit();
                break;
            }
            case R.id.three_key_view: {
                pressedDigit = "3";
                appendDigit();
                break;
            }
            case R.id.four_key_view: {
                pressedDigit = "4";
                appendDigit();
                break;
            }
            case R.id.five_key_view: {
                pressedDigit = "5";
                appendDigit();
                break;
            }
            case R.id.six_key_view: {
                pressedDigit = "6";
                appendDigit();
                break;
            }
            case R.id.seven_key_view: {
                pressedDigit = "7";
                appendDigit();
                break;
            }
            case R.id.eight_key_view: {
                pressedDigit = "8";
                appendDigit();
                break;
            }
            case R.id.nine_key_view: {
                pressedDigit = "9";
                appendDigit();
                break;
            }
            case R.id.zero_key_view: {
                pressedDigit = "0";
                appendDigit();
                break;
            }
        }
    }

    /**
     * Decrements first, then clears the slot at the new count: 4 becomes 3 and clears slot four.
     * Example: "123" with count 3 becomes count 2, and slot three is cleared, leaving "12". With
     * nothing typed it returns without change.
     */
    @OnClick(R.id.delete_key_view)
    public void onViewClicked() {
        if (inputCount <= 0) {
            return;
        }
        inputCount--;

        if (inputCount == 3) {
            inputBuilder.delete(inputBuilder.length() - 1, inputBuilder.length());
            inputFourNum.setText("");
            inputFourBack.setVisibility(View.VISIBLE);

            return;
        }

        if (inputCount == 2) {
            inputBuilder.delete(inputBuilder.length() - 1, inputBuilder.length());
            inputThreeNum.setText("");
            inputThreeBack.setVisibility(View.VISIBLE);

            return;
        }

        if (inputCount == 1) {
            inputBuilder.delete(inputBuilder.length() - 1, inputBuilder.length());
            inputTwoNum.setText("");
            inputTwoBack.setVisibility(View.VISIBLE);

            return;
        }

        if (inputCount == 0) {
            inputBuilder.delete(inputBuilder.length() - 1, inputBuilder.length());
            inputOneNum.setText("");
            inputOneBack.setVisibility(View.VISIBLE);

            return;
        }
    }

    /**
     * Init TitleBarView
     */
    private void initTitleBar() {
        // Back arrow: with no digits typed or no members listed it simply finishes. Otherwise it
        // asks for confirmation and then leaves the party through leaveGroup.
        ThemeUtil.applyTheme((ImageView) findViewById(R.id.iv_title_left));
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(inputBuilder) || friendList.size() <= 0 || friendList == null) {
                    finish();
                } else {
                    DialogUtils.showConfirmCancelable(FaceToFaceCreateGroupActivity.this,
                            InternationalizationHelper.getString("JX_Tip"),
                            InternationalizationHelper.getString("Do_you_leave_the_group"),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    leaveGroup();
                                }
                            }, true);
                }
            }
        });

        TextView mTitle = (TextView) findViewById(R.id.tv_title_center);
        mTitle.setTextColor(getResources().getColor(R.color.res_title_text));
        mTitle.setText(InternationalizationHelper.getString("face_to_face_create_group"));
    }

    /**
     * Unbinds only when the bind succeeded. It also drops queued refresh messages and nulls the
     * handler, so member replies that arrive later cannot schedule another refresh.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (serviceBound) {
            unbindService(serviceConnection);
        }

        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }
        refreshHandler = null;
    }


    /**
     * Applies the same rule as the title-bar back arrow. Returning true consumes the back key, so
     * the system does not finish the activity by itself.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (TextUtils.isEmpty(inputBuilder) || friendList.size() <= 0 || friendList == null) {
                finish();
            } else {
                DialogUtils.showConfirmCancelable(FaceToFaceCreateGroupActivity.this,
                        InternationalizationHelper.getString("JX_Tip"),
                        InternationalizationHelper.getString("Do_you_leave_the_group"),
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        leaveGroup();
                    }
                }, true);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The same layout that onLocationPermissionSuccess sets again after permission is granted.
     */
    @Override
    public int getLayoutId() {
        return (R.layout.activity_face_to_face_group_layout);
    }
}
