/*
 * Builds the team page in code: configView lays out a title, a company label and a create button,
 * and initData then fills the label from the logged-in user. The create button opens CreateCompany
 * and finishes this screen. So the company text is always read fresh whenever the page is opened
 * again.
 */
package com.britevio.eccalc.ichat.ui.company;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;

/**
 * The team page: the company the logged-in user belongs to, if any, and the way to create one
 * (CreateCompany, which comes back here after creating).
 */
public class ManagerCompany extends BaseActivity {

    private TextView companyText;

    @Override
    public int getLayoutId() {
        // 0 means no layout resource; configView calls setContentView with views built in code.
        return 0;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        float d = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp of padding on every side, converted with the screen density.
        root.setPadding((int) (16 * d), (int) (16 * d), (int) (16 * d), (int) (16 * d));

        TextView title = new TextView(this);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(18);
        title.setText(InternationalizationHelper.getString("OrgaVC_Organization"));
        root.addView(title);

        companyText = new TextView(this);
        companyText.setTextSize(16);
        companyText.setPadding(0, (int) (24 * d), 0, (int) (24 * d));
        root.addView(companyText);

        Button create = new Button(this);
        create.setText(InternationalizationHelper.getString("OrgaVC_CreateCompany"));
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ManagerCompany.this, CreateCompany.class));
                // Removes this page, so when the team page opens again a new instance reads the
                // company again.
                finish();
            }
        });
        root.addView(create, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    @Override
    public void initData() {
        // With no logged-in user or no company id, the no-company text is shown.
        User user = MyApplication.getApp().getLoginUser();
        String companyId = user == null ? null : user.getCompanyId();
        // Example: companyId "c1" shows the localized company label followed by " c1"; the raw id
        // is shown, not a name.
        companyText.setText(TextUtils.isEmpty(companyId)
                ? InternationalizationHelper.getString("OrgaVC_NoCompany")
                : InternationalizationHelper.getString("OrgaVC_Company") + " " + companyId);
    }
}
