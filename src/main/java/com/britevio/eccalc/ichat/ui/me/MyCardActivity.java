/*
 * Shows and edits the current user's business card. On setup it fills labels and hints with
 * translated strings, then fetches the saved card and copies it into the edit fields. Tapping the
 * industry field opens a picker; its list comes from an app-wide cache or, when that is empty,
 * from a background query handed back through a Handler. Tapping the finish button validates the
 * required fields, then creates or updates the card on the server. The choice depends on an intent
 * extra and on tags that the fetch left on two edit fields, and a successful save sets RESULT_OK
 * and finishes.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.alibaba.fastjson.JSONObject;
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
import com.britevio.eccalc.ichat.util.SoftInputAdjuster;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.TextHintUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.ClearEditText;
import com.britevio.eccalc.ichat.view.IndustryPicker;
import com.britevio.eccalc.ichat.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MyCardActivity extends BaseActivity
{
    private TextView requiredText, nameText, titleText, departText, emailText, phoneText, callText, companyText, addressText;
    private TextView netAddressText;

    @BindView(R.id.industry_edit)
    TextView industryEdit;

    @BindView(R.id.industry_text_view)
    TextView industryTextView;

    @BindView(R.id.rootLinear)
    LinearLayout rootLinear;
    private ClearEditText nameEdit, titleEdit, departEdit, emailEdit, phoneEdit, callEdit, companyEdit, addressEdit;
    private ClearEditText netAddressEdit;
    private Button nextStepButton;
    /**
     * The list handed to the picker. After a cache hit it is the same list object as the app-wide
     * cache, not a copy.
     */
    private List<Industry> industries;
    private IndustryPicker industryPicker;
    /**
     * Set from the picked industry: the Chinese name for zh and tw, the English name otherwise.
     */
    private String selectedIndustry;

    /**
     * Created together with the activity on the main thread, so handleMessage runs there. It
     * receives the industry list from the loader thread, closes the loading dialog, appends the
     * list to the app-wide cache so later taps skip the query, and opens the picker.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            LoadingDialog.dismissLoading();
            industries = (ArrayList<Industry>) msg.obj;
            MyApplication.getApp().industries.addAll(industries);
            showIndustryPicker();
        }
    };

    @Override
    public int getLayoutId()
    {
        return R.layout.activity_mycard;
    }

    /**
     * Nothing to prepare here; all setup runs from configView.
     */
    @Override
    public void initData()
    {

    }

    @Override
    public void configView(Bundle savedInstanceState)
    {
        SoftInputAdjuster.attach(this);
        initViews();
    }

    private void initViews()
    {
        // The back arrow only closes the screen and sets no result, so the caller gets
        // RESULT_CANCELED.
        ThemeUtil.applyTint((ImageView) findViewById(R.id.iv_title_left));
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
        TextView textView = (TextView) findViewById(R.id.tv_title_center);
        textView.setTextColor(ThemeUtil.getTitleColor());
        textView.setText(InternationalizationHelper.getString("MYBUSINESSCARD"));
        requiredText=(TextView)findViewById(R.id.required_text_view);
        nameEdit = (ClearEditText) findViewById(R.id.name_edit);
        titleEdit = (ClearEditText) findViewById(R.id.title_edit);
        departEdit = (ClearEditText) findViewById(R.id.depart_edit);
        emailEdit = (ClearEditText) findViewById(R.id.email_edit);
        phoneEdit = (ClearEditText) findViewById(R.id.phone_edit);
        callEdit = (ClearEditText) findViewById(R.id.call_edit);
        companyEdit = (ClearEditText) findViewById(R.id.company_edit);
        addressEdit = (ClearEditText) findViewById(R.id.address_edit);
        nextStepButton = (Button) findViewById(R.id.next_step_btn);
        nextStepButton.setBackground(ThemeUtil.getButtonBackground());

        nameText = (TextView) findViewById(R.id.name_text);
        titleText = (TextView) findViewById(R.id.title_text);
        departText = (TextView) findViewById(R.id.depart_text);
        emailText = (TextView) findViewById(R.id.email_text);
        phoneText = (TextView) findViewById(R.id.phone_text);
        callText = (TextView) findViewById(R.id.call_text);
        companyText = (TextView) findViewById(R.id.company_text);
        addressText = (TextView) findViewById(R.id.address_text);

        //2u号展示（不可编辑）
        TextView accidText = (TextView) findviewById(R.id.content_2u);
        accidText.setText(MyApplication.getApp().getLoginUser().getAccid());
        // Tapping only shows a toast. The accid is read-only and is not among the parameters that
        // createCard or updateCard send.
        accidText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ToastUtils.showToast(MyCardActivity.this, InternationalizationHelper.getString("JX_cannot_edit"));
            }
        });

        //国际化内容
        requiredText.setText(InternationalizationHelper.getString("required_input"));
        nameText.setText(InternationalizationHelper.getString("ME_NAME"));
        // Hints for these eight fields go through TextHintUtil.formatHint, while the industry and
        // web address hints below are set unformatted.
        nameEdit.setHint(TextHintUtil.formatHint(InternationalizationHelper.getString("JX_InputName")));
        titleEdit.setHint(TextHintUtil.formatHint(InternationalizationHelper.getString("qsrzw")));
        addressEdit.setHint(TextHintUtil.formatHint(InternationalizationHelper.getString("qsrgsdz")));
        companyEdit.setHint(TextHintUtil.formatHint(InternationalizationHelper.getString("qsrgsmc")));
        callEdit.setHint(TextHintUtil.formatHint(InternationalizationHelper.getString("qsrdhhm")));
        phoneEdit.setHint(TextHintUtil.formatHint(InternationalizationHelper.getString("qsrsjh")));
        emailEdit.setHint(TextHintUtil.formatHint(InternationalizationHelper.getString("qsrdzyx")));
        departEdit.setHint(TextHintUtil.formatHint(InternationalizationHelper.getString("qsrbm")));
        titleText.setText(InternationalizationHelper.getString("ME_POST"));
        departText.setText(InternationalizationHelper.getString("ME_DEPARTMENT"));
        emailText.setText(InternationalizationHelper.getString("ME_EMAILNAME"));
        phoneText.setText(InternationalizationHelper.getString("ME_MOBILEPHONE"));
        callText.setText(InternationalizationHelper.getString("ME_PHONENUMBER"));
        companyText.setText(InternationalizationHelper.getString("ME_COMPANYNAME"));
        addressText.setText(InternationalizationHelper.getString("ME_COMPANYADDRESS"));
        industryTextView.setText(InternationalizationHelper.getString("industry"));
        industryEdit.setHint(InternationalizationHelper.getString("Please_enter_your_industry"));
        nextStepButton.setText(InternationalizationHelper.getString("JX_Finish"));

        netAddressEdit=(ClearEditText) findviewById(R.id.net_address_edit);
        netAddressText=(TextView)findviewById(R.id.net_address_text);
        netAddressEdit.setHint(InternationalizationHelper.getString("JX_input_net_address"));
        netAddressText.setText(InternationalizationHelper.getString("JX_net_address"));



        // One listener serves both the finish button and the industry field and branches on the
        // view id.
        nextStepButton.setOnClickListener(onClickListener);
        industryEdit.setOnClickListener(onClickListener);
        // The fetch starts last, after every field it writes into has been looked up.
        loadBusinessCard();
    }

    private void loadBusinessCard()
    {
        // With no network the card is not fetched: the fields stay empty and no tags are set, so a
        // later save goes to createCard.
        if(!MyApplication.getApp().isNetworkActive())
        {
            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_NetWorkError"));
            return;
        }
        // Cancelling only hides the progress dialog. The request keeps running, and its callbacks
        // still fill the fields or show an error.
        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                DialogUtils.dismissProgress();
            }
        });
        HashMap<String, String> params=new HashMap<>();
        // The access token is read from LoginPrefs under the app's cacheKey. This token and userId
        // open every request in this class.
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("userId",MyApplication.getApp().getUserId());
        com.britevio.eccalc.ichat.net.PostRequestBuilder postFormBuilder= ApiClient.getMsg().url(mConfig.cardGetUrl).params(params);
        com.britevio.eccalc.ichat.net.RequestBuilder.CallHandle callBack=postFormBuilder.build();
        callBack.execute(new JsonCallback<BusinessCard>(BusinessCard.class)
        {
            @Override
            public void onSuccess(DataResponse<BusinessCard> instance)
            {
                DialogUtils.dismissProgress();
                BusinessCard card=instance.getInstance();
                // A null card leaves the form blank and the tags unset, so saving creates a card
                // instead of updating one.
                if(card==null)
                    return;
                nameEdit.setText(card.getName());
                // Tag "1" on nameEdit marks that a card was loaded; the finish handler reads it to
                // choose updateCard.
                nameEdit.setTag("1");
                titleEdit.setText(card.getTitle());
                // The card id is kept on titleEdit's tag, and updateCard reads it back as the "id"
                // param. This tag and the one above are always set together.
                titleEdit.setTag(card.getId());
                departEdit.setText(card.getDepartment());
                emailEdit.setText(card.getEmail());
                phoneEdit.setText(card.getTelCell());
                callEdit.setText(card.getTelWork());
                companyEdit.setText(card.getCompany());
                addressEdit.setText(card.getAddr());
                netAddressEdit.setText(card.getWebsite());
                // The stored business text is shown as it is; the picker is not involved.
                industryEdit.setText(card.getBusiness());
            }

            @Override
            public void onError(okhttp3.Call call, Exception e)
            {
                DialogUtils.dismissProgress();
                ToastUtils.showUnknownError(MyCardActivity.this);
            }
        });
    }

    View.OnClickListener onClickListener=new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.industry_edit:
                    // The loading dialog opens before either branch. The cache-hit branch closes
                    // it at once, and the query branch closes it in handler.
                    LoadingDialog.showLoading(MyCardActivity.this);
                    // An empty app-wide list means the industries have not been loaded yet, so
                    // they are queried on a new thread and returned to handler as a Message.
                    if(MyApplication.getApp().industries.size()==0)
                    {
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                List<Industry> list = InternationalizationHelper.queryIndustry();

                                Message message = new Message();
                                message.obj = list;
                                handler.sendMessage(message);
                            }
                        }).start();
                    }
                    else
                    {
                        LoadingDialog.dismissLoading();
                        // The shared cache list itself is used, so nothing is copied on later
                        // taps.
                        industries=MyApplication.getApp().industries;
                        showIndustryPicker();
                    }
                    break;
                case R.id.next_step_btn:

                    final String name = nameEdit.getText().toString();
                    final String title = titleEdit.getText().toString();
                    final String depart = departEdit.getText().toString();
                    final String email = emailEdit.getText().toString();
                    final String phone = phoneEdit.getText().toString();
                    final String call = callEdit.getText().toString();
                    final String company = companyEdit.getText().toString();
                    final String address = addressEdit.getText().toString();
                    final String netAddress=netAddressEdit.getText().toString();

                    // Checks run in a fixed order and stop at the first failure, marking only that
                    // field: name empty, name length per CheckUtils, name over 30 characters,
                    // email empty, email format, mobile empty, industry empty. Title, department,
                    // work phone, company, address and web address may be blank. Example: with a
                    // valid name and an empty email, only the email field gets an error, even if
                    // the mobile field is also empty.
                    if (TextUtils.isEmpty(name))
                    {
                        nameEdit.setError(CheckUtils.errorText(MyCardActivity.this, InternationalizationHelper.getString("JX_InputName")));
                        return;
                    }
                    else if (!CheckUtils.isNameLengthValid(name))
                    {
                        nameEdit.setError(CheckUtils.errorText(MyCardActivity.this, InternationalizationHelper.getString("JX_Name Length Incorrect")));
                        return;
                    }
                    else if (name.length() > 30)
                    {
                        nameEdit.setError(CheckUtils.errorText(MyCardActivity.this, InternationalizationHelper.getString("JX_nickNameTip")));
                        return;
                    }
                    else if (TextUtils.isEmpty(email))
                    {
                        emailEdit.setError(CheckUtils.errorText(MyCardActivity.this, InternationalizationHelper.getString("qsrdzyx")));
                        return;
                    }
                    else if (!CheckUtils.isValidEmail(email))
                    {
                        emailEdit.setError(CheckUtils.errorText(MyCardActivity.this, InternationalizationHelper.getString("JX_check_mail_format")));
                        return;
                    }
                    else if (TextUtils.isEmpty(phone))
                    {
                        phoneEdit.setError(CheckUtils.errorText(MyCardActivity.this, InternationalizationHelper.getString("qsrsjh")));
                        return;
                    }
                    else if (TextUtils.isEmpty(industryEdit.getText().toString()))
                    {
                        industryEdit.setError(CheckUtils.errorText(MyCardActivity.this, InternationalizationHelper.getString("Please_select_your_industry")));
                        return;
                    }

                    // flag is "1" only when loadBusinessCard received a card.
                    String flag = (String) nameEdit.getTag();
                    final Intent intent = getIntent();
                    // A true "values" extra forces creation even if a card was loaded. Otherwise a
                    // loaded card is updated, and no loaded card means creation. Example: the
                    // screen opens without the extra and the fetch returns a card, so flag is "1"
                    // and updateCard runs.
                    boolean isCreate = intent.getBooleanExtra("values", false);
                    if (isCreate)
                    {
                        createCard(name, title, company, depart, email, phone, call, address,netAddress,industryEdit.getText().toString());
                    }
                    else
                    {
                        if ("1".equals(flag))
                        {
                            updateCard(name, title, company, depart, email, phone, call, address,netAddress,industryEdit.getText().toString());
                        }
                        else
                        {
                            createCard(name, title, company, depart, email, phone, call, address,netAddress,industryEdit.getText().toString());
                        }

                    }
                    break;
            }
        }
    };

    /**
     * Builds a new picker on each call and shows it over rootLinear with whatever list industries
     * holds. The choice is written into industryEdit, which the finish handler then validates and
     * sends as "business".
     */
    private void showIndustryPicker()
    {
        industryPicker = new IndustryPicker(this, new IndustryPicker.ItemSelectListener()
        {
            @Override
            public void onItemSelected(Object obj)
            {
                Industry industry = (Industry) obj;
                // Only zh and tw use the Chinese name; every other language uses the English one.
                // The language is read again in each branch.
                if (LocaleHelper.readLanguage(MyApplication.getAppContext(), Locale.getDefault().getLanguage()).equals("zh"))
                {
                    MyCardActivity.this.selectedIndustry = industry.getName();

                }
                else if (LocaleHelper.readLanguage(MyApplication.getAppContext(), Locale.getDefault().getLanguage()).equals("tw"))
                {
                    MyCardActivity.this.selectedIndustry = industry.getName();

                }
                else
                {
                    MyCardActivity.this.selectedIndustry = industry.getEnName();

                }
                // selectedIndustry stays in a field, but saving reads only its copy in
                // industryEdit.
                MyCardActivity.this.industryEdit.setText(selectedIndustry);
            }
        });
        industryPicker.show(industries, rootLinear);
    }

    //修改
    private void updateCard(String name, String title, String company, String department,
        String email, String telCell, String telWork, String addr,String website,String business)
    {
        System.out.println("-------------------修改名片--------------------");
        // Same network guard as loadBusinessCard: with no connection nothing is sent and the
        // screen stays open.
        if(!MyApplication.getApp().isNetworkActive())
        {
            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_NetWorkError"));
            return;
        }

        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                DialogUtils.dismissProgress();
            }
        });
        // id comes from titleEdit's tag set by loadBusinessCard. This method runs only when
        // nameEdit's tag is "1", and the two tags are set together.
        String id = (String)titleEdit.getTag();
        HashMap<String, String> params=new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("userId", MyApplication.getApp().getUserId());
        // createUserId repeats the current userId.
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
        params.put("website", website);
        params.put("business", business);
        // A local copy of the submitted values, with no id set, goes back to the caller under
        // "MY_CARD" once the server accepts the update.
        final BusinessCard card=new BusinessCard();
        card.setName(name);
        card.setTitle(title);
        card.setDepartment(department);
        card.setEmail(email);
        card.setTelCell(telCell);
        card.setTelWork(telWork);
        card.setCompany(company);
        card.setAddr(addr);
        card.setWebsite(website);
        card.setBusiness(business);
        com.britevio.eccalc.ichat.net.PostRequestBuilder postFormBuilder= ApiClient.getMsg().url(mConfig.cardUpdateUrl).params(params);
        com.britevio.eccalc.ichat.net.RequestBuilder.CallHandle callBack=postFormBuilder.build();
        callBack.execute(new JsonCallback<Void>(Void.class)
        {
            @Override
            public void onSuccess(DataResponse<Void> instance)
            {
                DialogUtils.dismissProgress();
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("MY_CARD",card);
                intent.putExtras(bundle);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public void onError(okhttp3.Call call, Exception e)
            {
                DialogUtils.dismissProgress();
                ToastUtils.showUnknownError(MyCardActivity.this);
            }
        });
    }

    //创建
    private void createCard(final String name, String title, String company, String department,
                            String email, String telCell, String telWork, String addr, String website, String business)
    {
        System.out.println("-------------------创建名片--------------------");
        // With no connection nothing is sent, no result is set and the screen stays open.
        if(!MyApplication.getApp().isNetworkActive())
        {
            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_NetWorkError"));
            return;
        }
        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                DialogUtils.dismissProgress();
            }
        });
        HashMap<String, String> params=new HashMap<>();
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
        // Same parameters as updateCard except that no "id" is sent.
        params.put("website", website);
        params.put("business", business);
        com.britevio.eccalc.ichat.net.PostRequestBuilder postFormBuilder = ApiClient.getMsg().url(mConfig.cardAddUrl).params(params);
        com.britevio.eccalc.ichat.net.RequestBuilder.CallHandle callBack=postFormBuilder.build();
        callBack.execute(new JsonCallback<Void>(Void.class)
        {
            @Override
            public void onSuccess(DataResponse<Void> instance)
            {
                DialogUtils.dismissProgress();
                // instance.toString() is parsed as JSON and its "resultMsg" is shown as a toast.
                // Unlike updateCard, no card goes back to the caller, only RESULT_OK with an empty
                // intent.
                JSONObject object = JSON.parseObject(instance.toString());
                String msg = object.getString("resultMsg");
                ToastUtils.showToast(MyCardActivity.this,msg);
                // The result must be set before finish() to reach the caller
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK,intent);
                finish();
            }

            @Override
            public void onError(okhttp3.Call call, Exception e)
            {
                DialogUtils.dismissProgress();
                ToastUtils.showUnknownError(MyCardActivity.this);
            }
        });
    }
}
