/*
 * Runs a two-step phone registration screen. The user enters a number with a country prefix, and
 * the server is asked whether it is already registered. If it is not, an SMS code is requested and
 * the phone panel is swapped for a code-entry panel. The prefix starts from the helper's current
 * country, may be replaced by an IP-based country lookup, and can be picked in
 * SelectPrefixActivity; each change refreshes the prefix text and the flag image. After a code is
 * sent, a Handler ticks the resend button and a CountDownTimer ticks the re-get button. Back
 * navigation steps from the code panel to the phone panel before leaving. The typed phone and code
 * are finally handed to RegisterUserBasicInfoActivity.
 */
package com.britevio.eccalc.ichat.ui.account;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Code;
import com.britevio.eccalc.ichat.bean.Prefix;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.call.JsonObjectCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.LocaleHelper;
import com.briribex.common.util.ResourceUtil;
import com.britevio.eccalc.ichat.util.SharedPrefsUtils;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.IdentifyingCodeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private EditText phoneEdit;//输入的手机号
    private EditText authCodeEdit;
    private Button resendButton;
    private Button nextStepButton;
    private RelativeLayout authCodeLayout;
    private TextView prefixView;
    /**
     * Holds the numeric dialing prefix sent as areaCode. It is overwritten in initViews, by the IP
     * lookup and by the selector result, so 61 only survives if none of those assign it.
     */
    private int prefixCode = 61;
    private String verifyCode;
    private EditText imageCodeEdit;
    /**
     * Filled by the generated binding class rather than findViewById, so initViews relies on
     * binding having run before configView.
     */
    @BindView(R.id.input_image_code_layout)
    LinearLayout inputImageCodeLayout;//隐藏的图片验证码布局
    private ImageView imageCodeView;
    private ImageView imageCodeRefreshView;

    private View phoneLayout;
    private View codeLayout;
    private IdentifyingCodeView codeInputView;

    private View phoneLine;
    private View imageCodeLine;
    private TextView regetButton;
    private Button codeNextButton;
    private TextView hintText;
    private ImageView flagView;

    /**
     * Message id that tags IP-lookup results for countryHandler.
     */
    private final int countryWhat = 10000;//根据国家码查询国家的what

    @Override
    public int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        // Mirrors onBackPressed: on the code panel it returns to the phone panel, and on the phone
        // panel it closes the screen.
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (codeLayout.getVisibility() == View.VISIBLE) {
                    phoneLayout.setVisibility(View.VISIBLE);
                    codeLayout.setVisibility(View.GONE);
                    // onFinish is called directly so the re-get button is re-enabled and
                    // relabelled at once; cancel then stops any pending ticks from disabling it
                    // again.
                    countdownTimer.onFinish();
                    countdownTimer.cancel();
                } else if (phoneLayout.getVisibility() == View.VISIBLE) {
                    finish();
                }
            }
        });
        initViews();
    }

    @Override
    public void initData() {

    }

    private void initViews() {
        inputImageCodeLayout.setVisibility(View.GONE);
        authCodeLayout = (RelativeLayout) findViewById(R.id.auth_code_rl);
        // The flag records the layout's starting visibility. INVISIBLE matches neither branch, so
        // nothing is written in that case.
        int visibility = authCodeLayout.getVisibility();
        if (visibility == View.GONE)
            SharedPrefsUtils.putBoolean(this, "CANSEE", false);
        else if (visibility == View.VISIBLE)
            SharedPrefsUtils.putBoolean(this, "CANSEE", true);//保存是否显示验证码的状态,true为显示，false为默认不显示

        prefixView = (TextView) findViewById(R.id.tv_prefix);
        prefixCode = InternationalizationHelper.getCurrentCountry();
        flagView = (ImageView) findViewById(R.id.imge_national_flag);
        flagView.setOnClickListener(this);
        // The flag is drawn for the helper's country first; loadCountryByIp answers asynchronously
        // and may replace both the prefix and the flag later.
        updateFlag(prefixCode);
        loadCountryByIp();
        prefixView.setText("+" + prefixCode);
        prefixView.setOnClickListener(this);
        phoneEdit = (EditText) findViewById(R.id.phone_numer_edit);
        nextStepButton = (Button) findViewById(R.id.next_step_btn);
        authCodeEdit = (EditText) findViewById(R.id.auth_code_edit);
        resendButton = (Button) findViewById(R.id.send_again_btn);
        hintText = (TextView) findViewById(R.id.qingshuruyanzhenma_text);
        //添加文本国际化
        hintText.setText(InternationalizationHelper.getString("JX_input_vertify_code"));
        resendButton.setText(InternationalizationHelper.getString("JX_get_vertify_code"));

        //图片验证码
        imageCodeEdit = (EditText) findViewById(R.id.image_tv);
        imageCodeView = (ImageView) findViewById(R.id.image_iv);
        imageCodeRefreshView = (ImageView) findViewById(R.id.image_iv_refresh);

        phoneEdit.setHint(InternationalizationHelper.getString("JX_InputPhone"));
        nextStepButton.setText(InternationalizationHelper.getString("JX_NextStep"));
        authCodeEdit.setHint(InternationalizationHelper.getString("JX_InputMessageCode"));
        imageCodeEdit.setHint(InternationalizationHelper.getString("JX_inputImgCode"));

        // The underline is darker while the phone field has focus and light grey otherwise.
        // phoneLine is assigned further down, which works because the field is read when focus
        // changes, not when the listener is registered.
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    phoneLine.setBackgroundColor(Color.rgb(204, 204, 204));
                } else {
                    phoneLine.setBackgroundColor(Color.rgb(126, 126, 126));
                }
            }
        });

        imageCodeRefreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        imageCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        //获取验证码
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounces repeated taps so only one registration check is in flight per burst.
                if (TimeUtil.isFastClick()) {
                    return;
                }
                // Passes an empty image code, so the check runs without a picture captcha.
                checkPhoneRegistered("");
            }
        });
        //下一步
        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TimeUtil.isFastClick()) {
                    return;
                }
                // Both buttons on the phone panel start the same check-then-send flow; only a
                // successful send moves the user to the code panel.
                checkPhoneRegistered("");
            }
        });


        phoneLayout = findviewById(R.id.register_phone_layout);
        codeLayout = findviewById(R.id.register_code_layout);

        phoneLine = findviewById(R.id.phone_numer_edit_line);
        imageCodeLine = findViewById(R.id.image_tv_line);

        codeInputView = (IdentifyingCodeView) findviewById(R.id.register_code_edit_view);
        regetButton = (TextView) findviewById(R.id.register_code_reget_btn);
        regetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TimeUtil.isFastClick()) {
                    return;
                }
                // Re-get on the code panel repeats the full check before sending a new code.
                checkPhoneRegistered("");
            }
        });

        codeNextButton = (Button) findViewById(R.id.register_code_next_btn);
        codeNextButton.setText(InternationalizationHelper.getString("JX_NextStep"));
        codeNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToUserInfo();
            }
        });

        imageCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    imageCodeLine.setBackgroundColor(Color.rgb(126, 126, 126));
                } else {
                    imageCodeLine.setBackgroundColor(Color.rgb(204, 204, 204));
                }
            }
        });


        // The segmented code view writes its content into authCodeEdit on every change, so
        // goToUserInfo can read the code from that field.
        codeInputView.setInputCompleteListener(new IdentifyingCodeView.InputCompleteListener() {
            @Override
            public void onInputComplete() {
                authCodeEdit.setText(codeInputView.getTextContent());
            }

            @Override
            public void onInputChanged() {
                authCodeEdit.setText(codeInputView.getTextContent());
            }
        });

        // Always start on the phone panel, whatever the layout declares.
        phoneLayout.setVisibility(View.VISIBLE);
        codeLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // The flag and the prefix label both open the selector. The request code 11123 is not
        // checked on return; onActivityResult matches on the result code instead.
        switch (view.getId()) {
            case R.id.imge_national_flag:
            case R.id.tv_prefix:
                Intent intent = new Intent(RegisterActivity.this, SelectPrefixActivity.class);
                startActivityForResult(intent, 11123);
                break;
            default:
                break;
        }
    }

    /**
     * 检查手机是否已注册
     *
     * @param imgCode 图片验证码,没有则传空
     */
    private void checkPhoneRegistered(final String imgCode) {
        // An empty number returns silently, before any progress dialog is shown.
        final String phone = phoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        // Cancelling the progress dialog cancels requests under the "requestVerificationCode" tag.
        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelAll("requestVerificationCode");
            }
        });
        Map<String, String> map = new HashMap<>();
        map.put("areaCode", prefixCode + "");
        map.put("telephone", phone);

        ApiClient
            .newShopApi()
            .url(mConfig.verifyTelephoneUrl)
            .params(map)
            .build()
            .execute(new JsonCallback<Void>(Void.class) {
                @Override
                public void onSuccess(final DataResponse<Void> response) {
                    // Callbacks may arrive off the UI thread, so every view or toast change here
                    // is posted with runOnUiThread.
                    if (response == null){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.dismissProgress();
                                ToastUtils.showToast(RegisterActivity.this, InternationalizationHelper.getString("JX_data_exception"));
                            }
                        });
                    } else {
                        // Code 0 is treated as "already registered": the server message is shown,
                        // or a localized fallback when that message is empty. Any other code
                        // continues to sendAuthCode with the progress dialog still open, and
                        // sendAuthCode's callbacks dismiss it.
                        if (response.getCode() == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtils.dismissProgress();
                                    if (!TextUtils.isEmpty(response.getMsg())){
                                        ToastUtils.showToast(RegisterActivity.this, response.getMsg());
                                    }else {
                                        ToastUtils.showToast(RegisterActivity.this, InternationalizationHelper.getString("telphone_already_rigister"));
                                    }
                                }
                            });

                        } else {
                            sendAuthCode(phone, imgCode);
                        }
                    }
                }

                @Override
                public void onError(okhttp3.Call call, final Exception exception) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.dismissProgress();
                            ToastUtils.showToast(RegisterActivity.this, exception.getMessage());
                        }
                    });
                }
            });
    }

    /**
     * 发送注册短信验证码的请求
     *
     * @param telephone 电话号码
     */
    private void sendAuthCode(String telephone, String imgCode) {
        Map<String, String> map = new HashMap<>();
        // The saved language is sent, with the device's default language as the fallback passed to
        // LocaleHelper.
        map.put("language",LocaleHelper.readLanguage(this, Locale.getDefault().getLanguage()));
        map.put("areaCode", String.valueOf(prefixCode));
        map.put("telephone",telephone);
        map.put("imgCode","");
        // Marks the code request as one for registration.
        map.put("isRegister", String.valueOf(1));
        map.put("version", "0");

        ApiClient
        .newShopApi()
        .url(mConfig.sendAuthCodeUrl)
        .params(map)
        .build()
        .execute(new JsonCallback<Code>(Code.class) {
            @Override
            public void onSuccess(final DataResponse<Code> response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.dismissProgress();
                        // Code 1 means the SMS was sent. Both pending countdown messages are
                        // removed first so a previous countdown cannot run alongside the new one.
                        // The count is then reset to 60 and the first tick is sent at once.
                        if (response.getCode() == 1) {
                            Log.e(TAG, "onResponse: verification code received");
                            resendButton.setEnabled(false);
                            countdownHandler.removeMessages(1);
                            countdownHandler.removeMessages(2);
                            countdownSeconds = 60;
                            countdownHandler.sendEmptyMessage(1);
                            verifyCode = response.getInstance().getCode();
                            // The re-get timer on the code panel starts together with the resend
                            // countdown, and the panels swap.
                            countdownTimer.start();
                            codeLayout.setVisibility(View.VISIBLE);
                            phoneLayout.setVisibility(View.GONE);
                        } else {

                            // Any other code only shows the server's message, so the user stays on
                            // the phone panel.
                            Toast.makeText(RegisterActivity.this, response.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            @Override
            public void onError(okhttp3.Call call, final Exception exception) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.dismissProgress();
                        // Any transport error shows a generic network message instead of the
                        // exception text.
                        Toast.makeText(RegisterActivity.this, InternationalizationHelper.getString("JXServer_ErrorNetwork"), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Shared between sendAuthCode, which resets it, and countdownHandler, which decrements it.
     */
    private int countdownSeconds = 60;

    @SuppressLint("HandlerLeak")
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 shows the current count, decrements it and reschedules itself one second
            // later. For example, it shows "(60)" and stores 59; after "(0)" is shown the count
            // becomes -1, so message 2 is sent. That makes 61 labels from 60 down to 0.
            if (msg.what == 1) {
                resendButton.setText("(" + countdownSeconds + ")");
                countdownSeconds--;
                if (countdownSeconds < 0) {
                    countdownHandler.sendEmptyMessage(2);
                } else {
                    countdownHandler.sendEmptyMessageDelayed(1, 1000);
                }
            } else if (msg.what == 2) {
                // Message 2 ends the countdown: it restores the label, re-enables the button and
                // resets the count for the next send.
                resendButton.setText(InternationalizationHelper.getString("JX_Send"));
                resendButton.setEnabled(true);
                countdownSeconds = 60;
            }
        }
    };

    private void goToUserInfo() {
        // Both the phone and the code are required; each missing one shows its own prompt and
        // stops here.
        String phone = phoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, InternationalizationHelper.getString("JX_InputPhone"), Toast.LENGTH_SHORT).show();
            return;
        }

        String auth = authCodeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(auth)) {
            Toast.makeText(this, InternationalizationHelper.getString("JX_input_vertify_code"), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, RegisterUserBasicInfoActivity.class);
        intent.putExtra("phone_number", phone);
        // The phone is saved to LoginPrefs before the next screen starts.
        LoginPrefs
        .getInstance(MyApplication.getApp())
        .setTelephone(phone);
        // The extra named "auth_code" carries the area code, while the typed SMS code travels as
        // "randCode".
        intent.putExtra("auth_code", prefixCode + "");
        intent.putExtra("randCode", auth);
        startActivity(intent);
        // Finishing here means back from the next screen does not return to registration.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 110 is handled; it reads MOBILE_PREFIX, falling back to 61, and
        // refreshes the label and the flag.
        switch (resultCode) {
            case 110:
                int prefix = data.getIntExtra("MOBILE_PREFIX", 61);
                prefixCode = prefix;
                prefixView.setText("+" + prefixCode);
                updateFlag(prefix);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Both countdowns are stopped so no tick reaches the views after the activity is
        // destroyed.
        countdownTimer.cancel();
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back from the code panel only returns to the phone panel and resets the re-get button;
        // back from the phone panel leaves the screen.
        if (codeLayout.getVisibility() == View.VISIBLE) {
            phoneLayout.setVisibility(View.VISIBLE);
            codeLayout.setVisibility(View.GONE);
            countdownTimer.onFinish();
            countdownTimer.cancel();
        } else if (phoneLayout.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here without calling super, using the same panel logic as onBackPressed;
        // false is returned for the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (codeLayout.getVisibility() == View.VISIBLE) {
                phoneLayout.setVisibility(View.VISIBLE);
                codeLayout.setVisibility(View.GONE);
                countdownTimer.onFinish();
                countdownTimer.cancel();
            } else if (phoneLayout.getVisibility() == View.VISIBLE) {
                finish();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Turns an IP-lookup country code into a prefix. Only the first match is used, and a null or
     * empty list leaves the prefix unchanged.
     */
    private Handler countryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == countryWhat) {
                List<Prefix> prefixes = new ArrayList<Prefix>();
                // Concatenation turns the message object into a string, so a null object becomes
                // the text "null".
                String countryCode = msg.obj + "";
                prefixes = InternationalizationHelper.getCountry(countryCode);
                if (prefixes != null && prefixes.size() > 0) {
                    final Prefix prefix = prefixes.get(0);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            prefixCode = prefix.getPrefix();
                            prefixView.setText("+" + prefixCode);
                            updateFlag(prefixCode);
                        }
                    });

                }
            }
        }
    };

    /**
     * Counts 60 seconds in 1-second steps for the re-get button on the code panel.
     */
    private CountDownTimer countdownTimer = new CountDownTimer(60000, 1000) {
        /**
         * 每隔countDownInterval毫秒回调一次onTick方法
         */
        public void onTick(long millisUntilFinished) {
            regetButton.setEnabled(false);
            // Integer division shows whole seconds, e.g. 59999 ms left shows "59".
            regetButton.setText("" + millisUntilFinished / 1000);
        }

        public void onFinish() {
            regetButton.setEnabled(true);
            regetButton.setText(InternationalizationHelper.getString("JX_reacquire"));
        }
    };

    /**
     * Sends an empty parameter map, and errors are ignored, so a failed lookup keeps the prefix
     * chosen in initViews.
     */
    private void loadCountryByIp() {
        Map<String, String> map = new HashMap<>();

        ApiClient
        .newShopApi()
        .url(mConfig.ipCountryUrl)
        .params(map)
        .build()
        .execute(new JsonObjectCallback<String>(String.class) {
            @Override
            public void onSuccess(JSONObject data) {
                // A message is posted only when the JSON is non-empty and has a non-empty
                // "country" value.
                if (data != null && data.size() > 0) {
                    String country = data.getString("country");
                    if (!TextUtils.isEmpty(country)) {
                        Message message = new Message();
                        message.obj = country;
                        message.what = countryWhat;
                        countryHandler.sendMessage(message);
                    }
                }
            }
            @Override
            public void onError(okhttp3.Call call, Exception exception) {
            }
        });
    }

    /**
     * Redraws the flag for a dialing prefix, using the first country the helper returns for it; no
     * match leaves the current image.
     */
    public void updateFlag(int prefix) {
        List<Prefix> prefixes = new ArrayList<Prefix>();
        prefixes = InternationalizationHelper.getPrefix("" + prefix);
        if (prefixes != null && prefixes.size() > 0) {
            Prefix firstPrefix = prefixes.get(0);
            // The resource name is built from country code and prefix and then lowercased. For
            // example, "AU" with 61 gives "flag_au_61".
            String drawableName = "flag_" + firstPrefix.getCountryCode() + "_" + firstPrefix.getPrefix();
            int drawableId = ResourceUtil.getDrawableId(RegisterActivity.this, drawableName.toLowerCase());
            // If the resolved id cannot be loaded, Glide shows the default header image instead.
            Glide.with(RegisterActivity.this).load(drawableId).apply(new RequestOptions().error(R.drawable.default_header_img)).into(flagView);
        }
    }
}
