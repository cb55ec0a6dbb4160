/*
 * Collects the second stage of sign-up (nickname, email, company and an area picked on another
 * screen) and merges it into the parameter map the caller passed under the "data" extra. On "next
 * step" it checks the network and the input, then posts the map to the configured register URL and
 * hands a result code of 1 to LoginSession. If LoginSession accepts the result, a second
 * registration goes to a separate console endpoint, RESULT_OK is set and the screen closes. The
 * status LoginSession reports through onStatusChanged is kept only to pick the error message when
 * that handling fails.
 */
package com.britevio.eccalc.ichat.ui.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.LoginRegisterResult;
import com.britevio.eccalc.ichat.bean.TableConstant;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.net.ObjectRequest;
import com.britevio.eccalc.ichat.net.ObjectResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.LoginSession;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.SoftInputAdjuster;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.ClearEditText;

import java.util.HashMap;

import okhttp3.Call;

/**
 * 注册 输入昵称、公司、职位、邮箱、地区
 */
public class RegisterUserInfoActivity extends BaseActivity implements TextWatcher, View.OnClickListener, LoginSession.LoginStateListener {
    private Button nextStepBtn;// 下一步
    private ClearEditText nameEdit,companyEdit,workEdit,emailEdit,areaEdit;
    /**
     * Replaced in configView by the caller's map. The validated nickname, the email and areaId are
     * added to it, and it is sent as the register request's parameters.
     */
    private HashMap<String, String> registerParams = new HashMap<>();
    /**
     * Last status from LoginSession; it stays 0 until a callback arrives. When the server gives no
     * message, 256 selects the local-database message and any other value selects the
     * unknown-error message.
     */
    private int statusCode;
    /**
     * Only the nickname is ever set here; it holds the trimmed value that the checks read.
     */
    private User user= new User();



    @Override
    public int getLayoutId() {
        return R.layout.activity_registeruser;
    }

    @Override
    public void initData() {

    }

    @Override
    public void configView(Bundle savedInstanceState) {
        SoftInputAdjuster.attach(this);

        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initViews();
        // The launching Intent must carry a HashMap under "data". Without extras, getExtras()
        // returns null and this line fails.
        registerParams = (HashMap<String, String>) getIntent().getExtras().getSerializable("data");
    }


    private void initViews() {
        nextStepBtn = (Button) findviewById(R.id.next_step_btn);//下一步按钮
        nameEdit = (ClearEditText) findviewById(R.id.name_edit);
        companyEdit = (ClearEditText) findviewById(R.id.company_edit_view);
        workEdit = (ClearEditText) findviewById(R.id.work_edit_view);
        emailEdit = (ClearEditText) findviewById(R.id.email_edit_view);
        areaEdit = (ClearEditText) findviewById(R.id.area_edit_view);

        nextStepBtn.setOnClickListener(this);
        // Not focusable, so no keyboard opens; a tap launches the area picker instead.
        areaEdit.setFocusable(false);
        areaEdit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_step_btn:
                submitRegister();
                break;
            case R.id.area_edit_view:
                // Request code 1 must match the check in onActivityResult.
                TableConstant.select(this, 0, null, 1);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Trimming makes a nickname of only spaces count as empty in the checks below.
     */
    private void fillNickName(){
        user.setNickName(nameEdit.getText().toString().trim());
    }


    /**
     * The checks run in order: network, empty nickname, length over 30, empty email, email format,
     * nickname format. The first failure shows its message and returns before anything is sent.
     */
    private void submitRegister() {
        if (!MyApplication.getApp().isNetworkActive()) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_NetWorkError"));
            return;
        }
        fillNickName();
        // The email is not trimmed, so surrounding spaces reach the format check and the server as
        // typed.
        final String email = emailEdit.getText().toString();
        if (TextUtils.isEmpty(user.getNickName())) {
            nameEdit.requestFocus();
            nameEdit.setError(CheckUtils.getErrorText(RegisterUserInfoActivity.this, InternationalizationHelper.getString("JX_name_empty_error")));
            return;
        } else {
            // Length counts UTF-16 chars after trimming; a 31-char nickname stops here.
            if (user.getNickName().length() > 30) {
                nameEdit.setError(CheckUtils.getErrorText(RegisterUserInfoActivity.this, InternationalizationHelper.getString("JX_nickNameTip")));
                return;
            }
        }
        if(TextUtils.isEmpty(email)){
            ToastUtils.showToast(this,InternationalizationHelper.getString("address_to_help_you_recover_your_password"));
            return;
        }
        if (!CheckUtils.isValidEmail(email)){
            ToastUtils.showToast(this,InternationalizationHelper.getString("JX_check_mail_format"));
            return;
        }
        if (!CheckUtils.isValidNickName(user.getNickName())) {
            nameEdit.requestFocus();
            nameEdit.setError(CheckUtils.getErrorText(this, R.string.nick_name_format_error));
            return;
        }


        if(TextUtils.isEmpty(user.getNickName())){
            nameEdit.setError(CheckUtils.getErrorText(this, "昵称不能为空"));
            return;
        }

        registerParams.put("nickname", user.getNickName());

        registerParams.put("email", email);

        // These keys must already be in the caller's map, or null is passed on. userPsw goes to
        // LoginSession and pwd goes only to the second registration.
        final String phone = registerParams.get("telephone");
        final String pwd = registerParams.get("pwdss");
        final String userPsw = registerParams.get("password");
        final String nickname = registerParams.get("nickname");

        // The company is neither checked nor put in registerParams; only sendRegisterRequest uses
        // it.
        final String company=companyEdit.getText().toString();


        // Cancelling only hides the dialog; the request keeps running and its callbacks still
        // fire.
        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });
        // Posts registerParams and parses the reply as LoginRegisterResult. Transport failures
        // take the error listener and parsed replies take the response listener.
        addDefaultRequest(new ObjectRequest<LoginRegisterResult>(mConfig.userRegisterUrl, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.dismissProgress();
                ToastUtils.showUnknownError(RegisterUserInfoActivity.this);
            }
        }, new ObjectRequest.ResponseListener<LoginRegisterResult>() {
            @Override
            public void onResponse(ObjectResponse<LoginRegisterResult> response) {
                if (response == null) {
                    DialogUtils.dismissProgress();
                    ToastUtils.showToast(RegisterUserInfoActivity.this, InternationalizationHelper.getString("register_error"));
                    return;
                }
                // A result code of 1 is success; any other code shows the server's message, or a
                // generic one when that message is empty.
                if (response.getResultCode() == 1) {
                    // The country code is fixed at 86 here. This activity is passed as the
                    // listener, so onStatusChanged can update statusCode before the else branch
                    // reads it.
                    if (LoginSession.handleLoginResult(RegisterUserInfoActivity.this, phone, userPsw, 86, response, RegisterUserInfoActivity.this)) {
                        // Sent without waiting: its outcome does not change the result, and the
                        // screen finishes right after.
                        sendRegisterRequest(phone,nickname,pwd,company);
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        ToastUtils.showToast(RegisterUserInfoActivity.this, InternationalizationHelper.getString("JX_RegOK"));
                        finish();
                    } else {
                        DialogUtils.dismissProgress();
                        if (!TextUtils.isEmpty(response.getResultMsg())) {
                            ToastUtils.showToast(mContext, response.getResultMsg());
                        } else if (statusCode != 256) {
                            ToastUtils.showToast(mContext, InternationalizationHelper.getString("Unknown_error"));
                        } else {
                            ToastUtils.showToast(mContext, InternationalizationHelper.getString("Local_database_exception"));
                        }
                    }
                } else {
                    DialogUtils.dismissProgress();
                    if (TextUtils.isEmpty(response.getResultMsg())) {
                        ToastUtils.showToast(RegisterUserInfoActivity.this, InternationalizationHelper.getString("register_error"));
                    } else {
                        ToastUtils.showToast(RegisterUserInfoActivity.this, response.getResultMsg());
                    }
                }
            }
        }, LoginRegisterResult.class, registerParams));
    }

    /**
     * Posts the same account under the field names mobile, usrname and usrpass, with gender fixed
     * at "1" and birthday set to the current TimeUtil timestamp. The reply and any error are only
     * printed to standard output.
     */
    private void sendRegisterRequest(String mobile, String nickname, String userPwd,String company){
        HashMap<String,String> params =new HashMap<>();
        params.put("mobile",mobile);
        params.put("usrname",nickname);
        params.put("usrpass",userPwd);
        params.put("company",company);
        params.put("gender","1");
        params.put("birthday", String.valueOf(TimeUtil.getTimestamp()));
        ApiClient.post().url(AppConfig.baseUrl + "/platypusnt/console/registernew.php").params(params).build().execute(new JsonCallback<String>(String.class) {
            @Override
            public void onSuccess(DataResponse<String> response) {
                System.out.println(" ====================================================");
                System.out.println(response);
            }

            @Override
            public void onError(Call call, Exception e) {
                System.out.println(" =================================");

            }


        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 matches the picker launched from areaEdit. The name is shown and the id is stored
        // as a string under areaId; a missing id becomes "0".
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            areaEdit.setText(data.getStringExtra("constant_name"));
            registerParams.put("areaId", String.valueOf(data.getIntExtra("constant_id", 0)));
        }
    }

    /**
     * Up navigation asks for confirmation before leaving, and returning true marks it handled. The
     * title-bar back icon set in configView finishes without asking.
     */
    @Override
    protected boolean onHomeAsUp() {
        showCancelDialog();
        return true;
    }
    private void showCancelDialog() {
        DialogUtils.showConfirm(this, InternationalizationHelper.getString("JX_Tip"),
                InternationalizationHelper.getString("cancel_register_prompt"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RegisterUserInfoActivity.this.finish();
                    }
                });
    }

    /**
     * Receives status updates because this activity is passed as the listener to
     * handleLoginResult.
     */
    @Override
    public void onStatusChanged(int status) {
        statusCode = status;
    }
}
