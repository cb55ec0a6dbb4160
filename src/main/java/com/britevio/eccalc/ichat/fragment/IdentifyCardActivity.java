/*
 * Lets the user edit their business card. initViews fills in localized labels and hints, then
 * copies a BusinessCard from the launching intent into the text fields. Tapping the finish button
 * checks the required fields one at a time and sends them to the card update or create request,
 * chosen by the name field's tag. Tapping the industry field loads the industry list, either from
 * the app-wide cache or from a background query handed back through industryHandler. It then
 * builds an IndustryPicker whose selection fills that field.
 */
package com.britevio.eccalc.ichat.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.britevio.eccalc.ichat.bean.circle.BusinessCard;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.LocaleHelper;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.ClearEditText;
import com.britevio.eccalc.ichat.view.IndustryPicker;
import com.britevio.eccalc.ichat.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class IdentifyCardActivity extends BaseActivity{
    private ClearEditText nameEdit,titleEdit,departEdit,emailEdit,phoneEdit,callEdit,companyEdit,addressEdit;
    private ClearEditText netAddressEdit;
    private TextView nameText,titleText,departText,emailText,phoneText,callText,companyText,addressText;
    private TextView netAddressText;
    private TextView accidText;
    private Button nextStepButton;
    /**
     * Industries for the picker, taken from the shared cache or from the background query result;
     * set just before each setupIndustryPicker call.
     */
    private List<Industry> industryList;
    private IndustryPicker industryPicker;
    /**
     * Localized name of the last industry picked; written by the picker callback and copied into
     * industryEditView.
     */
    private String selectedIndustryName;

    /**
     * Filled from the layout by IdentifyCardActivity_ViewBinding; initViews uses these directly,
     * so binding must have run before configView.
     */
    @BindView(R.id.industry_text_view)
    TextView industryTextView;
    @BindView(R.id.industry_edit)
    TextView industryEditView;
    @BindView(R.id.rootLinear)
    LinearLayout rootLinear;

    @Override
    public int getLayoutId() {
        return R.layout.activity_mycard;
    }

    @Override
    public void initData() {

    }

    /**
     * All setup happens here; initData is empty, so no state is loaded before the views exist.
     */
    @Override
    public void configView(Bundle savedInstanceState) {
        initViews();
    }

    //初始化
    private void initViews() {
        // The back icon is tinted to the theme and only finishes the activity, without setting a
        // result.
        ImageView back = findViewById(R.id.iv_title_left);
        ThemeUtil.tintTitleIcon(back);
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IdentifyCardActivity.this.finish();
            }
        });
        TextView title_center = findViewById(R.id.tv_title_center);
        title_center.setTextColor(ThemeUtil.getTitleTextColor());
        title_center.setText(InternationalizationHelper.getString("MYBUSINESSCARD"));

        nameEdit = (ClearEditText) findViewById(R.id.name_edit);
        titleEdit = (ClearEditText) findViewById(R.id.title_edit);
        departEdit = (ClearEditText) findViewById(R.id.depart_edit);
        emailEdit = (ClearEditText) findViewById(R.id.email_edit);
        phoneEdit = (ClearEditText) findViewById(R.id.phone_edit);
        callEdit = (ClearEditText) findViewById(R.id.call_edit);
        companyEdit = (ClearEditText) findViewById(R.id.company_edit);
        addressEdit = (ClearEditText) findViewById(R.id.address_edit);
        nextStepButton = (Button) findViewById(R.id.next_step_btn);
        // The account id is display-only: tapping it shows a cannot-edit toast instead of allowing
        // edits, and an empty id is shown as "-".
        accidText = (TextView)findviewById(R.id.content_2u);
        accidText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToastUtils.showToast(IdentifyCardActivity.this, InternationalizationHelper.getString("JX_cannot_edit"));
            }
        });

        // Hints reuse the same localized keys as the validation errors in the click listener, so
        // an empty field shows the same prompt as hint and as error text.
        nameEdit.setHint(InternationalizationHelper.getString("JX_InputName"));
        titleEdit.setHint(InternationalizationHelper.getString("qsrzw"));
        departEdit.setHint(InternationalizationHelper.getString("qsrbm"));
        emailEdit.setHint(InternationalizationHelper.getString("qsrdzyx"));
        phoneEdit.setHint(InternationalizationHelper.getString("qsrsjh"));
        callEdit.setHint(InternationalizationHelper.getString("qsrdhhm"));
        companyEdit.setHint(InternationalizationHelper.getString("qsrgsmc"));
        addressEdit.setHint(InternationalizationHelper.getString("qsrgsdz"));
        industryTextView.setText(InternationalizationHelper.getString("industry"));
        industryEditView.setHint(InternationalizationHelper.getString("Please_enter_your_industry"));

        nameText = (TextView)findViewById(R.id.name_text);
        titleText = (TextView)findViewById(R.id.title_text);
        departText = (TextView)findViewById(R.id.depart_text);
        emailText = (TextView)findViewById(R.id.email_text);
        phoneText = (TextView)findViewById(R.id.phone_text);
        callText = (TextView)findViewById(R.id.call_text);
        companyText = (TextView)findViewById(R.id.company_text);
        addressText = (TextView)findViewById(R.id.address_text);

        nameText.setText(InternationalizationHelper.getString("ME_NAME"));
        titleText.setText(InternationalizationHelper.getString("ME_POST"));
        departText.setText(InternationalizationHelper.getString("ME_DEPARTMENT"));
        emailText.setText(InternationalizationHelper.getString("ME_EMAILNAME"));
        phoneText.setText(InternationalizationHelper.getString("ME_MOBILEPHONE"));
        callText.setText(InternationalizationHelper.getString("ME_PHONENUMBER"));
        companyText.setText(InternationalizationHelper.getString("ME_COMPANYNAME"));
        addressText.setText(InternationalizationHelper.getString("ME_COMPANYADDRESS"));
        nextStepButton.setText(InternationalizationHelper.getString("JX_Finish"));

        // The website field and its label are optional: the click handler sends whatever is typed
        // without checking it.
        netAddressEdit = (ClearEditText)findviewById(R.id.net_address_edit);
        netAddressText = (TextView)findviewById(R.id.net_address_text);
        netAddressEdit.setHint(InternationalizationHelper.getString("JX_input_net_address"));
        netAddressText.setText(InternationalizationHelper.getString("JX_net_address"));

        // One listener serves both the finish button and the industry field and tells them apart
        // by view id.
        nextStepButton.setOnClickListener(clickListener);
        industryEditView.setOnClickListener(clickListener);
        // The launching intent must carry a BusinessCard under "userinfo"; it is read without a
        // null check, so a missing extra fails on the first getter call.
        BusinessCard card = (BusinessCard)getIntent().getSerializableExtra("userinfo");
        nameEdit.setText(card.getName());
        // tag "1" makes saving update the existing card
        nameEdit.setTag("1");
        titleEdit.setText(card.getTitle());
        // The title field's tag stores the card id; updateCard reads it back as the "id"
        // parameter, so this tag must match the card being edited.
        titleEdit.setTag(card.getId());
        departEdit.setText(card.getDepartment());
        emailEdit.setText(card.getEmail());
        phoneEdit.setText(card.getTelCell());
        callEdit.setText(card.getTelWork());
        companyEdit.setText(card.getCompany());
        addressEdit.setText(card.getAddr());
        accidText.setText(TextUtils.isEmpty(card.getAccid()) ? "-" : card.getAccid());
    }

    /**
     * Builds a new IndustryPicker each time the industry list is ready. Its selection callback
     * chooses which name to show from the language that LocaleHelper reads, given the device
     * language.
     */
    private void setupIndustryPicker() {
        industryPicker = new IndustryPicker(this, new IndustryPicker.ItemSelectListener() {
            @Override
            public void onItemSelected(Object item) {
                Industry industryItem = (Industry) item;

                // Both "zh" and "tw" use getName, and any other language uses getEnName; for
                // example, a stored "en" shows the English name.
                if (LocaleHelper.readLanguage(MyApplication.getAppContext(),
                        Locale.getDefault().getLanguage()).equals("zh")) {
                    selectedIndustryName = industryItem.getName();
                } else if (LocaleHelper.readLanguage(MyApplication.getAppContext(),
                        Locale.getDefault().getLanguage()).equals("tw")) {
                    selectedIndustryName = industryItem.getName();
                } else {
                    selectedIndustryName = industryItem.getEnName();
                }

                industryEditView.setText(selectedIndustryName);
            }
        });
    }

    /**
     * For next_step_btn, each failed check sets an error on its field and breaks out of the
     * switch. Only the first failing field in form order is marked, and nothing is sent.
     */
    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.next_step_btn:
                    String nameStr=nameEdit.getText().toString();
                    String titleStr=titleEdit.getText().toString();
                    String departStr=departEdit.getText().toString();
                    String emailStr=emailEdit.getText().toString();
                    String phoneStr=phoneEdit.getText().toString();
                    String callStr=callEdit.getText().toString();
                    String companyStr=companyEdit.getText().toString();
                    String addressStr=addressEdit.getText().toString();
                    String netAddressStr = netAddressEdit.getText().toString();
                    // Name must be non-empty and pass CheckUtils.isLengthValid. Email must be
                    // non-empty and well formed, and company is length-checked like the name.
                    // Title, department, both phones and address only need to be non-empty.
                    if(TextUtils.isEmpty(nameStr))
                    {
                        nameEdit.setError(CheckUtils.formatError(IdentifyCardActivity.this, InternationalizationHelper.getString("JX_InputName")));
                        break;
                    }
                    else if(!CheckUtils.isLengthValid(nameStr))
                    {
                        nameEdit.setError(CheckUtils.formatError(IdentifyCardActivity.this, InternationalizationHelper.getString("JX_Name Length Incorrect")));
                        break;
                    }
                    if(TextUtils.isEmpty(titleStr))
                    {
                        titleEdit.setError(CheckUtils.formatError(IdentifyCardActivity.this, InternationalizationHelper.getString("qsrzw")));
                        break;
                    }
                    if(TextUtils.isEmpty(departStr))
                    {
                        departEdit.setError(CheckUtils.formatError(IdentifyCardActivity.this, InternationalizationHelper.getString("qsrbm")));
                        break;
                    }
                    if(TextUtils.isEmpty(emailStr))
                    {
                        emailEdit.setError(CheckUtils.formatError(IdentifyCardActivity.this, InternationalizationHelper.getString("qsrdzyx")));
                        break;
                    }
                    else
                    {
                        boolean b = CheckUtils.isEmailValid(emailStr);
                        if(!b)
                        {
                            emailEdit.setError(CheckUtils.formatError(IdentifyCardActivity.this, InternationalizationHelper.getString("JX_check_mail_format")));
                            break;
                        }
                    }
                    if(TextUtils.isEmpty(phoneStr))
                    {
                        phoneEdit.setError(CheckUtils.formatError(IdentifyCardActivity.this, InternationalizationHelper.getString("qsrsjh")));
                        break;
                    }
                    if(TextUtils.isEmpty(callStr))
                    {
                        callEdit.setError(CheckUtils.formatError(IdentifyCardActivity.this, InternationalizationHelper.getString("qsrdhhm")));
                        break;
                    }
                    if(TextUtils.isEmpty(companyStr))
                    {
                        companyEdit.setError(CheckUtils.formatError(IdentifyCardActivity.this, InternationalizationHelper.getString("qsrgsmc")));
                        break;
                    }
                    else
                    {
                        boolean b = CheckUtils.isLengthValid(companyStr);
                        if(!b)
                        {
                            companyEdit.setError(CheckUtils.formatError(IdentifyCardActivity.this, InternationalizationHelper.getString("JX_Company Name Length Incorrect")));
                            break;
                        }
                    }
                    if(TextUtils.isEmpty(addressStr))
                    {
                        addressEdit.setError(CheckUtils.formatError(IdentifyCardActivity.this, InternationalizationHelper.getString("qsrgsdz")));
                        break;
                    }

                    // The name field's tag picks the request: "1" goes to updateCard, while
                    // anything else, including no tag, goes to createCard.
                    String cardId = (String) nameEdit.getTag();

                    if ("1".equals(cardId)) {
                        // Industry and website are not validated, so either may be sent as an
                        // empty string.
                        updateCard(nameStr, titleStr, companyStr, departStr, emailStr, phoneStr, callStr, addressStr, netAddressStr, industryEditView.getText().toString());
                    } else {
                        createCard(nameStr, titleStr, companyStr, departStr, emailStr, phoneStr, callStr, addressStr, netAddressStr, industryEditView.getText().toString());
                    }

                    break;

                case R.id.industry_edit:
                    // A loading dialog is shown first. It is dismissed right away on a cache hit,
                    // or by industryHandler once the query returns.
                    LoadingDialog.showLoading(IdentifyCardActivity.this);

                    // An empty shared cache means the list has not been loaded yet. The query then
                    // runs on a new thread, and its result is posted to industryHandler so the UI
                    // work happens on the main thread.
                    if (MyApplication.getApp().industries.size() == 0) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<Industry> list = InternationalizationHelper.queryIndustry();
                                Message message = new Message();
                                message.obj = list;
                                industryHandler.sendMessage(message);
                            }
                        }).start();
                    } else {
                        LoadingDialog.dismissLoading();
                        industryList = MyApplication.getApp().industries;
                        setupIndustryPicker();
                    }
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler industryHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            LoadingDialog.dismissLoading();
            // The message object is the list from InternationalizationHelper.queryIndustry; the
            // cast requires it to be an ArrayList at runtime.
            industryList = (ArrayList)msg.obj;
            MyApplication.getApp().industries.addAll(industryList);
            setupIndustryPicker();
        }
    };

    /**
     * Sends the edited fields to mConfig.CARD_UPDATE. On success it returns RESULT_OK to the
     * caller and closes; on failure it shows a generic error and leaves the form open for another
     * try.
     */
    private void updateCard(String name, String title, String company, String department, String email, String telCell, String telWork, String addr,
                            String web, final String business) {
        // Without an active network, the request is not attempted and no progress dialog is shown.
        if (!MyApplication.getApp().isNetworkActive()) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_NetWorkError"));
            return;
        }

        // Cancelling the progress dialog only hides it; nothing cancels the request, so its
        // callbacks still fire.
        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });

        String id = (String) titleEdit.getTag();
        HashMap<String, String> params = new HashMap<String, String>();
        // The access token is read from LoginPrefs using the app's cacheKey, and both userId and
        // createUserId are set to the current user's id.
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("userId", MyApplication.getApp().getUserId());
        params.put("createUserId", MyApplication.getApp().getUserId());
        params.put("name", name);
        params.put("title", title);
        params.put("company", company);
        params.put("department", department);
        params.put("email", email);
        params.put("telCell", telCell);
        params.put("telWork", telWork);
        params.put("addr", addr);
        params.put("id", id);
        params.put("website", web);
        params.put("business", business);

        ApiClient.getMsg().url(mConfig.CARD_UPDATE).params(params).build().execute(new JsonCallback<Void>(Void.class) {
            @Override
            public void onSuccess(DataResponse<Void> response) {
                DialogUtils.dismissProgress();
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                IdentifyCardActivity.this.finish();
            }

            @Override
            public void onError(okhttp3.Call call, Exception e) {
                DialogUtils.dismissProgress();
                ToastUtils.showUnknownError(IdentifyCardActivity.this);
            }
        });
    }

    /**
     * Same request as updateCard, but sent to mConfig.CARD_ADD and without an "id" parameter; on
     * success it also shows the server's message as a toast.
     */
    private void createCard(String name, String title, String company, String department, String email, String telCell, String telWork, String addr,
                            String web, final String business) {
        if (!MyApplication.getApp().isNetworkActive()) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_NetWorkError"));
            return;
        }

        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("userId", MyApplication.getApp().getUserId());
        params.put("createUserId", MyApplication.getApp().getUserId());
        params.put("name", name);
        params.put("title", title);
        params.put("company", company);
        params.put("department", department);
        params.put("email", email);
        params.put("telCell", telCell);
        params.put("telWork", telWork);
        params.put("addr", addr);
        params.put("website", web);
        params.put("business", business);

        ApiClient.getMsg().url(mConfig.CARD_ADD).params(params).build().execute(new JsonCallback<Void>(Void.class) {
            @Override
            public void onSuccess(DataResponse<Void> response) {
                DialogUtils.dismissProgress();
                // The response is turned back into a string and parsed as JSON to read its
                // "resultMsg" field.
                String message = JSON.parseObject(response.toString()).getString("resultMsg");
                ToastUtils.showToast(IdentifyCardActivity.this, message);
                IdentifyCardActivity.this.finish();
                Intent data = new Intent();
                setResult(RESULT_OK, data);
            }

            @Override
            public void onError(okhttp3.Call call, Exception e) {
                DialogUtils.dismissProgress();
                ToastUtils.showUnknownError(IdentifyCardActivity.this);
            }
        });
    }

}
