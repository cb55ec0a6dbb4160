/*
 * Shows the user's privacy options as switches. Three are held on the server (allow follow, allow
 * greeting, friend verification), together with the hide-personal-info switch, and three are kept
 * only on the device (encrypted chat, input state, vibration). initData starts a server fetch and
 * meanwhile restores the device switches from shared preferences, attaching a listener that writes
 * each change back at once. A successful fetch goes through applySettings, which sets the server
 * switches and caches three of their values; those switches reach the server only when Save runs
 * saveSettings. initViews must have filled the switch fields before initData or applySettings use
 * them.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.PrivacySetting;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.SharedPrefsUtils;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.SwitchButton;

import java.util.HashMap;

import okhttp3.Call;

public class PrivacySettingActivity extends BaseActivity {

    /**
     * Filled by findViewById in initViews, unlike the Butter Knife fields below.
     */
    private TextView followText, sayHiText, friendVerifyText, encryptText, inputStateText, shakeText;
    private SwitchButton attentionSwitch, greetSwitch, verifySwitch, encryptSwitch, inputStateSwitch, shakeSwitch;
    private String userId;
    /**
     * Cached "isEncrypt" preference as the text "true" or "false"; it stays null when the
     * preference has never been written.
     */
    private String encryptFlag;
    @BindView(R.id.show_private_textview)
    TextView showPrivateTextview;
    @BindView(R.id.private_info_switchbtn)
    SwitchButton privateInfoSwitchbtn;

    @BindView(R.id.saveBtn)
    Button saveBtn;

    @Override
    public void configView(Bundle savedInstanceState) {
        mImmersionBar.statusBarColor(R.color.white)
                .statusBarDarkFont(true)
                .fitsSystemWindows(true)
                .init();
        findViewById(R.id.iv_common_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvTitle = findViewById(R.id.tv_common_title);
        tvTitle.setText(InternationalizationHelper.getString("JX_PrivacySettings"));
        // The user id is appended to the per-user preference keys for input state and vibration.
        userId = MyApplication.getApp().getUserId();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        followText = (TextView) findViewById(R.id.arrowGZ_text);
        sayHiText = (TextView) findViewById(R.id.arrowDZH_text);
        friendVerifyText = (TextView) findViewById(R.id.addFriend_text);
        shakeText = (TextView) findViewById(R.id.tv_shake);
        encryptText = (TextView) findViewById(R.id.isEncrypt_text);
        inputStateText = (TextView) findViewById(R.id.tv_input_state);

        followText.setText(InternationalizationHelper.getString("JXSettings_AllowFollow"));
        sayHiText.setText(InternationalizationHelper.getString("JXSettings_AllowSayHi"));
        friendVerifyText.setText(InternationalizationHelper.getString("JXSettings_FirendVerify"));
        encryptText.setText(InternationalizationHelper.getString("DES_CHAT"));
        inputStateText.setText(InternationalizationHelper.getString("LET_OTHER_KNOW"));
        shakeText.setText(InternationalizationHelper.getString("JX_Whether to turn on the vibration"));
        showPrivateTextview.setText(InternationalizationHelper.getString("JX_hiding_personal_info"));
        saveBtn.setText(InternationalizationHelper.getString("JX_Save"));

        attentionSwitch = (SwitchButton) findViewById(R.id.mSbAttention);
        greetSwitch = (SwitchButton) findViewById(R.id.mSbGreet);
        verifySwitch = (SwitchButton) findViewById(R.id.mSbVerify);
        encryptSwitch = (SwitchButton) findViewById(R.id.mSbEncrypt);
        inputStateSwitch = (SwitchButton) findViewById(R.id.mSbInputState);
        shakeSwitch = (SwitchButton) findViewById(R.id.mSbzhendong);
    }

    @Override
    public void initData() {
        // The fetch returns through a callback, so the device switches below are set and get their
        // listeners before the server values arrive.
        requestSettings();

        // encryptFlag is still null here and serves as the default, so a missing preference leaves
        // the switch off. Only the exact string "true" turns it on.
        encryptFlag = SharedPrefsUtils.getString(this, "isEncrypt", encryptFlag);
        if (TextUtils.isEmpty(encryptFlag)) {
            encryptSwitch.setChecked(false);
        } else {
            if (encryptFlag.equals("true")) {
                encryptSwitch.setChecked(true);
            } else {
                encryptSwitch.setChecked(false);
            }
        }

        // Keys are per user; for example, user 10001 reads "INPUT_STATE10001". A missing key means
        // off.
        boolean inputState = SharedPrefsUtils.getBoolean(this, "INPUT_STATE" + userId, false);
        inputStateSwitch.setChecked(inputState);

        boolean shakeState = SharedPrefsUtils.getBoolean(this, "ZHEN_DONG" + userId, false);
        shakeSwitch.setChecked(shakeState);
        // Listeners are attached after setChecked, so restoring the saved state writes nothing
        // back.
        encryptSwitch.setOnCheckedChangeListener(switchListener);
        inputStateSwitch.setOnCheckedChangeListener(switchListener);
        shakeSwitch.setOnCheckedChangeListener(switchListener);

    }

    private void requestSettings() {
        // Cancelling this dialog only hides it. The request keeps running, and its callback can
        // still apply the settings.
        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInter) {
                DialogUtils.dismissProgress();
            }
        });
        HashMap<String, String> params = new HashMap();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("userId", MyApplication.getApp().getUserId());
        ApiClient.newShopApi().url(mConfig.privacySettingUrl).params(params).build().execute(new JsonCallback<PrivacySetting>(PrivacySetting.class) {
            @Override
            public void onSuccess(DataResponse<PrivacySetting> response) {
                DialogUtils.dismissProgress();
                // Any code other than 1 shows a data error. The server switches are then left
                // untouched, and applySettings never attaches their listeners.
                if (response.getCode() != 1) {
                    ToastUtils.showDataError(PrivacySettingActivity.this);
                    return;
                }
                applySettings(response.getInstance());
            }

            @Override
            public void onError(Call call, Exception error) {
                DialogUtils.dismissProgress();
                ToastUtils.showUnknownError(PrivacySettingActivity.this);
                // A failed fetch also leaves the screen through onBackPressed.
                onBackPressed();
            }
        });
    }

    private void saveSettings() {
        // Cancelling this dialog calls the base class's cancelAll with the tag "saveConfig".
        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInter) {
                cancelAll("saveConfig");
            }
        });

        HashMap<String, String> params = new HashMap();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("userId", MyApplication.getApp().getUserId());
        // Each switch is sent as "1" when on and "0" when off.
        params.put("allowAtt", attentionSwitch.isChecked() ? "1" : "0");
        params.put("allowGreet", greetSwitch.isChecked() ? "1" : "0");
        params.put("friendsVerify", verifySwitch.isChecked() ? "1" : "0");
        // openInfo is inverted: a checked hide switch sends "0". This matches applySettings, which
        // checks the switch when openInfo is 0.
        params.put("openInfo", privateInfoSwitchbtn.isChecked() ? "0" : "1");

        ApiClient.newShopApi().url(mConfig.updatePrivacySettingUrl).params(params).build().execute(new JsonCallback<Void>(Void.class) {
            @Override
            public void onSuccess(DataResponse<Void> response) {
                DialogUtils.dismissProgress();
                // Any other code shows the server's own message as the toast.
                if (response.getCode() == 1) {
                    ToastUtils.showToast(PrivacySettingActivity.this.mContext, InternationalizationHelper.getString("JXAlert_UpdateOK"));
                } else {
                    ToastUtils.showToast(PrivacySettingActivity.this, response.getMsg());
                }
            }

            @Override
            public void onError(Call call, Exception error) {
                DialogUtils.dismissProgress();
                ToastUtils.showUnknownError(PrivacySettingActivity.this);
            }
        });
    }

    /**
     * A null payload changes nothing. The three server flags are cached in preferences under the
     * same names the request uses, then copied onto the switches, where 1 means checked.
     */
    private void applySettings(PrivacySetting setting) {
        if (setting == null) return;
        SharedPrefsUtils.putInt(this, "allowAtt", setting.getAllowAtt());
        SharedPrefsUtils.putInt(this, "allowGreet", setting.getAllowGreet());
        SharedPrefsUtils.putInt(this, "friendsVerify", setting.getFriendsVerify());
        attentionSwitch.setChecked(setting.getAllowAtt() == 1);
        greetSwitch.setChecked(setting.getAllowGreet() == 1);
        verifySwitch.setChecked(setting.getFriendsVerify() == 1);
        privateInfoSwitchbtn.setChecked(setting.getOpenInfo() == 0);

        // Listeners are attached only after the switches are set, so the setChecked calls above do
        // not trigger writes. The three local switches also get theirs in initData.
        attentionSwitch.setOnCheckedChangeListener(switchListener);
        greetSwitch.setOnCheckedChangeListener(switchListener);
        verifySwitch.setOnCheckedChangeListener(switchListener);
        encryptSwitch.setOnCheckedChangeListener(switchListener);
        inputStateSwitch.setOnCheckedChangeListener(switchListener);
        shakeSwitch.setOnCheckedChangeListener(switchListener);
        privateInfoSwitchbtn.setOnCheckedChangeListener(switchListener);
    }

    /**
     * Only the three device switches have cases. Changes to the server switches and the hide
     * switch match no case, so they stay in the views until Save sends them.
     */
    CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            switch (button.getId()) {
                case R.id.mSbEncrypt:
                    if (checked) {
                        encryptFlag = "true";
                    } else {
                        encryptFlag = "false";
                    }
                    // Stored as text, the form initData reads back.
                    SharedPrefsUtils.putString(PrivacySettingActivity.this, "isEncrypt", encryptFlag);
                    break;

                case R.id.mSbInputState:
                    SharedPrefsUtils.putBoolean(PrivacySettingActivity.this, "INPUT_STATE" + userId, checked ? true : false);
                    break;

                case R.id.mSbzhendong:
                    SharedPrefsUtils.putBoolean(PrivacySettingActivity.this, "ZHEN_DONG" + userId, checked ? true : false);
                    break;
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_privacy_setting;
    }

    /**
     * The view binding wires Save taps to this method through a debouncing listener.
     */
    @OnClick(R.id.saveBtn)
    public void onViewClicked() {
        saveSettings();
    }
}
