/*
 * Lets the signed-in user name a new company and create it with one server request. initViews sets
 * up the title bar and the create button, and onClick sends taps to back navigation or to input
 * checking. createCompany sends the access token, the trimmed name and the creator's user id to
 * companyCreateUrl. On success it stores the returned company id on the login user and then shows
 * ManagerCompany. The back arrow and a successful create both start ManagerCompany and finish this
 * screen.
 */
package com.britevio.eccalc.ichat.ui.company;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.bean.company.Companys;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.UserDao;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;

import java.util.HashMap;

import okhttp3.Call;

/*************************************************************************
 * 创建团队
 */
public class CreateCompany extends BaseActivity implements View.OnClickListener {
    /**
     * Assigned in initViews and read on every create tap, so onClick depends on initViews having
     * run first.
     */
    private EditText companyNameEdit;

    @Override
    public void configView(Bundle savedInstanceState) {
        initViews();
    }

    private void initViews() {
        ThemeUtil.applyIconTint((ImageView) findViewById(R.id.iv_title_left));
        findViewById(R.id.iv_title_left).setOnClickListener(this);

        TextView title_center = (TextView) findViewById(R.id.tv_title_center);
        title_center.setTextColor(ThemeUtil.getTitleTextColor());
        title_center.setText(InternationalizationHelper.getString("OrgaVC_CreateCompany"));

        companyNameEdit = (EditText) findViewById(R.id.company_edit);
        findViewById(R.id.create_company_btn).setOnClickListener(this);
        findViewById(R.id.create_company_btn).setBackground(ThemeUtil.getButtonBackground());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // The back arrow starts a new ManagerCompany screen instead of only closing this one,
            // so the user lands on the manager screen whatever opened this one.
            case R.id.iv_title_left:
                startActivity(new Intent(this, ManagerCompany.class));
                finish();
                break;
            case R.id.create_company_btn:
                // Trimming rejects names made only of spaces: "   " becomes "" and shows the
                // empty-content toast without sending any request.
                String companyName = companyNameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(companyName)) {
                    Toast.makeText(this, InternationalizationHelper.getString("JX_ContentEmpty"), Toast.LENGTH_SHORT).show();
                } else {
                    // 创建公司
                    createCompany(companyName);
                }
                break;
        }
    }

    private void createCompany(String companyName) {
        HashMap<String, String> params = new HashMap<>();
        // The token comes from the login preferences under the application's cacheKey.
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("companyName", companyName);
        params.put("createUserId", MyApplication.getApp().getUserId());

        ApiClient.newShopApi().url(mConfig.companyCreateUrl)
                .params(params)
                .build().execute(new JsonCallback<Companys>(Companys.class){
            @Override
            public void onSuccess(DataResponse<Companys> dataResponse) {
                // Only code 1 counts as success. Any other code shows the server's own message and
                // stays on this screen, and transport failures go to onError instead.
                if (dataResponse.getCode() == 1) {
                    // The user now belongs to the new company (ManagerCompany shows it).
                    User user = MyApplication.getApp().getLoginUser();
                    // If no login user is cached or the response carries no company, the local
                    // user is not updated, but the success toast and navigation still happen.
                    if (user != null && dataResponse.getInstance() != null) {
                        user.setCompanyId(dataResponse.getInstance().getId());
                        // The new companyId is saved both through UserDao and to the application's
                        // login user, so both copies match.
                        UserDao.getInstance().saveUserLogin(user, null);
                        MyApplication.getApp().saveLoginUser(user);
                    }
                    Toast.makeText(CreateCompany.this, InternationalizationHelper.getString("OrgaVC_CreateCompanySuccess"), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(CreateCompany.this, ManagerCompany.class);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(CreateCompany.this, dataResponse.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                // A failed request shows one generic error and leaves the typed name in place for
                // another try.
                ToastUtils.showUnknownError(CreateCompany.this);
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_create_company;
    }

    @Override
    public void initData() {
    }
}
