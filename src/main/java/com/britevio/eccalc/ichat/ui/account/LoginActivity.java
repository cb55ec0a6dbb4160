/*
 * Runs the login screen. It builds the localized privacy-agreement link and input hints, and lets
 * the user pick a dialing prefix through SelectPrefixActivity. On login it hashes both entered
 * fields and posts them with device and location data through a Volley request, then routes the
 * result to a next screen or an error toast. initViews reads the ButterKnife-bound
 * agreeLicenseView, so the bindings must be set before configView runs. onStatusChanged writes
 * loginErrorCode, and the response handler reads it to choose its fallback message.
 */
package com.britevio.eccalc.ichat.ui.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.LoginRegisterResult;
import com.britevio.eccalc.ichat.bean.Prefix;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.PhoneBookDao;
import com.britevio.eccalc.ichat.net.ObjectRequest;
import com.britevio.eccalc.ichat.net.ObjectResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.LoginSession;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.DeviceIdHasher;
import com.britevio.eccalc.ichat.util.DeviceInfo;
import com.britevio.eccalc.ichat.util.LocaleHelper;
import com.briribex.common.util.ResourceUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.util.keyboard.KeyboardHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LoginActivity extends BaseActivity implements View.OnClickListener,LoginSession.LoginStateListener{
    private EditText passwordEdit;
    private TextView prefixText;
    /**
     * Starts at 86 and is replaced in initViews by the current country, then by a prefix picked in
     * SelectPrefixActivity or looked up by the handler. login sends a fixed "86" as areaCode and
     * does not read this field.
     */
    private int prefix = 86;
    private EditText phoneEdit;

    private Button loginButton;
    private Button registerUserBtn;
    private Button forgetPwdBtn;
    private View phoneLine;
    private View passwordLine;

    /**
     * Holds the last status pushed by LoginSession through onStatusChanged. It is read only in the
     * failure branch of the login response.
     */
    private int loginErrorCode;

    @BindView(R.id.agree_license_view)
    TextView agreeLicenseView;
    @BindView(R.id.license_check_box)
    CheckBox licenseCheckBox;
    private ImageView flagImage;
    private TextView registerbtn;
    /**
     * Message code that the handler below reacts to. Messages with any other what are ignored.
     */
    private final int countryWhat = 10000;

    @Override
    public int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void initData() {
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        initViews();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CHANGE_CONFIG");
        // Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
        // the screen.
        registerReceiver(finishReceiver, intentFilter);

    }

    /**
     * The no-argument Handler posts to the looper of the thread that creates it. msg.obj is turned
     * into a string with +"", so a null obj is looked up as "null". Only the first matching
     * country is used. An empty or null result leaves prefix, text and flag unchanged.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == countryWhat) {
                List<Prefix> prefixs = new ArrayList<Prefix>();
                prefixs = InternationalizationHelper.getCountry(msg.obj+"");
                if (prefixs != null && prefixs.size() > 0) {
                    final Prefix prefix = prefixs.get(0);
                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoginActivity.this.prefix=prefix.getPrefix();

                            prefixText.setText("+" + prefix.getPrefix());
                            loadFlag(LoginActivity.this.prefix);
                        }
                    });
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // 开启定位
        if (!MyApplication.getApp().getLocationHelper().isStarted()) {
            // The started check keeps repeated resumes from restarting location tracking. The
            // coordinates it gathers are read later in login.
            MyApplication.getApp().getLocationHelper().start();
        }

        // Registered on every resume and undone in onPause, so only one keyboard registration is
        // active while the screen is visible.
        KeyboardHelper.with(this).setActionView(loginButton).register();

    }

    @Override
    protected void onPause() {
        super.onPause();

        KeyboardHelper.with(this).unregister();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(finishReceiver);
    }


    private void initViews() {
        // Without LinkMovementMethod the anchor produced by Html.fromHtml would render but not
        // respond to taps.
        agreeLicenseView.setMovementMethod(LinkMovementMethod.getInstance());

        String Agree_Privacy_Statement = InternationalizationHelper.getString("Agree_Privacy_Statement");
        // The chosen document depends on the stored language. "en" picks en.html, while "zh", "tw"
        // and any other value all pick zh.html, since linkText and fallbackLinkText are identical.
        final String linkText = "<a href="+ AppConfig.privacyUrlPrefix+"zh.html>"+Agree_Privacy_Statement+"</a>";
        final String fallbackLinkText = "<a href="+ AppConfig.privacyUrlPrefix+"zh.html>"+Agree_Privacy_Statement+"</a>";
        final String enLinkText = "<a href="+ AppConfig.privacyUrlPrefix+"en.html>"+Agree_Privacy_Statement+"</a>";
        Spanned fromHtml = Html.fromHtml(linkText);

        // readLanguage gets the system language as its second argument. Each branch calls it again
        // instead of reusing one result.
        if(LocaleHelper.readLanguage(MyApplication.getAppContext(),Locale.getDefault().getLanguage()).equals("zh")){
            fromHtml = Html.fromHtml(linkText);
        }else if (LocaleHelper.readLanguage(MyApplication.getAppContext(),Locale.getDefault().getLanguage()).equals("tw")){
            fromHtml = Html.fromHtml(fallbackLinkText);
        }else if (LocaleHelper.readLanguage(MyApplication.getAppContext(),Locale.getDefault().getLanguage()).equals("en")){
            fromHtml = Html.fromHtml(enLinkText);
        }else {
            fromHtml = Html.fromHtml(fallbackLinkText);
        }


        agreeLicenseView.setText(fromHtml);
        prefixText = (TextView) findViewById(R.id.tv_prefix);
        prefixText.setOnClickListener(this);
        phoneEdit = (EditText) findViewById(R.id.phone_numer_edit);
        passwordEdit = (EditText) findViewById(R.id.password_edit);
        prefix = InternationalizationHelper.getCurrentCountry();
        flagImage = (ImageView)findViewById(R.id.imge_national_flag);
        flagImage.setOnClickListener(this);
        registerbtn = (TextView) findViewById(R.id.registerbtn);
        registerbtn.setOnClickListener(this);

        loginButton = (Button) findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);
        registerUserBtn = (Button)findViewById(R.id.register_account_btn);
        registerUserBtn.setOnClickListener(this);

        forgetPwdBtn = (Button)findViewById(R.id.forget_password_btn);
        forgetPwdBtn.setOnClickListener(this);
        // setFlags replaces the whole paint flag set, so anti-aliasing is switched back on in the
        // next line.
        forgetPwdBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        forgetPwdBtn.getPaint().setAntiAlias(true);

        phoneEdit.setHint(InternationalizationHelper.getString("JX_InputPhone"));
        passwordEdit.setHint(InternationalizationHelper.getString("JX_InputPassWord"));

        loginButton.setText(InternationalizationHelper.getString("JX_Login"));
        registerUserBtn.setText(InternationalizationHelper.getString("JX_Register"));
        forgetPwdBtn.setText(InternationalizationHelper.getString("JX_ForgetPassWord"));

        phoneLine = findViewById(R.id.phone_numer_edit_line);
        passwordLine =findViewById(R.id.password_edit_line);
        // The divider under each field turns darker grey (126) while its field has focus and
        // returns to lighter grey (180) when focus leaves.
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    phoneLine.setBackgroundColor(Color.rgb(126, 126, 126));
                }else{
                    phoneLine.setBackgroundColor(Color.rgb(180, 180, 180));
                }
            }
        });
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    passwordLine.setBackgroundColor(Color.rgb(126, 126, 126));
                }else{
                    passwordLine.setBackgroundColor(Color.rgb(180, 180, 180));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                login();
                break;
            case R.id.register_account_btn:
                startActivity(new Intent(mContext, RegisterUserBasicInfoActivity.class));
                break;
            case R.id.forget_password_btn:
                startActivity(new Intent(mContext, FindPwdActivity.class));
                break;
            case R.id.registerbtn:
                startActivity(new Intent(mContext, RegisterUserBasicInfoActivity.class));
                break;
            case R.id.tv_prefix:
                startActivityForResult(new Intent(this, SelectPrefixActivity.class), 11123);
                break;
            case R.id.imge_national_flag:
                startActivityForResult(new Intent(this, SelectPrefixActivity.class), 11123);
                break;
            default:
                break;
        }
    }

    /**
     * An empty phone or password makes login return silently without a toast. Only an unchecked
     * license box shows a message. Both inputs are trimmed, so a password of only spaces counts as
     * empty.
     */
    private void login() {
        final String phoneOrUserid = phoneEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phoneOrUserid)) {
            return;
        }

        if (TextUtils.isEmpty(password)) {
            return;
        }

        if(!licenseCheckBox.isChecked()){
            ToastUtils.showToast(LoginActivity.this, InternationalizationHelper.getString("agreement_Alert"));
            return;
        }

        // telephone holds the hash of the password and areaCode holds the hash of the entered
        // phone or user id. They are sent under the keys password and telephone respectively.
        final String telephone = DeviceIdHasher.hash(password);
        final String areaCode = DeviceIdHasher.hash(phoneOrUserid);

        // Cancelling the progress dialog drops every queued request tagged "login", which matches
        // the tag set on this request further down.
        DialogUtils.showProgressDefaultCancelable(LoginActivity.this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelAll("login");
            }
        });

        // Saves the raw entered phone or user id, not its hash, along with a last area code of
        // "86".
        LoginPrefs.getInstance(this).setLastAreacode("86");
        LoginPrefs.getInstance(this).setDevicePhone(phoneOrUserid);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("telephone", areaCode);
        params.put("areaCode", "86");
        params.put("password", telephone);
        params.put("xmppVersion", "1");
        params.put("model", DeviceInfo.getDeviceModel());
        params.put("osVersion", DeviceInfo.getOsVersion());
        params.put("serial", DeviceInfo.getDeviceId(this));
        double latitude = MyApplication.getApp().getLocationHelper().getLatitude();
        double longitude = MyApplication.getApp().getLocationHelper().getLongitude();
        System.out.println("---------------登录时获取的地址信息》》》---------------------" + MyApplication.getApp().getLocationHelper().toString());
        // A coordinate of exactly 0 is treated as no fix and left out. A missing location
        // therefore adds neither key to the request.
        if (latitude != 0) {
            params.put("latitude", String.valueOf(latitude));
        }
        if (longitude != 0) {
            params.put("longitude", String.valueOf(longitude));
        }
        System.out.print("kkkk ============================");
        // The password hash is left out of the logged parameters
        HashMap<String, String> logParams = new HashMap<String, String>(params);
        logParams.remove("password");
        System.out.println(logParams);
        // Any network or parse failure reported by Volley dismisses the progress dialog and shows
        // a generic error toast.
        ObjectRequest request = new ObjectRequest<LoginRegisterResult>(mConfig.loginUrl, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.dismissProgress();
                ToastUtils.showUnknownError(mContext);
            }
        }, new ObjectRequest.ResponseListener<LoginRegisterResult>() {
            @Override
            public void onResponse(ObjectResponse<LoginRegisterResult> response) {
                DialogUtils.dismissProgress();
                if (response == null) {
                    ToastUtils.showDataError(mContext);
                    return;
                }

                boolean success = false;
                // Only a top-level result code of 1 reaches handleLoginResult. It receives the raw
                // phone, the password hash and 86, with this activity as listener, so
                // onStatusChanged can update loginErrorCode before the failure branch reads it.
                if (response.getResultCode() == 1) {
                    success = LoginSession.handleLoginResult(mContext, phoneOrUserid, telephone, 86, response, LoginActivity.this);
                }
                if (success) {
                    DialogUtils.dismissProgress();
                    // On success the server user id is reported to the analytics sign-in, and
                    // DataDownloadActivity opens without this screen finishing.
                    String userid = response.getData().getUserId();
                    com.umeng.analytics.MobclickAgent.onProfileSignIn(userid);
                    startActivity(new Intent(mContext, DataDownloadActivity.class));
                } else {
                    DialogUtils.dismissProgress();

                    // The three server codes in the payload each map to their own message and
                    // return. Any other code, or missing data, falls through to the generic
                    // message below.
                    if (null != response.getData()) {
                        int resultCode = response.getData().getResultCode();
                        if (resultCode == 1040108) {
                            ToastUtils.showToast(LoginActivity.this, InternationalizationHelper.getString("User_forbidden_log_in"));
                            return;
                        }else if (resultCode == 1040101) {
                            ToastUtils.showToast(LoginActivity.this, InternationalizationHelper.getString("Account_does_not_exist"));
                            return;
                        }else if (resultCode == 1040102) {
                            ToastUtils.showToast(LoginActivity.this, InternationalizationHelper.getString("Incorrect_account_or_password"));
                            return;
                        }
                    }

                    // 256: local database error reported through onStatusChanged
                    if(loginErrorCode != 256) {
                        ToastUtils.showToast(mContext, InternationalizationHelper.getString("Unknown_error"));
                    } else {
                        ToastUtils.showToast(mContext, InternationalizationHelper.getString("Local_database_exception"));
                    }
                }
            }
        }, LoginRegisterResult.class, params);
        // This tag is what cancelAll("login") in the dialog's cancel listener matches.
        request.setTag((Object) "login");
        addDefaultRequest(request);
        // The phone book data is cleared as soon as the request is queued, before any response
        // arrives, whether or not the login succeeds.
        PhoneBookDao.getInstance().clearData();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches on resultCode rather than requestCode. A result of 110 carries the picked
        // prefix, and 61 is used when the MOBILE_PREFIX extra is absent.
        switch (resultCode) {
            case 110:
                prefix = data.getIntExtra("MOBILE_PREFIX", 61);
                prefixText.setText("+" + prefix);
                loadFlag(prefix);
                break;
            default:

                break;
        }
    }

    @Override
    public void onStatusChanged(int status) {
        // Only records the status. The login response handler is what turns it into a message.
        this.loginErrorCode = status;
    }

    /**
     * 加载国家旗帜
     */
    public void loadFlag(int prefix) {
        // Takes the first entry for the prefix and builds a lower-cased resource key. For example,
        // a country code "AU" with prefix 61 gives "flag_au_61". If no drawable matches, Glide
        // shows default_header_img. An empty lookup leaves the current flag in place.
        List<Prefix> prefixs = new ArrayList<Prefix>();
        prefixs = InternationalizationHelper.getPrefix(prefix + "");
        if (prefixs != null && prefixs.size() > 0) {
            final Prefix prefixobj = prefixs.get(0);
            String flagKey = "flag_" + prefixobj.getCountryCode() + "_" + prefixobj.getPrefix();
            int drawable = 0;
            drawable = ResourceUtil.getDrawableId(LoginActivity.this, flagKey.toLowerCase());
            com.bumptech.glide.Glide.with(MyApplication.getAppContext()).load(Integer.valueOf(drawable)).apply(new com.bumptech.glide.request.RequestOptions().error(R.drawable.default_header_img)).into(flagImage);
        }
    }

    /**
     * Any CHANGE_CONFIG broadcast received while the screen exists finishes it.
     */
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoginActivity.this.finish();

        }
    };

}
