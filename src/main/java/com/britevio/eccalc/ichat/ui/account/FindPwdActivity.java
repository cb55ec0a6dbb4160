/*
 * Lets the user set a new password using an SMS verification code, in one of two modes chosen by
 * the "isModify" intent extra. In modify mode the signed-in user's area code and phone come from
 * the server and the phone input is hidden. Otherwise the user types the phone, and the area code
 * comes from the local country, a server country lookup or the prefix picker. The send button
 * requests a code and starts a 60-second countdown that CountdownHandler drives by posting
 * messages to itself. Submit validates the fields, then posts the area code, phone, code and
 * transformed new password. The areaCode and phone fields are written by several callbacks and
 * read at send and submit time.
 */
package com.britevio.eccalc.ichat.ui.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Code;
import com.britevio.eccalc.ichat.bean.Prefix;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.call.JsonObjectCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.LoginSession;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.DeviceIdHasher;
import com.britevio.eccalc.ichat.util.LocaleHelper;
import com.briribex.common.util.ResourceUtil;
import com.britevio.eccalc.ichat.util.SharedPrefsUtils;
import com.britevio.eccalc.ichat.util.StringUtils;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

public class FindPwdActivity extends BaseActivity implements View.OnClickListener {

    private EditText phoneEdit;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    private EditText authCodeEdit;
    /**
     * Dialing prefix without the "+". It is overwritten by initViews, loadUserInfo,
     * onActivityResult and the country-lookup message, and every request sends its current value.
     */
    private String areaCode = "61";
    /**
     * countryMessageWhat is the message code for a country-lookup result and differs from the
     * countdown codes 1 and 2. countdownSeconds is the value shown on the send button; each tick
     * lowers it and the reset sets it back to 60.
     */
    private int retryCount = 0, countryMessageWhat = 10000, countdownSeconds = 60;
    private Button sendCodeButton;
    /**
     * In modify mode phone comes from the server; otherwise it is set from the text field only
     * when the send button is pressed. verifyCode holds the code the server returns, while submit
     * reads the typed code instead.
     */
    private String phone, verifyCode;
    private TextView prefixView;
    private Button loginButton;
    private boolean isSubmitting = false;
    private ImageView refreshImageView;
    private ImageView imageView;
    /**
     * Holds the result of the most recent validatePasswords call.
     */
    private boolean passwordsMatch = false;
    private EditText imageCodeEdit;
    private CountdownHandler handler;
    private ImageView flagImageView;
    /**
     * Read from the "isModify" intent extra (default false). It picks the mode and decides what
     * happens after a successful reset.
     */
    private boolean isModify;
    /**
     * These views are assigned directly by FindPwdActivity_ViewBinding, so they must not be
     * private.
     */
    @BindView(R.id.input_image_code_layout)
    LinearLayout inputImageCodeLayout;
    @BindView(R.id.toyou_num_view)
    TextView toyouNumView;
    @BindView(R.id.phone_num_title_view)
    TextView phoneNumTitleView;
    @BindView(R.id.phone_num_view)
    TextView phoneNumView;
    @BindView(R.id.modify_layout)
    LinearLayout modifyLayout;
    @BindView(R.id.input_phone_layout)
    LinearLayout inputPhoneLayout;

    @Override
    public void configView(Bundle savedInstanceState) {
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).fitsSystemWindows(true).init();
        initViews();
    }

    @Override
    public void initData() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_forget_password;
    }

    /**
     * The handler is created first because loadCountryCode's callback posts to it. The image-code
     * row is hidden, and sendVerifyCode is always given an empty image code.
     */
    private void initViews() {

        handler = new CountdownHandler(this);
        inputImageCodeLayout.setVisibility(View.GONE);
        findViewById(R.id.iv_common_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        isModify = getIntent().getBooleanExtra("isModify", false);
        ((TextView)findViewById(R.id.tv_common_title)).setText(InternationalizationHelper.getString("JX_UpdatePassWord"));

        // The country number is turned into a string, so a value of 61 becomes "61" and the prefix
        // view shows "+61".
        areaCode = InternationalizationHelper.getCurrentCountry() + "";
        flagImageView = findViewById(R.id.imge_national_flag);
        flagImageView.setOnClickListener(this);
        prefixView = ((TextView) findViewById(R.id.tv_prefix));
        prefixView.setText("+" + areaCode);
        prefixView.setOnClickListener(this);
        sendCodeButton = ((Button) findViewById(R.id.send_again_btn));
        loginButton = ((Button) findViewById(R.id.login_btn));
        sendCodeButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        phoneEdit = ((EditText) findViewById(R.id.phone_numer_edit));
        passwordEdit = ((EditText) findViewById(R.id.password_edit));
        confirmPasswordEdit = ((EditText) findViewById(R.id.confirm_password_edit));
        authCodeEdit = ((EditText) findViewById(R.id.auth_code_edit));
        imageCodeEdit = findViewById(R.id.image_tv);
        imageView = findViewById(R.id.image_iv);
        refreshImageView = findViewById(R.id.image_iv_refresh);
        refreshImageView.setOnClickListener(this);
        imageView.setOnClickListener(this);

        // Modify mode shows the server-supplied number. The other mode shows the phone input, sets
        // the flag from the local country at once, and may later replace both the area code and
        // the flag when the server lookup answers.
        if(isModify){
            loadUserInfo();
            modifyLayout.setVisibility(View.VISIBLE);
            inputPhoneLayout.setVisibility(View.GONE);
        }else {
            loadFlag(InternationalizationHelper.getCurrentCountry());
            loadCountryCode();

            modifyLayout.setVisibility(View.GONE);
            inputPhoneLayout.setVisibility(View.VISIBLE);
        }
        phoneEdit.setText("");
        phoneEdit.setHint(InternationalizationHelper.getString("JX_InputPhone"));
        toyouNumView.setText("");
        // The account id is shown only when a user is signed in; otherwise the field stays blank.
        if(MyApplication.getApp().getLoginUser() != null){
            toyouNumView.setText(MyApplication.getApp().getLoginUser().getAccid());
        }
        authCodeEdit.setHint(InternationalizationHelper.getString("ENTER_VERIFICATION_CODE"));
        sendCodeButton.setText(InternationalizationHelper.getString("GET_VERIFICATION_CODE"));
        passwordEdit.setHint(InternationalizationHelper.getString("JX_InputNewPassWord"));
        confirmPasswordEdit.setHint(InternationalizationHelper.getString("JX_ConfirmNewPassWord"));
        loginButton.setText(InternationalizationHelper.getString("JX_UpdatePassWord"));
        imageCodeEdit.setHint(InternationalizationHelper.getString("JX_inputImgCode"));
        phoneNumTitleView.setText(InternationalizationHelper.getString("ME_MOBILEPHONE") + " :");

        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
    }


    /**
     * Shows a progress dialog and fetches the profile with the cached access token. On code 1 it
     * copies the area code and phone into the fields and displays the phone. An empty area code
     * shows an error and skips saving it to LoginPrefs, and send and submit later refuse that
     * empty value. The error path posts to the UI thread before dismissing the dialog.
     */
    private void loadUserInfo() {
        DialogUtils.showProgressDefault(this);
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        ApiClient.newShopApi().url(mConfig.USER_GET_URL)
                .params(params)
                .build()
                .execute(new JsonCallback<User>(User.class) {
                    @Override
                    public void onSuccess(DataResponse<User> response) {
                        DialogUtils.dismissProgress();
                        if (response.getCode() == 1) {
                            User u = response.getInstance();
                            areaCode = u.getAreaCode();
                            phone = u.getPhone();
                            phoneNumView.setText(phone);

                            if(TextUtils.isEmpty(areaCode)){
                                ToastUtils.showToast(FindPwdActivity.this, InternationalizationHelper.getString("Error getting country number"));
                                return;
                            }
                            LoginPrefs.getInstance(FindPwdActivity.this).setAreacode(areaCode);
                        } else {
                            ToastUtils.showToast(FindPwdActivity.this, InternationalizationHelper.getString("Error_getting_personal_information"));
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.dismissProgress();
                                ToastUtils.showUnknownError(mContext);// 未知错误
                            }
                        });
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both the prefix text and the flag open the picker with request code 11123. The
            // answer comes back in onActivityResult as result code 110.
            case R.id.tv_prefix:
            case R.id.imge_national_flag:
                Intent prefix = new Intent(this, SelectPrefixActivity.class);
                startActivityForResult(prefix, 11123);
                break;

            case R.id.send_again_btn:
                if (TextUtils.isEmpty(areaCode)) {
                    ToastUtils.showToast(this, InternationalizationHelper.getString("Country_number_cannot_be_empty"));
                    return;
                }

                // Only outside modify mode is the typed number copied into phone. That copy is
                // what submit sends, so edits made after pressing send are not used.
                if(!isModify){
                    phone = phoneEdit.getText().toString();
                }

                if (TextUtils.isEmpty(phone)) {
                    ToastUtils.showToast(this, InternationalizationHelper.getString("Phone_cannot_be_empty"));
                    return;
                }
                sendVerifyCode(phone, "");
                break;
            case R.id.login_btn:
                // Because && stops at the first failure, password errors appear only after the
                // phone and code checks pass.
                if (validatePhoneAndCode()&&   validatePasswords()) {
                    submitNewPassword();
                }
                break;
        }
    }

    /**
     * Builds the reset request from the stored areaCode and phone plus the typed code. The new
     * password is trimmed and passed through DeviceIdHasher.hash, so the plain text is not posted.
     * Cancelling the progress dialog calls cancelAll with the "verifyTelephone" tag.
     */
    private void submitNewPassword() {
        String newPassword = passwordEdit.getText().toString().trim();
        String code = authCodeEdit.getText().toString().trim();

        HashMap<String, String> params = new HashMap<>();
        params.put("areaCode", areaCode);
        params.put("telephone", phone);
        params.put("randcode", code);
        params.put("newPassword", DeviceIdHasher.hash(newPassword));

        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelAll("verifyTelephone");
            }
        });

        ApiClient.newShopApi().url(mConfig.USER_PASSWORD_RESET)
                .params(params)
                .build()
                .execute(new JsonCallback<Void>(Void.class) {
                    @Override
                    public void onSuccess(DataResponse<Void> response) {
                        DialogUtils.dismissProgress();
                        // A null response is reported as a data error before its code is read.
                        if(response == null){
                            ToastUtils.showToast(FindPwdActivity.this, InternationalizationHelper.getString("JX_data_exception"));
                            return;
                        }

                        if (response.getCode() == 1) {
                            Toast.makeText(FindPwdActivity.this, InternationalizationHelper.getString("JXAlert_UpdateOK"), Toast.LENGTH_SHORT).show();
                            // In modify mode the user is logged out. Otherwise the login screen
                            // opens and this screen closes.
                            if(isModify){
                                onModifySuccess();
                            }else{
                                startActivity(new Intent(FindPwdActivity.this, LoginActivity.class));
                                finish();
                            }
                        } else {
                            ToastUtils.showToast(FindPwdActivity.this, InternationalizationHelper.getString("modify_fail"));
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        DialogUtils.dismissProgress();
                        Toast.makeText(FindPwdActivity.this, InternationalizationHelper.getString("JXServer_ErrorNetwork"), Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * Stores the current time under "head_cache" plus the user id, then sends the phone update,
     * then clears login data and broadcasts logout. The access token is read inside
     * updateAccountPhone while its parameters are built, so it is captured before clear() wipes
     * it.
     */
    private void onModifySuccess() {
        String update = "" + TimeUtil.currentTime();
        SharedPrefsUtils.putString(MyApplication.getAppContext(), "head_cache" + MyApplication.getApp().getUserId(), update);

        updateAccountPhone();

        // 退出
        LoginPrefs.getInstance(mContext).clear();
        LoginSession.sendLogoutBroadcast(mContext);
    }

    /**
     * Posts the area code and the phone passed through DeviceIdHasher.hash with the access token.
     * Both callbacks are empty, so the outcome is never reported to the user.
     */
    private void updateAccountPhone() {
        Map<String, String> params = new HashMap<>();
        params.put("telephone", DeviceIdHasher.hash(phone));
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("areaCode", areaCode + "");
        ApiClient.newShopApi().url(mConfig.USER_TELEPHONE_UPDATE)
                .params(params)
                .build()
                .execute(new JsonCallback<String>(String.class){
                    @Override
                    public void onSuccess(DataResponse<String> dataResponse) {
                    }
                    @Override
                    public void onError(Call call, Exception e) {
                    }
                });
    }

    /**
     * Requests an SMS code for the given phone. It sends the saved language (defaulting to the
     * system language), the current areaCode and isRegister "0". On code 1 it disables the send
     * button, starts the countdown with message 1 and keeps the returned code. On any other code
     * it shows the server's message.
     */
    private void sendVerifyCode(String phone, String imgCode) {
        Map<String, String> params = new HashMap<>();
        params.put("language", LocaleHelper.readLanguage(this, Locale.getDefault().getLanguage()));
        params.put("areaCode", areaCode);
        params.put("telephone", phone);
        params.put("imgCode", imgCode);
        params.put("isRegister", String.valueOf(0));
        params.put("version", "0");
        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelAll("verifyTelephone");
            }
        });
        ApiClient.newShopApi().url(mConfig.SEND_AUTH_CODE)
                .params(params)
                .build()
                .execute(new JsonCallback<Code>(Code.class) {

                    @Override
                    public void onSuccess(DataResponse<Code> response) {
                        DialogUtils.dismissProgress();
                        if (response.getCode() == 1) {
                            sendCodeButton.setEnabled(false);
                            handler.sendEmptyMessage(1);
                            verifyCode = response.getInstance().getCode();
                            return;
                        } else {
                            Toast.makeText(FindPwdActivity.this, response.getMsg(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        DialogUtils.dismissProgress();
                        Toast.makeText(FindPwdActivity.this, InternationalizationHelper.getString("JXServer_ErrorNetwork"), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Checks the stored areaCode and phone fields rather than the text box, so outside modify mode
     * this fails until send has been pressed. The typed code must be non-empty after trimming.
     */
    private boolean validatePhoneAndCode() {
        if (TextUtils.isEmpty(areaCode) || TextUtils.isEmpty(phone)) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("Country_phone_cannot_be_empty"));
            return false;
        }
        if (TextUtils.isEmpty(authCodeEdit.getText().toString().trim())) {
            Toast.makeText(this, InternationalizationHelper.getString("JX_InputMessageCode"), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Both entries are trimmed, must be at least 6 characters long, and must match. For example,
     * "abc12" fails the length check on the first field, and "secret1" against "secret2" fails the
     * match. Each failure focuses the field concerned and sets an error on it.
     */
    private boolean validatePasswords() {
        String temp = passwordEdit.getText().toString().trim();
        String password = confirmPasswordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(temp) || temp.length() < 6) {
            passwordEdit.requestFocus();
            passwordsMatch = false;
            passwordEdit.setError(StringUtils.errorTip(this, InternationalizationHelper.getString("password_empty_error")));
            return passwordsMatch;
        }
        if (TextUtils.isEmpty(password) || password.length() < 6) {
            confirmPasswordEdit.requestFocus();
            passwordsMatch = false;
            confirmPasswordEdit.setError(StringUtils.errorTip(this, InternationalizationHelper.getString("confirm_password_empty_error")));
            return passwordsMatch;
        }
        if (!password.equals(temp)) {
            confirmPasswordEdit.requestFocus();
            passwordsMatch = false;
            confirmPasswordEdit.setError(StringUtils.errorTip(this, InternationalizationHelper.getString("password_confirm_password_not_match")));
            return passwordsMatch;
        }
        if (password.equals(temp)) {
            passwordsMatch = true;
            return passwordsMatch;
        }
        return passwordsMatch;
    }

    /**
     * Only result code 110 is handled, whatever the request code. The prefix is read as an int
     * with a default of 61, so a pick of 44 sets areaCode "44", shows "+44" and loads the flag for
     * 44.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case 110:
                areaCode = data.getIntExtra("MOBILE_PREFIX", 61) + "";
                prefixView.setText("+" + areaCode);
                loadFlag(data.getIntExtra("MOBILE_PREFIX", 61));
                break;
        }
    }

    /**
     * Asks the server for the current country. A non-empty "country" string is passed to the
     * handler as a countryMessageWhat message, which resolves it to a dialing prefix. Errors are
     * ignored, so the locally chosen prefix stays.
     */
    private void loadCountryCode() {
        HashMap<String, String> map = new HashMap();
        ApiClient.newShopApi().url(mConfig.GET_CURRENT_COUNTRY)
                .params(map)
                .build()
                .execute(new JsonObjectCallback<String>(String.class) {


                    @Override
                    public void onJsonResponse(JSONObject object) {
                        if (object != null && object.size() > 0) {
                            String country = object.getString("country");
                            if(!TextUtils.isEmpty(country)){
                                Message msg = new Message();
                                msg.obj = country;
                                msg.what = countryMessageWhat;
                                handler.sendMessage(msg);
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                    }
                });
    }
    /**
     * Looks up the prefixes for a dialing code and uses the first match to build a drawable name.
     * For example, country code "AU" with prefix 61 gives "flag_au_61". Glide shows
     * default_header_img if that image fails to load. Nothing is loaded when there is no match or
     * the activity is already destroyed.
     */
    public void loadFlag(int country) {
        List<Prefix> mPhoneCodes = new ArrayList<>();

        mPhoneCodes = InternationalizationHelper.getPrefix(country + "");

        if (mPhoneCodes != null && mPhoneCodes.size() > 0) {
            Prefix p = mPhoneCodes.get(0);

            String str = ("flag_" + p.getCountryCode() + "_" + p.getPrefix()).toLowerCase();
            final int imgResId = ResourceUtil.getDrawableId(this, str);

            if (!isDestroyed()) {
                Glide.with(this).load(imgResId)
                        .apply(new RequestOptions().error(R.drawable.default_header_img))
                        .into(flagImageView);
            }
        }
    }
    /**
     * Clears pending countdown ticks and country messages so none run after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Handles message 1 as a countdown tick, 2 as the countdown reset, and countryMessageWhat as a
     * country lookup. Messages are acted on only while the weakly held activity is still
     * reachable.
     */
    private class CountdownHandler extends Handler {
        WeakReference<Activity> activityRef = null;

        public CountdownHandler(Activity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Activity activity = activityRef.get();
            if (activity != null) {
                if (msg.what == 1) {
                    // The count is shown before it is lowered. Starting at 60, the labels run from
                    // "(60)" down to "(0)", about one second apart. Then the value becomes -1 and
                    // message 2 resets the button.
                    sendCodeButton.setText("(" + countdownSeconds + ")");
                    countdownSeconds--;
                    if (countdownSeconds < 0) {
                        sendEmptyMessage(2);
                    } else {
                        sendEmptyMessageDelayed(1, 1000L);
                    }
                } else if (msg.what == 2) {
                    sendCodeButton.setText(InternationalizationHelper.getString("JX_Send"));
                    sendCodeButton.setEnabled(true);
                    countdownSeconds = 60;
                }else if(msg.what == countryMessageWhat) {
                    List<Prefix> mPhoneCodes = new ArrayList<>();
                    mPhoneCodes = InternationalizationHelper.getCountry(msg.obj + "");
                    if (mPhoneCodes != null && mPhoneCodes.size() > 0) {
                        final Prefix prefix = mPhoneCodes.get(0);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                areaCode = prefix.getPrefix()+"";
                                prefixView.setText("+" + areaCode);
                                loadFlag(prefix.getPrefix());
                            }
                        });
                    }
                }
            }
        }
    }
}
