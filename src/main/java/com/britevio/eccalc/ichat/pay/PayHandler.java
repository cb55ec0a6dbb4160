/*
 * Runs an Alipay payment for a web page and reports the outcome back to it. pay() calls the SDK's
 * payV2 on a new thread, then posts the result map as a message to a Handler. handleMessage runs
 * on the thread whose Looper that Handler is bound to, and turns the pay status into a success or
 * error callback on the EcWebView. Auth results are read but trigger no action.
 */
package com.britevio.eccalc.ichat.pay;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.briribex.org.widget.webview.EcWebView;
import com.briribex.org.widget.webview.protocol.PriceAction;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class PayHandler {
    /**
     * Message codes that handleMessage switches on. Only SDK_PAY_FLAG is sent by pay().
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    public BaseActivity activity;
    public EcWebView webView;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.parseResult();

                    String resultStatus = payResult.getResultStatus();
                    Map<String,String> map = new HashMap<String, String>();


                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // Success reports 0 both as the returncode entry and as the callback
                        // status. Any other status, including null, reports -1.
                        map.put("returncode","0");
                        map.put("returnmsg","Success");
                        webView.callbackWithMap(PriceAction.Price_ToPay,0,"Success",map);
                    } else {
                        map.put("returncode","-1");
                        map.put("returnmsg","error");
                        webView.callbackWithMap(PriceAction.Price_ToPay,-1,"error",map);
                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        // 授权成功，此处不做处理
                    }
                    break;
                }
                default:
                    break;
            }
        };
    };

    public PayHandler(BaseActivity activity, EcWebView webView) {
        this.activity = activity;
        this.webView = webView;
    }


    public  void pay(final String payInfo) {
        final String orderInfo = payInfo;

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // payV2 blocks until the payment flow ends, which is why it runs on this separate
                // thread.
                PayTask alipay = new PayTask(activity);
                Map<String,String> result = alipay.payV2(orderInfo,true);
                Log.i("msp", result.toString());
                // Posting the result to the Handler moves the web view callback off this worker
                // thread and onto the Handler's thread.
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };
        // start the pay.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
