/*
 * The activity reads the phone, the country prefix and the SMS code from the intent extras;
 * without a phone, it forwards to RegisterActivity and finishes before any view is touched.
 * Otherwise it shows the number with its prefix, which defaults to 86, and next() checks the two
 * password fields. If they pass, next() packs the phone, prefix, code and password into one map,
 * hands it to RegisterUserInfoActivity as the Serializable extra "data", and closes this step.
 */
package com.britevio.eccalc.ichat.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.DeviceIdHasher;
import com.britevio.eccalc.ichat.util.ThemeUtil;

import java.util.HashMap;

/**
 * Registration, step two: for the phone verified in RegisterActivity (extras "phone_number",
 * "auth_code" = the country prefix, "randCode" = the SMS code) the user chooses a password, typed
 * twice; RegisterUserInfoActivity then asks for the name and registers. Opened without a phone
 * (the log-in screen's "register"), it first sends the user to the phone check.
 */
public class RegisterUserBasicInfoActivity extends BaseActivity {

    /**
     * The minimum is counted after trimming: "  abc12 " trims to "abc12", which has 5 characters
     * and is rejected.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    private String phone;
    private String areaCode;
    private String randCode;
    private EditText passwordEdit;
    private EditText confirmEdit;

    @Override
    public int getLayoutId() {
        return R.layout.activity_register_basic_info;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        phone = getIntent().getStringExtra("phone_number");
        areaCode = getIntent().getStringExtra("auth_code");
        randCode = getIntent().getStringExtra("randCode");
        // Returning right after finish keeps the view setup below from running on a screen that is
        // closing.
        if (TextUtils.isEmpty(phone)) {
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
            return;
        }
        ImageView back = findViewById(R.id.iv_title_left);
        ThemeUtil.tintImageView(back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = findViewById(R.id.tv_title_center);
        title.setTextColor(ThemeUtil.getTitleTextColor());
        title.setText(InternationalizationHelper.getString("JX_Register"));
        TextView phoneText = findViewById(R.id.phone_text);
        // With no prefix extra, the phone "5551234" is shown as "+86 5551234", the same default
        // that next() sends.
        phoneText.setText("+" + (TextUtils.isEmpty(areaCode) ? "86" : areaCode) + " " + phone);
        passwordEdit = findViewById(R.id.password_edit);
        confirmEdit = findViewById(R.id.confirm_password_edit);
        Button next = findViewById(R.id.next_step_btn);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
    }

    @Override
    public void initData() {
    }

    private void next() {
        String password = passwordEdit.getText().toString().trim();
        String confirm = confirmEdit.getText().toString().trim();
        // Length is checked before the match, so a short password that also differs from the
        // confirmation shows only the length error.
        if (password.length() < MIN_PASSWORD_LENGTH) {
            passwordEdit.requestFocus();
            passwordEdit.setError(InternationalizationHelper.getString("JX_InputPassWord"));
            return;
        }
        if (!password.equals(confirm)) {
            confirmEdit.requestFocus();
            confirmEdit.setError(InternationalizationHelper.getString("JX_PasswordFiled"));
            return;
        }
        HashMap<String, String> data = new HashMap<>();
        data.put("telephone", phone);
        data.put("areaCode", TextUtils.isEmpty(areaCode) ? "86" : areaCode);
        // A missing SMS code is sent as an empty string rather than null.
        data.put("randcode", randCode == null ? "" : randCode);
        // Sent as the log-in and the password reset send it (its MD5); "pwdss" keeps the typed text.
        data.put("password", DeviceIdHasher.hash(password));
        data.put("pwdss", password);
        Intent intent = new Intent(this, RegisterUserInfoActivity.class);
        Bundle bundle = new Bundle();
        // HashMap is Serializable, so the whole map travels as the single "data" extra.
        bundle.putSerializable("data", data);
        intent.putExtras(bundle);
        startActivity(intent);
        // Finishing this screen keeps the password step off the back stack, so back from the next
        // screen skips it.
        finish();
    }
}
