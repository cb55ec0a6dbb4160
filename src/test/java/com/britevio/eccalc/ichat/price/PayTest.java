package com.britevio.eccalc.ichat.price;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

import replacement.api.ApiServer;

/** Pay from a web page (price://toPay -> orderInfoUrl -> PayHandler over Alipay), WeChat's pay result. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, stopped again in tearDown.
        server = WebServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String payCall(String tradeNo) throws Exception {
        // Builds the call the page would make with type 1, call id 3 and URL-encoded JSON data;
        // T100 gives data=%7B%22thd_orderid%22%3A%22T100%22%7D.
        return "price://toPay/?type=1&callid=3&data=" + URLEncoder.encode("{\"thd_orderid\":\"" + tradeNo + "\"}", "UTF-8");
    }

    @Test
    public void paymentFromThePageComesBackUnpaid() throws Exception {
        OpenWebActivity activity = WebScreensTest.openEquipmentPage();
        WebScreensTest.client(activity).shouldOverrideUrlLoading(activity.getWebView(), payCall("T100"));
        // Waits for the callback that names callid 3, the id payCall put in the URL.
        WebServer.await("the payment's answer", () -> WebScreensTest.lastUrl(activity).contains("callid: 3"));
        String js = WebScreensTest.lastUrl(activity);
        assertTrue(js, js.startsWith("javascript:window.price.excCallBack({callid: 3, returncode: -1, returnmsg: 'error' ,"));
        // returncode -1 and message error must appear both in the fixed head of the callback and,
        // quoted, later in its text.
        assertTrue(js, js.contains("returncode: '-1'") && js.contains("returnmsg: 'error'"));
    }

    @Test
    public void orderServerOutOfReachIsReportedToThePage() throws Exception {
        OpenWebActivity activity = WebScreensTest.openEquipmentPage();
        // Stopped before the call, so the order info request cannot reach a server.
        server.stop();
        WebScreensTest.client(activity).shouldOverrideUrlLoading(activity.getWebView(), payCall("T101"));
        WebServer.await("the error answer", () -> WebScreensTest.lastUrl(activity).contains("callid: 3"));
        assertTrue(WebScreensTest.lastUrl(activity), WebScreensTest.lastUrl(activity).contains("returnmsg: '调用支付宝时出错'"));
    }

    @Test
    public void mallPaymentThroughTheHvacBridgeComesBackUnpaid() {
        OpenWebActivity activity = WebScreensTest.openEquipmentPage();
        activity.JSCallPay("T200");
        WebServer.await("the payment's answer", () -> shadowOf(activity.getWebView()).getLastEvaluatedJavascript() != null);
        // The page is answered through evaluated JavaScript with code 4000 and the trade number
        // passed in.
        assertEquals("javascript:callJs('4000','T200')", shadowOf(activity.getWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void weChatPayResultScreenShowsTheOrderCancelled() {
        // Waits until the application holds its WeChat API object before the screen is opened.
        WebServer.await("the WeChat API", () -> MyApplication.getApp().getWxApi() != null);
        PayResp resp = new PayResp();
        // WeChat's code for a payment the user cancelled.
        resp.errCode = -2;
        resp.prepayId = "wx100";
        Bundle extras = new Bundle();
        // toBundle writes the response fields as extras, which the intent carries to the screen.
        resp.toBundle(extras);
        String content = "weixin://sendresp";
        Intent answer = new Intent(MyApplication.getAppContext(), WXPayEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 1, "com.tencent.mm"));
        // The text is read right after setup, with no looper idling in between.
        WXPayEntryActivity screen = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
        assertEquals("支付取消", ((TextView) screen.findViewById(R.id.weixinpay)).getText().toString());
    }
}
