/*
 * Shows one business card with its contact details, a row of four shortcut actions and a
 * collect/uncollect button, filling the views from asynchronous server calls. configView reads the
 * intent extras, then initViews binds the views and picks a load path: the viewer's own card, a
 * card fetched by owner user id together with that owner's profile, or a card fetched by card id
 * with the logged-in user as the profile. The card loaders write into the text views and the
 * shared cardId field. The profile loaders fill currentUser and friend, which the click listener
 * needs before any shortcut acts. The collect button's tag carries the collected state from the
 * loaders to the click handler, and a successful collect or uncollect closes the screen.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.bean.circle.BusinessCard;
import com.britevio.eccalc.ichat.broadcast.MessageBroadcasts;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.ui.QRcodeActivity;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.circle.BaiduMapActivity;
import com.britevio.eccalc.ichat.ui.circle.BusinessCircleActivity;
import com.britevio.eccalc.ichat.ui.message.ChatActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * mContext and mConfig, used below, are not declared here, so they come from BaseActivity; results
 * from MyCardActivity come back through onActivityResult under request codes 1001 and 1002.
 */
public class BusinessCardDetailActivity extends BaseActivity {
    private LinearLayout fourIconLayout;
    private TextView locationTextView;
    private TextView codeTextView;
    private TextView friendTextView;
    private TextView msgTextView;
    private TextView cardInfoView;
    private TextView phoneTextView;
    private TextView callTextView;
    private TextView emailTextView;
    private TextView addressTextView;
    private TextView netAddressTextView;
    private TextView companyTextView;
    @BindView(R.id.industry_title_view)
    TextView industryTitleView;
    @BindView(R.id.industry_view)
    TextView industryTextView;

    private TextView accidTextView;
    private TextView toYouTextView;

    private TextView nameView;
    private TextView jobContentView;
    private TextView phoneContentView;
    private TextView callContentView;
    private TextView emailContentView;
    private TextView addressContentView;
    private TextView netAddressContentView;
    private TextView companyContentView;
    private Button nextStepButton;

    /**
     * The user the shortcut row acts on: the login user on the own-card and card-id paths, or the
     * profile returned by loadUserInfo; while it is null every shortcut click returns without
     * effect.
     */
    private User currentUser;
    /**
     * Local contact entry for cardUserId, filled only by syncFriendRemark; the message shortcut
     * does nothing while it is null.
     */
    private Friend friend;

    /**
     * Owner user id from the intent; when empty the screen loads the card by id instead, and the
     * friend-circle shortcut still passes this value on as it is.
     */
    private String cardUserId;
    /**
     * Starts as the intent's card id and is overwritten by loadCardByUserId and updateCollectState
     * with server values; collect and uncollect requests send whatever it holds at click time.
     */
    private String cardId;

    private boolean isDetail = false;
    /**
     * Own-card mode: adds the edit action in the title bar, loads the card by the login user's id,
     * never reveals the collect button and disables the message shortcut.
     */
    private boolean isMyself = false;

    private int showCode;// 1 时隐藏四个图标按钮
    /**
     * Only read by syncFriendRemark, which skips the sync when the profile's user id equals this
     * value.
     */
    private String currentUserId;

    @Override
    public int getLayoutId() {
        return R.layout.activity_businesscarddetail;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        isDetail = getIntent().getBooleanExtra("isdetail", false);
        isMyself = getIntent().getBooleanExtra("myself", false);
        cardUserId = getIntent().getStringExtra("carduserid");
        cardId = getIntent().getStringExtra("cardid");

        initViews();
    }

    /**
     * Binds views, sets localized labels and wires listeners before starting any request, so the
     * asynchronous results only ever overwrite content views that already exist.
     */
    private void initViews() {
        ThemeUtil.tintImageView((ImageView)findViewById(R.id.iv_title_left));
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleView =  findViewById(R.id.tv_title_center);
        titleView.setTextColor(ThemeUtil.getTitleTextColor());
        titleView.setText(InternationalizationHelper.getString("CARD_CARD")) ;

        // Only the own card gets the edit action; currentUser is the login user here, so the
        // shortcuts act on the viewer.
        if (isMyself) {
            TextView rightTextView =  findViewById(R.id.tv_title_right);
            rightTextView.setTextColor(ThemeUtil.getTitleTextColor());
            rightTextView.setText(InternationalizationHelper.getString("CARD_CARDEDIT"));
            rightTextView.setOnClickListener(clickListener);

            currentUser = MyApplication.getApp().getLoginUser();
        }

        nameView = findViewById(R.id.user_name_view);

        jobContentView = findViewById(R.id.job_content_view);

        locationTextView = findViewById(R.id.locationtext);
        codeTextView = findViewById(R.id.codetext);
        friendTextView = findViewById(R.id.friendtext);
        msgTextView = findViewById(R.id.msgtext);
        cardInfoView = findViewById(R.id.cardinfo);

        phoneTextView = findViewById(R.id.phonetext);
        callTextView = findViewById(R.id.calltext);
        emailTextView = findViewById(R.id.emailtext);
        addressTextView = findViewById(R.id.addresstext);
        nextStepButton = findViewById(R.id.next_step_btn);

        fourIconLayout = findViewById(R.id.four_icon_layout);

        toYouTextView = findViewById(R.id.toyou_text);
        netAddressTextView = findViewById(R.id.net_address_text);
        companyTextView = findViewById(R.id.company_name);

        accidTextView = findViewById(R.id.toyouContentView);
        phoneContentView = findViewById(R.id.phoneContentView);
        callContentView = findViewById(R.id.calltextContenView);
        emailContentView = findViewById(R.id.emailtextContenView);
        addressContentView = findViewById(R.id.addressContenView);
        netAddressContentView = findViewById(R.id.net_address_ContenView);
        companyContentView = findViewById(R.id.company_name_ContenView);

        // Any value other than 1, including the default 0 when the extra is absent, keeps the
        // shortcut row visible.
        showCode = getIntent().getIntExtra("show_code", 0);

        if (showCode == 1) {
            fourIconLayout.setVisibility(View.GONE);
        }

        locationTextView.setText(InternationalizationHelper.getString("JXUserInfoVC_Loation"));
        codeTextView.setText(InternationalizationHelper.getString("JXQR_QRImage"));
        friendTextView.setText(InternationalizationHelper.getString("CIRCLE_OF_FRIEND"));
        msgTextView.setText(InternationalizationHelper.getString("JXUserInfoVC_SendMseeage"));
        cardInfoView.setText(InternationalizationHelper.getString("CARD_CARDINFO"));

        // Each label ends with a space (or ": " for industry) so it reads as "Label value" beside
        // its content view.
        toYouTextView.setText(InternationalizationHelper.getString("JX_id_no") + " ");
        phoneTextView.setText(InternationalizationHelper.getString("JX_business_mobile_phone") + " ");
        callTextView.setText(InternationalizationHelper.getString("JX_business_call") + " ");
        emailTextView.setText(InternationalizationHelper.getString("JX_business_email") + " ");
        companyTextView.setText(InternationalizationHelper.getString("JX_business_company") + " ");
        netAddressTextView.setText(InternationalizationHelper.getString("JX_business_net_address") + " ");
        addressTextView.setText(InternationalizationHelper.getString("JX_business__address") + " ");
        industryTitleView.setText(InternationalizationHelper.getString("industry") + ": ");

        nextStepButton.setText(InternationalizationHelper.getString("CARD_CARDCOLLECT"));
        // The button starts hidden; only a successful loadCardById or updateCollectState reveals
        // it, so on the own card it stays hidden.
        nextStepButton.setVisibility(View.GONE);
        nextStepButton.setOnClickListener(clickListener);

        findViewById(R.id.locationlayout).setOnClickListener(clickListener);
        findViewById(R.id.codelayout).setOnClickListener(clickListener);
        findViewById(R.id.friendlayout).setOnClickListener(clickListener);
        findViewById(R.id.msglayout).setOnClickListener(clickListener);

        // Example: myself false with carduserid "u1" runs loadCardByUserId("u1") and loadUserInfo
        // side by side; carduserid absent runs loadCardById with the cardid extra and takes the
        // login user as currentUser.
        if (isMyself) {
            loadMyCard();
        } else {
            if (TextUtils.isEmpty(cardUserId)) {
                loadCardById();
            } else {
                loadCardByUserId(cardUserId);
            }

            // The same test is repeated so that each path gets both its card load and its profile
            // source.
            if (TextUtils.isEmpty(cardUserId)) {
                loadCurrentUser();
            } else {
                loadUserInfo();
            }
        }
    }

    /**
     * Left empty; all loading is started from initViews.
     */
    @Override
    public void initData() {

    }

    /**
     * Shared by the title-bar edit action, the collect button and the four shortcut layouts, and
     * dispatched on the clicked view's id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_title_right:
                    // The editor is started with 1002, and onActivityResult writes the returned
                    // card straight into the views without asking the server again.
                    Intent addCardIntent = new Intent(BusinessCardDetailActivity.this, MyCardActivity.class);
                    startActivityForResult(addCardIntent, 1002);
                    break;
                case R.id.codelayout:  // 二维码
                    // currentUser can still be null while loadUserInfo is pending or after it
                    // returned nothing, so the click is ignored.
                    if (null == currentUser) {
                        return;
                    }

                    // Outside own-card mode, a profile whose id equals the viewer's id shows a
                    // notice instead of opening the viewer's own screens.
                    if (!isMyself && (MyApplication.getApp().getUserId().equals(currentUser.getUserId()))) {
                        ToastUtils.showToast(BusinessCardDetailActivity.this, InternationalizationHelper.getString("JX_please_show_imnotice"));
                        return;
                    }

                    // The QR screen gets a user (not group) code built from currentUser's id and
                    // nickname.
                    Intent codeIntent = new Intent(getApplicationContext(), QRcodeActivity.class);
                    codeIntent.putExtra("isgroup", false);
                    codeIntent.putExtra("userid",currentUser.getUserId());
                    codeIntent.putExtra("name", currentUser.getNickName());
                    startActivity(codeIntent);
                    break;

                case R.id.friendlayout:  // 朋友圈

                    if (null == currentUser) {
                        return;
                    }

                    if (!isMyself && (MyApplication.getApp().getUserId().equals(currentUser.getUserId()))) {
                        ToastUtils.showToast(BusinessCardDetailActivity.this, InternationalizationHelper.getString("JX_please_show_imnotice"));
                        return;
                    }

                    Intent friendIntent = new Intent(BusinessCardDetailActivity.this, BusinessCircleActivity.class);
                    // Circle type 1 with the card owner id taken from cardUserId, not from
                    // currentUser, while the nickname comes from currentUser.
                    friendIntent.putExtra("circle_type", 1);
                    friendIntent.putExtra("userId", cardUserId);
                    friendIntent.putExtra("nickName", currentUser.getNickName());
                    Log.e("circle", cardUserId + "-----" + currentUser.getNickName());
                    startActivity(friendIntent);
                    break;

                case R.id.locationlayout:  // 地理位置

                    if (null == currentUser) {
                        return;
                    }

                    if (!isMyself && (MyApplication.getApp().getUserId().equals(currentUser.getUserId()))) {
                        ToastUtils.showToast(BusinessCardDetailActivity.this, InternationalizationHelper.getString("JX_please_show_imnotice"));
                        return;
                    }

                    // Coordinates come from currentUser's login log, and a zero in either one
                    // counts as a position not shared: latitude 31.2 with longitude 0 shows the
                    // notice and opens no map.
                    double latitude = 0;
                    double longitude = 0;
                    if (null != currentUser && null != currentUser.getLoginLog()) {
                        latitude = currentUser.getLoginLog().getLatitude();
                        longitude = currentUser.getLoginLog().getLongitude();
                    }
                    if (latitude == 0 || longitude == 0) {
                        ToastUtils.showToast(mContext, InternationalizationHelper.getString("JX_this_friend_not_open_position"));
                        return;
                    }
                    Intent intent = new Intent(mContext, BaiduMapActivity.class);
                    intent.putExtra("userName", currentUser.getNickName());
                    intent.putExtra("latitude", latitude);
                    intent.putExtra("longitude", longitude);
                    startActivity(intent);
                    break;

                case R.id.msglayout:  // 消息

                    if (null == currentUser) {
                        return;
                    }

                    // Messaging oneself is not offered, so the own card ignores this shortcut.
                    if (isMyself) {
                        return;
                    }

                    if (!isMyself && (MyApplication.getApp().getUserId().equals(currentUser.getUserId()))) {
                        ToastUtils.showToast(BusinessCardDetailActivity.this, InternationalizationHelper.getString("JX_please_show_imnotice"));
                        return;
                    }

                    // friend stays null when the owner is not in the local contact table or the
                    // profile has not been synced yet.
                    if (null == friend) {
                        return;
                    }

                    // Both message broadcasts go out before ChatActivity is opened with the
                    // friend's user id.
                    MessageBroadcasts.sendMessageUiUpdate(BusinessCardDetailActivity.this);
                    MessageBroadcasts.sendMessageNumReset(BusinessCardDetailActivity.this);

                    Intent msgIntent = new Intent(mContext, ChatActivity.class);
                    msgIntent.putExtra("friend_user_id", friend.getUserId());
                    startActivity(msgIntent);
                    break;

                case R.id.next_step_btn:

                    // Tag "1" is set by updateCollectState when the server reports the card as
                    // collected, and "2" by loadCardById; both uncollect. A null tag, meaning no
                    // collected state was seen, collects.
                    String status = (String) v.getTag();

                    if ("1".equals(status)) {
                        cancelCollectCard();
                    } else if ("2".equals(status)) {
                        cancelCollectCard();
                    } else {
                        collectCard();
                    }

                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data, such as backing out of the editor, triggers nothing, so after
        // 1001 a still-missing own card stays blank.
        if (null == data) {
            return;
        }

        switch (requestCode) {
            // 1001 comes from loadMyCard finding no card, so the card is fetched again after the
            // editor returns.
            case 1001:
                loadMyCard();
                break;
            case 1002:

                Bundle extras = data.getExtras();
                // The editor is expected to return the edited card under MY_CARD; the phone is
                // shown as the raw cell number without the area-code prefix the loaders add, and
                // accid and collect state are left as they were.
                BusinessCard card = (BusinessCard) extras.get("MY_CARD");

                nameView.setText(card.getName());
                showJobLine(card);
                phoneContentView.setText(card.getTelCell());
                callContentView.setText(card.getTelWork());
                emailContentView.setText(card.getEmail());

                String company = card.getCompany();
                companyContentView.setText(company);
                if (!TextUtils.isEmpty(company)) {
                    cardInfoView.setText(company);
                } else {
                    cardInfoView.setText(InternationalizationHelper.getString("Unfilled_Company"));
                }

                addressContentView.setText(card.getAddr());
                netAddressContentView.setText(card.getWebsite());
                industryTextView.setText(card.getBusiness());
                break;
            default:
                break;
        }
    }

    /**
     * The parameter holds the owner's user id and is sent as userId to the by-user endpoint; the
     * cancel listener only dismisses the dialog and does not touch the request.
     */
    private void loadCardByUserId(String mCardId) {
        // Offline, a toast is shown and nothing is requested, so the screen keeps only its labels.
        if (!MyApplication.getApp().isNetworkActive()) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_NetWorkError"));
            return;
        }

        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });

        HashMap<String, String> map = new HashMap<>();
        map.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        map.put("userId", mCardId);
        ApiClient.get()
                .url(mConfig.CARD_GET_BY_USER)
                .params(map)
                .build()
                .execute(new JsonCallback<BusinessCard>(BusinessCard.class) {
                    @Override
                    public void onSuccess(DataResponse<BusinessCard> response) {
                        DialogUtils.dismissProgress();
                        final BusinessCard card = response.getInstance();

                        // With no card in the response the views stay empty and no collect state
                        // is queried, so the button stays hidden.
                        if (null == card) {
                            return;
                        }

                        emailContentView.setText(card.getEmail());

                        // With area code "44" and cell "123456" the view shows "+44123456";
                        // without an area code only the cell number appears.
                        if (!TextUtils.isEmpty(card.getAreaCode())) {
                            phoneContentView.setText("+" + card.getAreaCode() + card.getTelCell());
                        } else {
                            phoneContentView.setText(card.getTelCell());
                        }

                        phoneContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // ACTION_DIAL opens the dialer with the number filled in, built
                                // the same way as the shown text, e.g. "tel:+44123456"; it does
                                // not place the call.
                                Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (TextUtils.isEmpty(card.getAreaCode()) ? "" : "+" + card.getAreaCode()) + card.getTelCell()));
                                startActivity(i);
                            }
                        });

                        callContentView.setText(card.getTelWork());
                        nameView.setText(card.getName());
                        // The name view's tag keeps the server card id.
                        nameView.setTag(card.getId());

                        showJobLine(card);

                        final String company = card.getCompany();
                        companyContentView.setText(company);
                        if (!TextUtils.isEmpty(company)) {
                            cardInfoView.setText(company);
                        } else {
                            cardInfoView.setText(InternationalizationHelper.getString("Unfilled_Company"));
                        }

                        addressContentView.setText(card.getAddr());
                        netAddressContentView.setText(card.getWebsite());
                        industryTextView.setText(card.getBusiness());

                        // The card id is preferred and the record id is the fallback: cardId null
                        // with id "c9" leaves the field as "c9".
                        cardId = card.getCardId();
                        if (cardId == null) {
                            cardId = card.getId();
                        }

                        // An empty or null accid is shown as an empty string.
                        accidTextView.setText(TextUtils.isEmpty(card.getAccid()) ? "" : card.getAccid());

                        // The record id, not the resolved cardId field, is what the collect-state
                        // request sends.
                        updateCollectState(card.getUserId(), card.getId());
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        DialogUtils.dismissProgress();
                        ToastUtils.showUnknownError(BusinessCardDetailActivity.this);
                    }
                });
    }

    /**
     * Same endpoint as loadCardByUserId, queried with the login user's id.
     */
    private void loadMyCard() {
        if (!MyApplication.getApp().isNetworkActive()) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_NetWorkError"));
            return;
        }

        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });

        HashMap<String, String> map = new HashMap<>();
        map.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        map.put("userId", MyApplication.getApp().getUserId());
        ApiClient.get()
                .url(mConfig.CARD_GET_BY_USER)
                .params(map)
                .build()
                .execute(new JsonCallback<BusinessCard>(BusinessCard.class) {
                    @Override
                    public void onSuccess(DataResponse<BusinessCard> response) {
                        DialogUtils.dismissProgress();
                        BusinessCard card = response.getInstance();

                        // The viewer has no card yet, so the editor opens with 1001 and
                        // onActivityResult reloads after it returns with data.
                        if (null == card) {
                            Intent addCardIntent = new Intent(BusinessCardDetailActivity.this, MyCardActivity.class);
                            startActivityForResult(addCardIntent, 1001);
                            return;
                        }

                        emailContentView.setText(card.getEmail());

                        if (!TextUtils.isEmpty(card.getAreaCode())) {
                            phoneContentView.setText("+" + card.getAreaCode() + card.getTelCell());
                        } else {
                            phoneContentView.setText(card.getTelCell());
                        }

                        callContentView.setText(card.getTelWork());
                        nameView.setText(card.getName());
                        nameView.setTag(card.getId());

                        String company = card.getCompany();
                        companyContentView.setText(company);
                        if (!TextUtils.isEmpty(company)) {
                            cardInfoView.setText(company);
                        } else {
                            cardInfoView.setText(InternationalizationHelper.getString("Unfilled_Company"));
                        }

                        showJobLine(card);

                        addressContentView.setText(card.getAddr());
                        netAddressContentView.setText(card.getWebsite());
                        industryTextView.setText(card.getBusiness());

                        // On the own card the accid comes from the login user, not from the card.
                        User user = MyApplication.getApp().getLoginUser();
                        String accid = user.getAccid();
                        accidTextView.setText(accid);
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        DialogUtils.dismissProgress();
                        ToastUtils.showUnknownError(BusinessCardDetailActivity.this);
                    }
                });
    }

    /**
     * Sets currentUser synchronously from the application's login user, with no request.
     */
    private void loadCurrentUser() {
        currentUser = MyApplication.getApp().getLoginUser();
    }

    /**
     * Uses the newShopApi client with neither a network check nor a progress dialog; a failure
     * only shows a toast and leaves currentUser as it was.
     */
    private void loadUserInfo() {
        Map<String, String> map = new HashMap<>();
        map.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        map.put("userId", cardUserId);
        ApiClient.newShopApi()
                .url(mConfig.USER_GET_URL)
                .params(map)
                .build()
                .execute(new JsonCallback<User>(User.class) {
                    @Override
                    public void onSuccess(DataResponse<User> response) {
                        // Assigned even when the response carries no user, so an empty lookup
                        // leaves the shortcuts inert.
                        currentUser = response.getInstance();
                        if (null != response.getInstance()) {
                            // The title switches from the generic card label to the owner's
                            // nickname.
                            TextView titleView =  findViewById(R.id.tv_title_center);
                            titleView.setTextColor(ThemeUtil.getTitleTextColor());
                            titleView.setText(currentUser.getNickName()) ;
                            syncFriendRemark(currentUser);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        ToastUtils.showUnknownError(mContext);
                    }
                });
    }

    /**
     * Fetches by the intent's card id; on this path currentUser is the login user from
     * loadCurrentUser.
     */
    private void loadCardById() {
        if (!MyApplication.getApp().isNetworkActive()) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_NetWorkError"));
            return;
        }

        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });

        HashMap<String, String> map = new HashMap<>();
        map.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        map.put("id", cardId);
        ApiClient.get()
                .url(mConfig.CARD_GET_BY_ID)
                .params(map)
                .build()
                .execute(new JsonCallback<BusinessCard>(BusinessCard.class) {
                    @Override
                    public void onSuccess(DataResponse<BusinessCard> response) {
                        BusinessCard card = response.getInstance();

                        // With no card the views stay empty and the button stays hidden, but the
                        // remark sync still runs with currentUser.
                        if (null == card) {
                            DialogUtils.dismissProgress();
                            syncFriendRemark(currentUser);
                            return;
                        }

                        nextStepButton.setVisibility(View.VISIBLE);
                        emailContentView.setText(card.getEmail());
                        // This path shows the cell number without any area-code prefix.
                        phoneContentView.setText(card.getTelCell());
                        callContentView.setText(card.getTelWork());
                        nameView.setText(card.getName());
                        // Here the name tag is the intent's card id rather than a server id.
                        nameView.setTag(cardId);
                        String company = card.getCompany();
                        companyContentView.setText(company);
                        if (!TextUtils.isEmpty(company)) {
                            cardInfoView.setText(company);
                        } else {
                            cardInfoView.setText(InternationalizationHelper.getString("Unfilled_Company"));
                        }

                        addressContentView.setText(card.getAddr());
                        accidTextView.setText(TextUtils.isEmpty(card.getAccid()) ? "" : card.getAccid());
                        showJobLine(card);
                        netAddressContentView.setText(card.getWebsite());
                        industryTextView.setText(card.getBusiness());
                        DialogUtils.dismissProgress();
                        nextStepButton.setVisibility(View.VISIBLE);
                        // A card opened by id is treated as already collected, so tag "2" makes
                        // the button uncollect it.
                        nextStepButton.setTag("2");
                        nextStepButton.setText(InternationalizationHelper.getString("CARD_CARDCANCEL"));
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        DialogUtils.dismissProgress();
                        ToastUtils.showUnknownError(BusinessCardDetailActivity.this);
                    }
                });
    }

    /**
     * Keeps the local contact's remark and nickname in step with the server nickname; it also
     * stores the contact in friend, which the message shortcut needs.
     */
    private void syncFriendRemark(User user) {
        if (user == null) {
            return;
        }
        // No sync when the profile's id equals currentUserId.
        if (user.getUserId().equals(currentUserId)) {
            return;
        }

        // Looked up by the login user's id and cardUserId, not by the passed user's id.
        friend = FriendDao.getInstance().getFriend(MyApplication.getApp().getUserId(), cardUserId);
        // Example: remark "Bob" with server nickname "Robert" sets both remark and nickname to
        // "Robert" and saves; a matching remark saves nothing, though friend is still kept.
        if (friend != null && !user.getNickName().equals(friend.getRemarkName())) {
            friend.setRemarkName(user.getNickName());
            friend.setNickName(user.getNickName());
            FriendDao.getInstance().createOrUpdateFriend(friend);
        }
    }

    /**
     * Sends the viewer's id and the cardId field as it stands at click time; success closes the
     * screen, failure shows a toast and leaves it open.
     */
    private void collectCard() {
        if (!MyApplication.getApp().isNetworkActive()) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_NetWorkError"));
            return;
        }

        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });

        final String name = (String) nameView.getTag();
        HashMap<String, String> map = new HashMap<>();
        map.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        map.put("userId", MyApplication.getApp().getUserId());
        map.put("cardId", cardId);
        ApiClient.get()
                .url(mConfig.CARD_COLLECT)
                .params(map)
                .build()
                .execute(new JsonCallback<Void>(Void.class) {
                    @Override
                    public void onSuccess(DataResponse<Void> response) {
                        DialogUtils.dismissProgress();
                        BusinessCardDetailActivity.this.finish();
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        DialogUtils.dismissProgress();
                        ToastUtils.showUnknownError(BusinessCardDetailActivity.this);
                    }
                });
    }

    /**
     * Same request shape as collectCard against the uncollect endpoint, and it likewise closes the
     * screen on success.
     */
    private void cancelCollectCard() {
        if (!MyApplication.getApp().isNetworkActive()) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_NetWorkError"));
            return;
        }

        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });

        final String name = (String) nameView.getTag();
        HashMap<String, String> map = new HashMap<>();
        map.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        map.put("userId", MyApplication.getApp().getUserId());
        map.put("cardId", cardId);
        ApiClient.get()
                .url(mConfig.CARD_CANCEL_COLLECT)
                .params(map)
                .build()
                .execute(new JsonCallback<Void>(Void.class) {
                    @Override
                    public void onSuccess(DataResponse<Void> response) {
                        DialogUtils.dismissProgress();
                        BusinessCardDetailActivity.this.finish();
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        DialogUtils.dismissProgress();
                        ToastUtils.showUnknownError(BusinessCardDetailActivity.this);
                    }
                });
    }

    /**
     * The cardId parameter shadows the field, so the request sends the passed value and the field
     * changes only through the this-qualified write below.
     */
    private void updateCollectState(final String cardUserId, final String cardId) {
        if (!MyApplication.getApp().isNetworkActive()) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_NetWorkError"));
            return;
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        map.put("userId", MyApplication.getApp().getUserId());
        map.put("cardId", cardId);
        ApiClient.get()
                .url(mConfig.CARD_COLLECT_STATE)
                .params(map)
                .build()
                .execute(new JsonCallback<BusinessCard>(BusinessCard.class) {
                    @Override
                    public void onSuccess(DataResponse<BusinessCard> response) {
                        // 1 代表已收藏
                        DialogUtils.dismissProgress();
                        // Any successful reply reveals the button, whatever the collected state.
                        nextStepButton.setVisibility(View.VISIBLE);
                        BusinessCard card = response.getInstance();
                        if (null != card) {
                            // When the reply carries a card, its card id replaces the field that
                            // later collect and uncollect requests send.
                            BusinessCardDetailActivity.this.cardId = card.getCardId();
                        }

                        // The collected state is read from the response code, not the body: code 1
                        // gives the cancel label and tag "1"; any other code, e.g. 0, gives the
                        // collect label and leaves the tag unset, so a click collects.
                        int type = response.getCode();
                        if (type == 1) {
                            nextStepButton.setText(InternationalizationHelper.getString("CARD_CARDCANCEL"));
                            nextStepButton.setTag(type + "");
                        } else {
                            nextStepButton.setText(InternationalizationHelper.getString("CARD_CARDCOLLECT"));
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        DialogUtils.dismissProgress();
                        ToastUtils.showUnknownError(BusinessCardDetailActivity.this);
                    }
                });
    }

    /** Department|title when both are set, otherwise whichever is set, or nothing. */
    private void showJobLine(BusinessCard card) {
        // "Sales" and "Manager" give "Sales|Manager"; only "Manager" gives "Manager"; both empty
        // give "".
        if(!TextUtils.isEmpty(card.getDepartment()) && !TextUtils.isEmpty(card.getTitle())){
            jobContentView.setText(card.getDepartment() + "|" + card.getTitle());
        }else {
            jobContentView.setText((TextUtils.isEmpty(card.getDepartment()) ? "" : card.getDepartment()) + (TextUtils.isEmpty(card.getTitle()) ? "" : card.getTitle()));
        }
    }
}
