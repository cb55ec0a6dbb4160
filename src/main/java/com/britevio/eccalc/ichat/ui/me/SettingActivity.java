/*
 * Builds a scrolling list in code: one row per settings screen, each starting its activity, and a
 * logout button guarded by a confirmation dialog. Logout posts the user's phone number, country
 * code and access token. finishLogout then clears the stored log-in data, broadcasts the logout
 * and closes this screen. finishLogout runs whether the request succeeds or fails, and also when
 * no user is logged in.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.LoginSession;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.company.ManagerCompany;
import com.britevio.eccalc.ichat.util.DeviceIdHasher;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * The settings of the "me" tab: privacy, skin, language, chat background, running in the
 * background, about, and logging out (the server session ends, then the main screen closes the
 * XMPP session and opens the log-in history).
 */
public class SettingActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        // No layout resource is used: configView sets a ScrollView it builds itself.
        return 0;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        float d = getResources().getDisplayMetrics().density;
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(17);
        title.setPadding(0, (int) (14 * d), 0, (int) (14 * d));
        title.setText(InternationalizationHelper.getString("JXSettingVC_Set"));
        list.addView(title);

        // Each label is a translation key that addRow looks up. Each class is started with a plain
        // intent carrying no extras.
        addRow(list, "JX_PrivacySettings", PrivacySettingActivity.class);
        addRow(list, "JX_SkinStore", SkinStore.class);
        addRow(list, "JX_SwitchLanguage", SwitchLanguage.class);
        addRow(list, "JX_ChatBackground", ChangeChatBackActivity.class);
        addRow(list, "JX_BackgroundRun", BackgroundRunSettingActivity.class);
        addRow(list, "JX_About", AboutActivity.class);
        addRow(list, "OrgaVC_Organization", ManagerCompany.class);

        Button logout = new Button(this);
        logout.setText(InternationalizationHelper.getString("JXSettingVC_LogOut"));
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showConfirm(SettingActivity.this, InternationalizationHelper.getString("JX_Tip"),
                        InternationalizationHelper.getString("JX_onmore_exit"), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                logout();
                            }
                        });
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The button has 16 dp on each side and 24 dp above; at density 2.0 that is 32 px and 48
        // px.
        lp.setMargins((int) (16 * d), (int) (24 * d), (int) (16 * d), 0);
        list.addView(logout, lp);

        // A ScrollView takes a single child, so the rows and the button sit in one LinearLayout.
        // This keeps every row reachable on short screens.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    /**
     * Adds a row followed by a divider, so every row, including the last, has a line under it.
     */
    private void addRow(LinearLayout list, String textKey, final Class<?> screen) {
        float d = getResources().getDisplayMetrics().density;
        TextView row = new TextView(this);
        row.setTextSize(16);
        row.setPadding((int) (16 * d), (int) (14 * d), (int) (16 * d), (int) (14 * d));
        row.setText(InternationalizationHelper.getString(textKey));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, screen));
            }
        });
        list.addView(row);
        View divider = new View(this);
        divider.setBackgroundColor(0xFFE5E5E5);
        // A height of 1 is raw pixels, not dp, so the line stays one pixel thin at any density.
        list.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    @Override
    public void initData() {
    }

    private void logout() {
        User user = MyApplication.getApp().getLoginUser();
        // With no logged-in user there is no server session to end, so only the local state is
        // cleared.
        if (user == null) {
            finishLogout();
            return;
        }
        Map<String, String> params = new HashMap<>();
        // A null telephone becomes empty; an empty string has no country prefix to strip.
        String telephone = user.getTelephone() == null ? "" : user.getTelephone();
        // For country id 44 and a stored number 44700, code is 44. The number becomes 700, and its
        // hash is sent with areaCode 44.
        String code = String.valueOf(user.getCountryId());
        // The stored number starts with the country code, which the server keeps apart.
        if (telephone.startsWith(code)) {
            telephone = telephone.substring(code.length());
        }
        params.put("telephone", DeviceIdHasher.hash(telephone));
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("areaCode", code);
        showProgressDialog();
        ApiClient.newShopApi().url(mConfig.logoutUrl).params(params).build().execute(new JsonCallback<String>(String.class) {
            @Override
            public void onSuccess(DataResponse<String> result) {
                // The server's reply is not inspected: any answer ends the local session.
                dismissDialog();
                finishLogout();
            }

            @Override
            public void onError(Call call, Exception e) {
                // The local session ends all the same.
                dismissDialog();
                finishLogout();
            }
        });
    }

    /**
     * The main screen answers the logout broadcast: it closes the XMPP session and opens the
     * log-in history, which keeps the account for the next log-in; the token is forgotten here.
     */
    private void finishLogout() {
        // Stored credentials and the session are cleared before the broadcast goes out, so
        // whatever runs on it finds them already gone.
        LoginPrefs.getInstance(this).clear();
        LoginSession.clear(this);
        LoginSession.sendLogoutBroadcast(this);
        finish();
    }
}
