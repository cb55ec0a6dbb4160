/*
 * Shows a list of languages with the saved one checked and switches the app language when a row is
 * tapped. Tapping calls switchLanguage, which applies the locale through LocaleHelper at once and
 * then opens a confirm dialog. The click handler then rereads the saved language and redraws the
 * list, so the check mark follows it. Confirming sends the language code to the server, starts
 * MainActivity in a fresh task and finishes this screen.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.ui.MainActivity;
import com.britevio.eccalc.ichat.ui.ReceiveUMPushActivity;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.LocaleHelper;
import com.britevio.eccalc.ichat.view.ConfirmTipDialog;
import com.britevio.eccalc.ichat.call.JsonCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SwitchLanguage extends BaseActivity {
    /**
     * Compared with each item's code in getView, so a null or unmatched value leaves every row
     * unchecked.
     */
    private String currentLanguage;
    private ConfirmTipDialog dialog;

    @Override
    public int getLayoutId() {
        return R.layout.a_activity_switch_language;
    }

    @Override
    public void initData() {
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        // Gives this screen a white status bar with dark icons and fits the layout to the system
        // windows.
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).fitsSystemWindows(true).init();
        initViews();

    }


    protected void initViews() {
        findViewById(R.id.iv_common_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_common_title)).setText(InternationalizationHelper.getString("JX_LanguageSwitching"));

        // Starts the check mark on the language LocaleHelper reports as saved.
        currentLanguage = LocaleHelper.getSavedLanguage(this);

        languages = new ArrayList<LanguageItem>();
        for (int i = 0; i < 1; i++) {
            LanguageItem item = new LanguageItem();
            if (i == 0) {
                item.setName("简体中文");
                item.setCode("zh");
            } else if (i == 1) {
                item.setName("繁體中文（香港）");
                item.setCode("tw");
            } else if (i == 2) {
                item.setName("English");
                item.setCode("en");
            }
            languages.add(item);
        }
        initList();

    }

    private ListView listView;
    private LanguageAdapter adapter;
    private List<LanguageItem> languages;

    void initList() {
        listView = (ListView) findViewById(R.id.lg_lv);

        adapter = new LanguageAdapter(this, languages);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                // The check mark is reset from what LocaleHelper reports as saved after
                // switchLanguage, not from the tapped code directly.
                switchLanguage(languages.get(pos).getCode());

                currentLanguage = LocaleHelper.getSavedLanguage(SwitchLanguage.this);
                adapter.notifyDataSetInvalidated();
            }
        });

    }

    // 语言更换
    private void switchLanguage(String language) {
        Log.e("++++++++SwitchLanguage", "1开始切换语言");
        // The locale is applied before the dialog appears; the dialog only decides whether the
        // upload and the restart happen.
        LocaleHelper.applyLocale(SwitchLanguage.this, language);

        dialog = new ConfirmTipDialog(SwitchLanguage.this);
        dialog.setContent(InternationalizationHelper.getString("JX_SwitchLanguageNeed"), new ConfirmTipDialog.OnConfirmListener() {
            @Override
            public void onConfirm () {
                // The upload is started before the restart, and its callbacks do nothing, so its
                // result has no effect on the restart.
                uploadLanguage(language);
                restartMain();
                finish();
            }
        });
        dialog.show();
    }

    // 语言切换接口
    private void uploadLanguage(String language) {
        HashMap<String, String> params = new HashMap<>();
        params.put("lang", language);
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getContext()).getAccessToken(MyApplication.getInstance().loginUserId));
        // Sends a GET with the language code and the access token of the logged-in user.
        ApiClient.get().url(mConfig.languageSwitchUrl).params(params).build().execute(new JsonCallback<String>(String.class) {
            @Override
            public void onSuccess(DataResponse<String> response) {
            }

            @Override
            public void onError(okhttp3.Call call, Exception e) {
            }
        });
    }


    private void restartMain() {
        Intent i = new Intent(mContext, MainActivity.class);
        // CLEAR_TASK works only together with NEW_TASK; the pair removes the activities in the
        // current task, so MainActivity starts as the only screen in it.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    class LanguageAdapter extends ReceiveUMPushActivity.ListAdapter<LanguageItem> {

        LanguageAdapter(Context context, List<LanguageItem> items) {
            super(context, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ReceiveUMPushActivity.ViewHolder holder = ReceiveUMPushActivity.ViewHolder.obtain(context, convertView, parent, R.layout.item_switch_language, position);

            TextView language = (TextView) holder.findView(R.id.language);
            // items is the languages list passed in by initList, so row positions match the click
            // handler's positions.
            language.setText(items.get(position).getName());
            ImageView check = (ImageView) holder.findView(R.id.check);
            if (items.get(position).getCode().equals(currentLanguage)) {
                check.setVisibility(View.VISIBLE);
            } else {
                check.setVisibility(View.GONE);
            }

            return holder.getRootView();
        }
    }

    /**
     * Pairs a display name with the code that is applied, uploaded and compared with
     * currentLanguage.
     */
    class LanguageItem {
        String name;
        String code;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }
    }
}
