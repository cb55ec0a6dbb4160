/*
 * configView looks for a saved account in three places in turn: the device phone, the saved
 * telephone, and then the logged-in user's telephone. With none found, it hands over to
 * LoginActivity; otherwise it fills a locked account field and wires the buttons. login() checks
 * the password and the licence box, hashes the password and the account, and posts them with the
 * device details and location. The request is tagged "login" so that cancelling the progress
 * dialog cancels it. A code-1 answer goes through LoginSession.handleLoginResult, which can report
 * a status back through onStatusChanged; that status is kept in loginErrorCode and chooses the
 * fallback message.
 */
package com.britevio.eccalc.ichat.ui.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.LoginRegisterResult;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.net.ObjectRequest;
import com.britevio.eccalc.ichat.net.ObjectResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.LoginSession;
import com.britevio.eccalc.ichat.ui.MainActivity;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.DeviceIdHasher;
import com.britevio.eccalc.ichat.util.DeviceInfo;
import com.britevio.eccalc.ichat.util.LocaleHelper;
import com.britevio.eccalc.ichat.util.ToastUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Log in again with the account saved on this phone (after a log-out, a log-in elsewhere or an
 * expired session): the saved phone number or user id is shown and cannot be changed here, the
 * user gives the password. "Switch account" opens the plain log-in screen. The request and its
 * handling are those of LoginActivity.
 */
public class LoginHistoryActivity extends BaseActivity implements View.OnClickListener, LoginSession.LoginStateListener {

    /** Set by LoginHistoryActivity_ViewBinding (R.id.license_check_box, R.id.agree_license_view). */
    CheckBox licenseCheckBox;
    TextView agreeLicenseView;

    private EditText phoneEdit;
    private EditText passwordEdit;
    private String savedAccount;
    /**
     * This is the last status LoginSession reported through onStatusChanged, and it stays 0 until
     * one arrives. A value of 256 makes the fallback toast read "Local_database_exception" instead
     * of "Unknown_error".
     */
    private int loginErrorCode;

    @Override
    public int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        // The order matters: the device phone wins, then the saved telephone, then the logged-in
        // user's telephone, and each later source is read only when the earlier one is null or
        // empty.
        savedAccount = LoginPrefs.getInstance(this).getDevicePhone(null);
        if (TextUtils.isEmpty(savedAccount)) {
            savedAccount = LoginPrefs.getInstance(this).getTelephone(null);
        }
        if (TextUtils.isEmpty(savedAccount)) {
            User user = MyApplication.getApp().getLoginUser();
            savedAccount = user == null ? null : user.getTelephone();
        }
        if (TextUtils.isEmpty(savedAccount)) {
            // Nothing saved to log in with: the plain log-in screen instead.
            switchAccount();
            // Returning here keeps initViews from running on a screen that is already finishing
            // without an account.
            return;
        }
        initViews();
    }

    @Override
    public void initData() {
    }

    private void initViews() {
        // Without LinkMovementMethod, the anchor built below would show as a link but not react to
        // taps.
        agreeLicenseView.setMovementMethod(LinkMovementMethod.getInstance());
        String language = LocaleHelper.readLanguage(MyApplication.getAppContext(), Locale.getDefault().getLanguage());
        // Only "en" gets the English page; any other language, for example "fr", gets zh.html.
        String page = "en".equals(language) ? "en.html" : "zh.html";
        agreeLicenseView.setText(Html.fromHtml("<a href=" + AppConfig.privacyUrlPrefix + page + ">"
                + InternationalizationHelper.getString("Agree_Privacy_Statement") + "</a>"));

        phoneEdit = findViewById(R.id.phone_numer_edit);
        passwordEdit = findViewById(R.id.password_edit);
        phoneEdit.setText(savedAccount);
        // The field is disabled so the saved account cannot be edited here; "Switch account" is
        // the way to use another one.
        phoneEdit.setEnabled(false);
        passwordEdit.setHint(InternationalizationHelper.getString("JX_InputPassWord"));
        passwordEdit.requestFocus();

        Button loginButton = findViewById(R.id.login_btn);
        loginButton.setText(InternationalizationHelper.getString("JX_Login"));
        loginButton.setOnClickListener(this);
        Button switchButton = findViewById(R.id.register_account_btn);
        switchButton.setText(InternationalizationHelper.getString("JX_SwitchAccount"));
        switchButton.setOnClickListener(this);
        Button forgetButton = findViewById(R.id.forget_password_btn);
        forgetButton.setText(InternationalizationHelper.getString("JX_ForgetPassWord"));
        forgetButton.setOnClickListener(this);
        // The shared log-in layout may lack this view, which is why it is hidden only when it is
        // found.
        View register = findViewById(R.id.registerbtn);
        if (register != null) {
            register.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login_btn) {
            login();
        } else if (id == R.id.register_account_btn) {
            switchAccount();
        } else if (id == R.id.forget_password_btn) {
            startActivity(new Intent(mContext, FindPwdActivity.class));
        }
    }

    private void switchAccount() {
        // Finishing this screen means back from LoginActivity does not come back to this one.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void login() {
        String password = passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("password_empty_error"));
            return;
        }
        if (!licenseCheckBox.isChecked()) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("agreement_Alert"));
            return;
        }
        // The hash, not the typed text, is both sent and passed to handleLoginResult, so both see
        // the same value.
        final String passwordHash = DeviceIdHasher.hash(password);

        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // This matches the tag set on the request below; cancelling the dialog drops the
                // pending log-in.
                cancelAll("login");
            }
        });

        HashMap<String, String> params = new HashMap<String, String>();
        // The account is hashed the same way as the password, and the area code is always "86",
        // whatever the saved number is.
        params.put("telephone", DeviceIdHasher.hash(savedAccount));
        params.put("areaCode", "86");
        params.put("password", passwordHash);
        params.put("xmppVersion", "1");
        params.put("model", DeviceInfo.getDeviceModel());
        params.put("osVersion", DeviceInfo.getOsVersion());
        params.put("serial", DeviceInfo.getDeviceId(this));
        double latitude = MyApplication.getApp().getLocationHelper().getLatitude();
        double longitude = MyApplication.getApp().getLocationHelper().getLongitude();
        // A coordinate of exactly 0 is treated as no location and is left out, as is each of the
        // two on its own.
        if (latitude != 0) {
            params.put("latitude", String.valueOf(latitude));
        }
        if (longitude != 0) {
            params.put("longitude", String.valueOf(longitude));
        }

        // A transport failure only closes the dialog and shows the generic error; loginErrorCode
        // is not consulted.
        ObjectRequest<LoginRegisterResult> request = new ObjectRequest<LoginRegisterResult>(mConfig.loginUrl, new Response.ErrorListener() {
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
                // Both conditions must hold: a code-1 answer that handleLoginResult rejects falls
                // through to the messages below, with whatever status it reported.
                if (response.getResultCode() == 1
                        && LoginSession.handleLoginResult(mContext, savedAccount, passwordHash, 86, response, LoginHistoryActivity.this)) {
                    startActivity(new Intent(mContext, MainActivity.class));
                    finish();
                    return;
                }
                // These server codes in the payload each have their own message and stop here; any
                // other code reaches the fallback.
                if (response.getData() != null) {
                    int resultCode = response.getData().getResultCode();
                    if (resultCode == 1040108) {
                        ToastUtils.showToast(mContext, InternationalizationHelper.getString("User_forbidden_log_in"));
                        return;
                    } else if (resultCode == 1040101) {
                        ToastUtils.showToast(mContext, InternationalizationHelper.getString("Account_does_not_exist"));
                        return;
                    } else if (resultCode == 1040102) {
                        ToastUtils.showToast(mContext, InternationalizationHelper.getString("Incorrect_account_or_password"));
                        return;
                    }
                }
                // loginErrorCode is read only here, so a status set during handleLoginResult in
                // this response is the one that chooses between the two messages.
                ToastUtils.showToast(mContext, InternationalizationHelper.getString(
                        loginErrorCode == 256 ? "Local_database_exception" : "Unknown_error"));
            }
        }, LoginRegisterResult.class, params);
        // addDefaultRequest keeps a tag that is already set, so cancelAll("login") can still find
        // this request.
        request.setTag("login");
        addDefaultRequest(request);
    }

    @Override
    public void onStatusChanged(int status) {
        this.loginErrorCode = status;
    }
}
