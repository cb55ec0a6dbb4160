/*
 * Shows a form for creating the user's business card, checks it, and posts it to the server.
 * configView calls initViews, which looks up the fields, sets localized hints and labels, and
 * routes both the finish button and the industry field to the shared clickListener. The finish
 * branch checks the fields in a fixed order and stops at the first failure, then hands the values
 * to submitCard, which adds the access token and user id and posts the form. The industry branch
 * takes the app-wide industry list, first filling it on a worker thread through loadHandler if it
 * is empty, then builds an IndustryPicker. The picker's selection is written into
 * industryEditView, and submitCard later sends that text as "business".
 */
package com.britevio.eccalc.ichat.ui.me;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.alibaba.fastjson.JSON;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Industry;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.LocaleHelper;
import com.britevio.eccalc.ichat.util.SoftInputAdjuster;
import com.britevio.eccalc.ichat.util.StringUtils;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.ClearEditText;
import com.britevio.eccalc.ichat.view.IndustryPicker;
import com.britevio.eccalc.ichat.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;

public class AddMyCardActivity extends BaseActivity {
    private ClearEditText nameEdit;
    private ClearEditText titleEdit;
    private ClearEditText departEdit;
    private ClearEditText emailEdit;
    private ClearEditText phoneEdit;
    private ClearEditText callEdit;
    private ClearEditText companyEdit;
    private ClearEditText addressEdit;
    private ClearEditText netAddressEdit;
    private Button nextStepButton;

    private TextView nameText;
    private TextView titleText;
    private TextView departText;
    private TextView emailText;
    private TextView phoneText;
    private TextView callText;
    private TextView companyText;
    private TextView addressText;
    private TextView netAddressText;
    /**
     * These three fields are not looked up in initViews; AddMyCardActivity_ViewBinding assigns
     * them and sets them back to null in unbind, so they must be bound before initViews uses
     * industryEditView and industryTextView.
     */
    @BindView(R.id.industry_text_view)
    TextView industryTextView;
    @BindView(R.id.industry_edit)
    TextView industryEditView;
    @BindView(R.id.rootLinear)
    LinearLayout rootLinear;

    /**
     * Holds the name of the last picked industry, taken from getName or getEnName depending on the
     * stored language.
     */
    private String industryName;
    private IndustryPicker industryPicker;
    /**
     * Either points to the same list object as the app-wide cache or to the list just loaded in
     * loadHandler.
     */
    private List<Industry> industries;


    @Override
    public int getLayoutId() {
        return R.layout.activity_mycard;
    }

    @Override
    public void initData() {

    }

    @Override
    public void configView(Bundle savedInstanceState) {
        SoftInputAdjuster.attach(this);
        initViews();

    }

    /**
     * Each view must be found by id before its hint or label is set, and before clickListener can
     * run, because the finish branch reads every edit field.
     */
    private void initViews() {
        // 导航栏
        ImageView backIv = (ImageView) findViewById(R.id.iv_title_left);
        ThemeUtil.tintImageView(backIv);
        // Going back closes the screen without saving, so any text entered is dropped.
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView textView = (TextView) findViewById(R.id.tv_title_center);
        textView.setTextColor(ThemeUtil.getTitleColor());
        textView.setText(InternationalizationHelper.getString("MYBUSINESSCARD"));

        nameEdit = (ClearEditText) findViewById(R.id.name_edit);
        titleEdit = (ClearEditText) findViewById(R.id.title_edit);
        departEdit = (ClearEditText) findViewById(R.id.depart_edit);
        emailEdit = (ClearEditText) findViewById(R.id.email_edit);
        phoneEdit = (ClearEditText) findViewById(R.id.phone_edit);
        callEdit = (ClearEditText) findViewById(R.id.call_edit);
        companyEdit = (ClearEditText) findViewById(R.id.company_edit);
        addressEdit = (ClearEditText) findViewById(R.id.address_edit);
        netAddressEdit = (ClearEditText) findViewById(R.id.net_address_edit);
        nextStepButton = (Button) findViewById(R.id.next_step_btn);
        // The position row is cleared, and tapping it only shows the "JX_cannot_edit" toast, so
        // the user cannot change it here.
        TextView tvPosition = (TextView) findViewById(R.id.content_2u);
        tvPosition.setText("");
        tvPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.showToast(AddMyCardActivity.this, InternationalizationHelper.getString("JX_cannot_edit"));

            }
        });
        // Several hint keys are also the keys used for the empty-field errors below, so an error
        // repeats the hint text; for example "qsrzw" is both titleEdit's hint and its error.
        nameEdit.setHint(InternationalizationHelper.getString("JX_InputName"));
        titleEdit.setHint(InternationalizationHelper.getString("qsrzw"));
        departEdit.setHint(InternationalizationHelper.getString("qsrbm"));
        emailEdit.setHint(InternationalizationHelper.getString("qsrdzyx"));
        phoneEdit.setHint(InternationalizationHelper.getString("qsrsjh"));
        callEdit.setHint(InternationalizationHelper.getString("qsrdhhm"));
        companyEdit.setHint(InternationalizationHelper.getString("qsrgsmc"));
        addressEdit.setHint(InternationalizationHelper.getString("qsrgsdz"));
        netAddressEdit.setHint(InternationalizationHelper.getString("JX_input_net_address"));
        industryEditView.setHint(InternationalizationHelper.getString("Please_enter_your_industry"));

        nameText = (TextView) findViewById(R.id.name_text);
        titleText = (TextView) findViewById(R.id.title_text);
        departText = (TextView) findViewById(R.id.depart_text);
        emailText = (TextView) findViewById(R.id.email_text);
        phoneText = (TextView) findViewById(R.id.phone_text);
        callText = (TextView) findViewById(R.id.call_text);
        companyText = (TextView) findViewById(R.id.company_text);
        addressText = (TextView) findViewById(R.id.address_text);
        netAddressText = (TextView) findViewById(R.id.net_address_text);
        nameText.setText(InternationalizationHelper.getString("ME_NAME"));
        titleText.setText(InternationalizationHelper.getString("ME_POST"));
        departText.setText(InternationalizationHelper.getString("ME_DEPARTMENT"));
        emailText.setText(InternationalizationHelper.getString("ME_EMAILNAME"));
        phoneText.setText(InternationalizationHelper.getString("ME_MOBILEPHONE"));
        callText.setText(InternationalizationHelper.getString("ME_PHONENUMBER"));
        companyText.setText(InternationalizationHelper.getString("ME_COMPANYNAME"));
        addressText.setText(InternationalizationHelper.getString("ME_COMPANYADDRESS"));
        netAddressText.setText(InternationalizationHelper.getString("JX_net_address"));
        industryTextView.setText(InternationalizationHelper.getString("industry"));

        nextStepButton.setText(InternationalizationHelper.getString("JX_Finish"));
        // clickListener is an instance field, so it is already set when the activity is
        // constructed, before configView runs; its switch on the view id tells the two sources
        // apart.
        nextStepButton.setOnClickListener(clickListener);
        industryEditView.setOnClickListener(clickListener);

    }

    /**
     * Creates a new IndustryPicker on each call and replaces the previous one in industryPicker.
     * The listener casts the selected object to Industry, so the picker must deliver Industry
     * items.
     */
    private void showIndustryPicker() {
        industryPicker = new IndustryPicker(this, new IndustryPicker.ItemSelectListener() {
            @Override
            public void onItemSelected(Object obj) {
                Industry industry = (Industry) obj;

                // The Chinese codes "zh" and "tw" use getName(); every other language, "en"
                // included, uses getEnName().
                if (LocaleHelper.readLanguage(MyApplication.getAppContext(), Locale.getDefault().getLanguage()).equals("zh")) {
                    industryName = industry.getName();
                } else if (LocaleHelper.readLanguage(MyApplication.getAppContext(), Locale.getDefault().getLanguage()).equals("tw")) {
                    industryName = industry.getName();
                } else {
                    industryName = industry.getEnName();
                }
                // This text is what submitCard sends as "business"; no check requires it, so
                // whatever the view holds is sent if nothing was picked.
                industryEditView.setText(industryName);
            }
        });
    }



    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.next_step_btn:

                    // All nine values are read before any check, so the checks below work on one
                    // consistent snapshot of the form.
                    String name = nameEdit.getText().toString();
                    String title = titleEdit.getText().toString();
                    String depart = departEdit.getText().toString();
                    String email = emailEdit.getText().toString();
                    String phone = phoneEdit.getText().toString();
                    String call = callEdit.getText().toString();
                    String company = companyEdit.getText().toString();
                    String address = addressEdit.getText().toString();
                    String netAddress = netAddressEdit.getText().toString();

                    // Checks run in the order name, title, department, email, mobile, phone,
                    // company, address, and each failure sets an error on its field and returns.
                    // For example, with name "Ann" and an empty title, only titleEdit shows an
                    // error and the email is never checked. Web address and industry are not
                    // checked at all.
                    if (TextUtils.isEmpty(name)) {
                        nameEdit.setError(StringUtils.formatError(AddMyCardActivity.this, InternationalizationHelper.getString("JX_InputName")));
                        return;
                    }
                    // The length rule comes from StringUtils.isLengthValid and is checked only
                    // after the name is known to be non-empty.
                    if (!StringUtils.isLengthValid(name)) {
                        nameEdit.setError(StringUtils.formatError(AddMyCardActivity.this, InternationalizationHelper.getString("JX_Name Length Incorrect")));
                        return;
                    }
                    if (TextUtils.isEmpty(title)) {
                        titleEdit.setError(StringUtils.formatError(AddMyCardActivity.this, InternationalizationHelper.getString("qsrzw")));

                        return;
                    }
                    if (TextUtils.isEmpty(depart)) {
                        departEdit.setError(StringUtils.formatError(AddMyCardActivity.this, InternationalizationHelper.getString("qsrbm")));

                        return;
                    }
                    if (TextUtils.isEmpty(email)) {
                        emailEdit.setError(StringUtils.formatError(AddMyCardActivity.this, InternationalizationHelper.getString("qsrdzyx")));

                        return;
                    }
                    // The format check runs only on a non-empty email, so an empty one gets the
                    // "please enter" message rather than the format message.
                    if (!StringUtils.isEmail(email)) {
                        emailEdit.setError(StringUtils.formatError(AddMyCardActivity.this, InternationalizationHelper.getString("JX_check_mail_format")));
                        return;
                    }
                    if (TextUtils.isEmpty(phone)) {
                        phoneEdit.setError(StringUtils.formatError(AddMyCardActivity.this, InternationalizationHelper.getString("qsrsjh")));

                        return;
                    }
                    if (TextUtils.isEmpty(call)) {
                        callEdit.setError(StringUtils.formatError(AddMyCardActivity.this, InternationalizationHelper.getString("qsrdhhm")));
                        return;
                    }
                    if (TextUtils.isEmpty(company)) {
                        companyEdit.setError(StringUtils.formatError(AddMyCardActivity.this, InternationalizationHelper.getString("qsrgsmc")));

                        return;
                    }
                    if (!StringUtils.isLengthValid(company)) {
                        companyEdit.setError(StringUtils.formatError(AddMyCardActivity.this, InternationalizationHelper.getString("JX_Company Name Length Incorrect")));
                        return;
                    }
                    if (TextUtils.isEmpty(address)) {
                        addressEdit.setError(StringUtils.formatError(AddMyCardActivity.this, InternationalizationHelper.getString("qsrgsdz")));
                        return;
                    }
                    getIntent().getBooleanExtra("values", false);
                    // Arguments follow submitCard's parameter order, not the order of the form:
                    // company comes third, phone goes to telCell, call to telWork, and netAddress
                    // to website.
                    submitCard(name, title, company, depart, email, phone, call, address, netAddress, industryEditView.getText().toString());
                    break;
                case R.id.industry_edit:
                    // The loading dialog is shown before the branch, and each path closes it: the
                    // cached path does so at once, and the loading path does so in loadHandler.
                    LoadingDialog.showLoading(AddMyCardActivity.this);
                    // An empty app-wide list means the industries have not been loaded yet; a
                    // non-empty one is reused without another query.
                    if (MyApplication.getApp().industries.size() == 0) {
                        // InternationalizationHelper.queryIndustry runs off the main thread. Its
                        // result travels in Message.obj to loadHandler, which was created with the
                        // activity and so handles the message on the main thread, where the views
                        // can be touched.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<Industry> industries = InternationalizationHelper.queryIndustry();
                                Message msg = new Message();
                                msg.obj = industries;
                                loadHandler.sendMessage(msg);
                            }
                        }).start();
                    } else {
                        LoadingDialog.dismissLoading();
                        // This assignment shares the cached list object rather than copying it.
                        industries = MyApplication.getApp().industries;
                        showIndustryPicker();
                    }

                    break;
            }
        }
    };

    /**
     * Runs on the main thread after the worker thread finishes. It closes the loading dialog,
     * stores the list, and appends it to the app-wide cache so the next tap takes the cached path.
     * If the query returned an empty list, the cache stays empty and the next tap queries again.
     */
    @SuppressLint("HandlerLeak")
    private Handler loadHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoadingDialog.dismissLoading();
            industries = (ArrayList) msg.obj;
            MyApplication.getApp().industries.addAll(industries);
            showIndustryPicker();
        }
    };

    /**
     * Sends the card as form parameters to mConfig.addCardUrl. The parameter names telCell,
     * telWork, addr, website and business are the server's keys for mobile, phone, address, web
     * address and industry.
     */
    private void submitCard(String name, String title, String company, String department, String email, String telCell,
                            String telWork, String addr, String website, String business) {
        System.out.println("-------------------创建名片--------------------");
        // With no network the method returns before any dialog is shown, so the screen stays open
        // with its input and can be submitted again.
        if (!MyApplication.getApp().isNetworkActive()) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_NetWorkError"));
            return;
        }
        // Cancelling the progress dialog only dismisses it and does not cancel the request, so a
        // later success can still show the toast and close the screen.
        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });
        HashMap<String, String> params = new HashMap<>();
        // The access token is looked up under the app's cacheKey and sent together with the
        // current user id as the card's creator.
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("createUserId", MyApplication.getApp().getUserId());
        params.put("name", name);
        params.put("title", title);
        params.put("company", company);
        params.put("department", department);
        params.put("email", email);
        params.put("telCell", telCell);
        params.put("telWork", telWork);
        params.put("addr", addr);
        params.put("website", website);
        params.put("business", business);


        // The callback is typed to Void because no card data is read back; only the result message
        // is used.
        ApiClient.post().url(mConfig.addCardUrl).params(params).build().execute(new JsonCallback<Void>(Void.class) {
            @Override
            public void onSuccess(DataResponse<Void> response) {
                DialogUtils.dismissProgress();
                // resultMsg is read by parsing the response's string form as a JSON object, so
                // this relies on DataResponse.toString producing JSON that carries that key.
                String resultMsg = JSON.parseObject(response.toString()).getString("resultMsg");
                ToastUtils.showToast(AddMyCardActivity.this, resultMsg);
                // The screen closes only on success; on error it stays open with the form filled
                // in so the user can try again.
                finish();
            }


            @Override
            public void onError(Call call, Exception e) {
                DialogUtils.dismissProgress();
                ToastUtils.showUnknownError(AddMyCardActivity.this);
            }
        });

    }
}
