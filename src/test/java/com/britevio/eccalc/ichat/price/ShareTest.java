package com.britevio.eccalc.ichat.price;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLEncoder;

import replacement.api.ApiServer;

/** A page shares itself (price://shareContent) to WeChat, Weibo or the system's share sheet. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = WebServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private OpenWebActivity shareFromPage(String typeAndScene) throws Exception {
        OpenWebActivity activity = WebScreensTest.openEquipmentPage();
        String page = server.baseUrl() + "/dist/index.html";
        // actionurl is URL-encoded so the page address arrives as one parameter value, whatever
        // characters it holds.
        WebScreensTest.client(activity).shouldOverrideUrlLoading(activity.getWebView(), "price://shareContent/?" + typeAndScene
                + "&title=Boiler&descript=Our+boiler+room&thumbimg=&callid=6&actionurl=" + URLEncoder.encode(page, "UTF-8"));
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void shareToWeChatReachesTheWeChatSdk() throws Exception {
        // Clears earlier entries so a match below can only come from this share.
        ShadowLog.clear();
        shareFromPage("type=1&scene=0");
        // Passes when any entry has the SDK's tag and a message starting with sendReq; WeChat is
        // not installed in this test, so only the request is checked.
        boolean sent = ShadowLog.getLogs().stream().anyMatch(l -> "MicroMsg.SDK.WXApiImplV10".equals(l.tag) && l.msg.startsWith("sendReq"));
        assertTrue("the WeChat SDK was asked to send the page", sent);
    }

    @Test
    public void shareToWeChatFavoritesIsSavedToFavoritesNotPostedToTheTimeline() throws Exception {
        // Reads the signature the SDK itself holds, so the fake package below carries a matching
        // value.
        Field sign = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sign.setAccessible(true); // WeChat installed on the phone, signed as the SDK expects
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) sign.get(null))};
        // With the package known to the shadow PackageManager, WeChat looks installed and the
        // share can start an activity in it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        shareFromPage("type=1&scene=2");
        Intent toWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // Rebuilds the SDK request from the intent's extras to read the scene the app chose for
        // scene=2.
        assertEquals(SendMessageToWX.Req.WXSceneFavorite, new SendMessageToWX.Req(toWeChat.getExtras()).scene);
    }

    @Test
    public void shareToWeiboAsksForWeiboSignInFirst() throws Exception {
        shareFromPage("type=2");
        // Matched exactly, so any change to this wording breaks the test.
        assertEquals("Sina Share Auth exception : Weibo sign-in is not available in this build", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void systemShareOffersThePageAddress() throws Exception {
        OpenWebActivity activity = shareFromPage("type=5");
        // type=5 starts a chooser wrapping a text/plain intent whose text is actionurl decoded
        // back to the page address.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals(server.baseUrl() + "/dist/index.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
