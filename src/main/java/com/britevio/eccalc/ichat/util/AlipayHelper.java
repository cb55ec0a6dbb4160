package com.britevio.eccalc.ichat.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * Runs an Alipay payment for an order string the server signed. Alipay's payV2 blocks until the
 * payment screen closes, so it runs on its own thread; its result map goes to the handler as
 * msg.obj.
 */
public class AlipayHelper {

    private static final AlipayHelper INSTANCE = new AlipayHelper();

    public static AlipayHelper getInstance() {
        return INSTANCE;
    }

    public void pay(final Activity activity, final String orderInfo, final Handler resultHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
                Message msg = Message.obtain(resultHandler);
                msg.obj = result;
                resultHandler.sendMessage(msg);
            }
        }, "alipay").start();
    }
}
