package com.britevio.eccalc.ichat.price;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.briribex.activity.application.ApplicationBase;
import com.briribex.common.net.JsonResponse;
import com.briribex.common.storage.StorageUtil;
import com.briribex.common.util.HashUtil;
import com.briribex.common.util.HttpUtil;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.fragment.IotFragment;
import com.britevio.eccalc.ichat.ui.main.MainServer;
import com.britevio.eccalc.ichat.ui.tool.WebViewActivity;
import com.britevio.eccalc.ichat.util.FileUtil;
import com.britevio.eccalc.selectphoto.PhotoPickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import replacement.api.ApiServer;

/** Web screens opened from the IoT tab, the price:// bridge, uploads through HttpUtil. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * A new server for each test; its baseUrl is the prefix that every expected address here is
     * built from.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = WebServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The IoT tab as the main screen shows it; a tap on a tile, then the screen it starts. */
    private Intent tapIotTile(int tileId) {
        // A bare FragmentActivity hosts the fragment, so the tab is tested without the main
        // screen; commitNow attaches it at once, so its views exist before findViewById.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new IotFragment()).commitNow();
        host.findViewById(tileId).performClick();
        ShadowLooper.idleMainLooper(); // ButterKnife takes clicks again once the looper has run
        // getNextStartedActivity removes the intent from the queue, so each call sees only the
        // screen this tap started.
        Intent next = shadowOf(host).getNextStartedActivity();
        assertNotNull("the tile starts a screen", next);
        return next;
    }

    /** The served page the IoT tab's "my equipment" tile opens (the intent it starts). */
    static OpenWebActivity openEquipmentPage() {
        // ec_url is a relative name that the screen resolves against the server; the IoT tile's
        // intent ends up at baseUrl + /dist/index.html, as
        // servedEquipmentPageOpensFromTheIotTabAndTheServerHasIt asserts.
        Intent intent = new Intent(MyApplication.getAppContext(), OpenWebActivity.class)
                .putExtra("openType", "my_equipment").putExtra("ec_url", "index.html");
        // setup() runs create, start and resume, so the WebView has loaded its first URL by the
        // time this returns.
        return Robolectric.buildActivity(OpenWebActivity.class, intent).setup().get();
    }

    static String lastUrl(OpenWebActivity activity) {
        // Bridge replies are loaded as javascript: URLs, so this value is the latest reply
        // whenever one has arrived.
        return shadowOf(activity.getWebView()).getLastLoadedUrl();
    }

    static WebViewClient client(OpenWebActivity activity) {
        return shadowOf(activity.getWebView()).getWebViewClient();
    }

    @Test
    public void bundledCalcPageOpensFromTheIotTab() throws Exception {
        // The bundle is looked for under the user storage directory; a minimal calc.html there
        // gives the tile a file to open.
        String path = FileUtil.getUserStorageDir(MyApplication.getAppContext(), "calc.html");
        File page = new File(path);
        page.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(page)) {
            out.write("<html><body>calc</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        Intent next = tapIotTile(R.id.rl_algorithm_center);
        assertEquals(OpenWebActivity.class.getName(), next.getComponent().getClassName());
        OpenWebActivity activity = Robolectric.buildActivity(OpenWebActivity.class, next).setup().get();
        assertEquals("file://" + path, lastUrl(activity));
    }

    @Test
    public void withoutTheBundleTheCalcTileOnlyWarns() throws Exception {
        Thread.sleep(1100); // the tab takes one tap on the same tile a second
        // Deleting the file forces the missing-bundle path, even if another test in this class
        // wrote it earlier.
        new File(FileUtil.getUserStorageDir(MyApplication.getAppContext(), "calc.html")).delete();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new IotFragment()).commitNow();
        host.findViewById(R.id.rl_algorithm_center).performClick();
        ShadowLooper.idleMainLooper();
        // No screen starts; the ntds_error toast is the only reaction.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(host.getString(R.string.ntds_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void iotCenterTileOpensTheServedIotPage() {
        Intent next = tapIotTile(R.id.rl_iot_center);
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        WebView view = activity.findViewById(R.id.mWebView);
        // Only the part up to token= is fixed here, so just the prefix is compared; the URL itself
        // is the failure message.
        assertTrue(shadowOf(view).getLastLoadedUrl(), shadowOf(view).getLastLoadedUrl().startsWith(server.baseUrl() + "/iot/index?token="));
        assertFalse("the error view shows only on an error", activity.findViewById(R.id.refreshbtn).isShown());
    }

    @Test
    public void aPageOpenedFromAChatOffersToSendItToAFriend() {
        // isChat together with a recipient and a message id tells the screen the page was opened
        // from a conversation.
        Intent fromChat = new Intent(MyApplication.getAppContext(), WebViewActivity.class).putExtra("url", server.baseUrl() + "/iot/index")
                .putExtra("isChat", true).putExtra("to_user_id", "10000001").putExtra("messageId", "m-1");
        // visible() attaches the window, so isShown reflects the real view tree.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, fromChat).setup().visible().get();
        TextView share = activity.findViewById(R.id.tv_title_right);
        assertTrue(share.isShown());
        assertEquals(InternationalizationHelper.getString("JXSendToFriend"), share.getText().toString());
    }

    @Test
    public void plainPageShowsNeitherTheInputBarNorTheTitleItHides() {
        OpenWebActivity activity = openEquipmentPage(); // hides its title bar and asks for no input bar
        for (int id : new int[]{R.id.tv_common_title, R.id.webview_emoji_layout_edit_message,
                R.id.webview_emoji_layout_btn_talk_audio_bar, R.id.webview_emoji_layout_btn_msg_sendmsg}) {
            // The resource entry name is the failure message, so a failure names the view that was
            // shown.
            assertFalse(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
        }
        assertTrue(activity.getWebView().isShown());
    }

    @Test
    public void photoPickedForThePageIsUploadedAndItsAddressReturnsToThePage() throws Exception {
        // Logs an account in first, so the page's upload runs as a logged-in user.
        MainServer.logIn(server, "13800000077", "secret1", "Ann");
        // Granting both permissions up front lets getPhoto reach the picker without a permission
        // prompt.
        shadowOf(MyApplication.getApp()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OpenWebActivity activity = openEquipmentPage();
        // The from parameter, idcard here, is checked further down as the picker's from_type.
        client(activity).shouldOverrideUrlLoading(activity.getWebView(), "price://getPhoto/?type=all&totalcount=1&from=idcard&callid=6");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // The picker is built from the intent the page started, so it receives the page's
        // parameters.
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick).setup().get();
        File png = new File(activity.getCacheDir(), "card.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the picker's own started activity with a file URI for a 64x48 PNG, as if the
        // user had picked that image.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertEquals("the page's from, under the name read", "idcard", shadowOf(picker).getResultIntent().getStringExtra("from_type"));
        // Returns the picker's result to the web screen under the original request, which starts
        // the upload.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // The upload runs off the main thread; its reply reaches the page as a javascript: URL
        // with a photos array of stored addresses.
        WebServer.await("the photo's address", () -> lastUrl(activity).contains("photos:[\""));
        // Captures the first address in the array; fetching it and comparing bytes shows the
        // server stored exactly the picked file.
        Matcher m = Pattern.compile("photos:\\[\"([^\"]+)").matcher(lastUrl(activity));
        assertTrue(lastUrl(activity), m.find());
        assertArrayEquals(Files.readAllBytes(png.toPath()), (byte[]) WebServer.get(m.group(1))[1]);
    }

    @Test
    public void servedEquipmentPageOpensFromTheIotTabAndTheServerHasIt() throws Exception {
        Intent next = tapIotTile(R.id.rl_my_equipment);
        OpenWebActivity activity = Robolectric.buildActivity(OpenWebActivity.class, next).setup().get();
        String url = lastUrl(activity);
        assertEquals(server.baseUrl() + "/dist/index.html", url);
        Object[] reply = WebServer.get(url);
        assertEquals(200, reply[0]);
        assertTrue(new String((byte[]) reply[1], StandardCharsets.UTF_8).contains("price://"));
    }

    @Test
    public void priceCallFromThePageIsAnsweredThroughExcCallBack() {
        OpenWebActivity activity = openEquipmentPage();
        // getData with key app_version answers with the app's version name; callid 7 is echoed so
        // the page can match the reply to its call.
        boolean handled = client(activity).shouldOverrideUrlLoading(activity.getWebView(), "price://getData/?key=app_version&callid=7");
        // The reply is posted later, so the test waits for a load that contains excCallBack.
        WebServer.await("the bridge's answer", () -> lastUrl(activity).contains("excCallBack"));
        assertTrue(handled);
        String version = ApplicationBase.getVersionName(MyApplication.getAppContext());
        // The whole javascript: string is compared, spacing included, so this test fixes the reply
        // format.
        assertEquals("javascript:window.price.excCallBack({callid: 7, returncode: 0, returnmsg: 'success' ,value:\"" + version + "\"});",
                lastUrl(activity));
    }

    @Test
    public void dataPutByThePageIsWhatItGetsBack() {
        OpenWebActivity activity = openEquipmentPage();
        // putData stores city=Lyon, then getData for the same key must return it; waiting on
        // callid 3 and then 4 keeps the two replies apart.
        client(activity).shouldOverrideUrlLoading(activity.getWebView(), "price://putData/?key=city&value=Lyon&callid=3");
        WebServer.await("putData's answer", () -> lastUrl(activity).contains("callid: 3"));
        client(activity).shouldOverrideUrlLoading(activity.getWebView(), "price://getData/?key=city&callid=4");
        WebServer.await("getData's answer", () -> lastUrl(activity).contains("callid: 4"));
        assertTrue(lastUrl(activity), lastUrl(activity).contains("value:\"Lyon\""));
    }

    @Test
    public void dataPutWithoutASlashAfterTheCallNameAndHoldingAnEqualsSignIsWhatThePageGetsBack() {
        OpenWebActivity activity = openEquipmentPage();
        // Here '?' follows the call name directly and the value holds '='; value=size=10 must come
        // back whole, so each pair splits at its first '=' only.
        client(activity).shouldOverrideUrlLoading(activity.getWebView(), "price://putData?key=filter&value=size=10&callid=3");
        WebServer.await("putData's answer", () -> lastUrl(activity).contains("callid: 3"));
        client(activity).shouldOverrideUrlLoading(activity.getWebView(), "price://getData?key=filter&callid=4");
        WebServer.await("getData's answer", () -> lastUrl(activity).contains("callid: 4"));
        assertTrue(lastUrl(activity), lastUrl(activity).contains("value:\"size=10\""));
    }

    @Test
    public void recordedFileIsUploadedThroughHttpUtilAndItsAddressReturnsToThePage() throws Exception {
        OpenWebActivity activity = openEquipmentPage();
        File audio = new File(activity.getCacheDir(), "note.mp3");
        byte[] bytes = "ID3 recorded voice".getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(audio)) {
            out.write(bytes);
        }
        // Calls the screen's upload entry point directly with a prepared file, with no recording
        // involved.
        activity.uploadAudio(audio.getAbsolutePath(), null);
        // richeditorval marks the reply that carries the uploaded file's address.
        WebServer.await("the upload's answer", () -> lastUrl(activity).contains("richeditorval"));
        String js = lastUrl(activity);
        // The address sits inside the javascript: string and never at its start, so a real match
        // gives start > 0.
        int start = js.indexOf(server.baseUrl() + "/upload/media/");
        assertTrue(js, start > 0);
        // The address ends at the first backslash (an escaped quote in the script) if there is
        // one, and otherwise at the next double quote.
        String fileUrl = js.substring(start, js.indexOf('\\', start) > 0 ? js.indexOf('\\', start) : js.indexOf('"', start));
        Object[] stored = WebServer.get(fileUrl);
        assertEquals(200, stored[0]);
        // The stored body must equal the bytes written to the file.
        assertEquals(new String(bytes, StandardCharsets.UTF_8), new String((byte[]) stored[1], StandardCharsets.UTF_8));
    }

    @Test
    public void unknownLinkLoadsInTheSameViewAndTelLinkOpensTheDialer() {
        OpenWebActivity activity = openEquipmentPage();
        String other = server.baseUrl() + "/web/other.html";
        // A plain http link returns true, meaning the app handles it, and loads into the same
        // WebView rather than a new screen.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.getWebView(), other));
        assertEquals(other, lastUrl(activity));

        // tel: links are taken too, but start the dialer with the same URI instead of loading.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.getWebView(), "tel:10086"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
    }

    @Test
    public void unknownPriceCallIsTakenButNotAnswered() {
        OpenWebActivity activity = openEquipmentPage();
        String before = lastUrl(activity);
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.getWebView(), "price://noSuchCall/?callid=9"));
        WebServer.await("the looper", () -> true);
        // Nothing answers callid 9, so the last loaded URL stays as it was.
        assertEquals(before, lastUrl(activity));
    }

    @Test
    public void pageLoadedThroughTheBridgeJoinsTheWebLinkHead() {
        OpenWebActivity activity = openEquipmentPage();
        client(activity).shouldOverrideUrlLoading(activity.getWebView(), "price://loadUrl/?url=shop.html&callid=5");
        // The relative url is joined to baseUrl + /web/, not to /dist/ where the current page
        // lives; no wait is needed because the load is already recorded.
        assertEquals(server.baseUrl() + "/web/shop.html", lastUrl(activity));
    }

    @Test
    public void pageOpenedByThePageShowsInANewWebScreenFromTheWebLinkHead() {
        OpenWebActivity activity = openEquipmentPage();
        // openWeb starts a new OpenWebActivity instead of loading in place, and the new screen
        // also resolves next.html under /web/.
        client(activity).shouldOverrideUrlLoading(activity.getWebView(), "price://openWeb/?url=next.html&inputMode=0&callid=8");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenWebActivity.class.getName(), next.getComponent().getClassName());
        OpenWebActivity opened = Robolectric.buildActivity(OpenWebActivity.class, next).setup().get();
        assertEquals(server.baseUrl() + "/web/next.html", lastUrl(opened));
    }

    @Test
    public void pageClosedThroughTheBridgeTellsThePageBelowThatItResumed() {
        OpenWebActivity below = openEquipmentPage();
        client(below).shouldOverrideUrlLoading(below.getWebView(), "price://openWeb/?url=next.html&inputMode=0&callid=8");
        // The top screen is built from the intent the lower one started, giving the two-screen
        // stack that closeWeb returns through.
        OpenWebActivity top = Robolectric.buildActivity(OpenWebActivity.class, shadowOf(below).getNextStartedActivity()).setup().get();
        // closeWeb finishes the top screen and passes its data to the screen below as a resume
        // event.
        client(top).shouldOverrideUrlLoading(top.getWebView(), "price://closeWeb/?data=saved&callid=2");
        WebServer.await("the page below resumed", () -> lastUrl(below).contains("'resume'"));
        assertTrue(top.isFinishing());
        // data=saved arrives as the JSON object {"data":"saved"} in excEventCallBack's second
        // argument.
        assertEquals("javascript:window.price.excEventCallBack('resume' ,{\"data\":\"saved\"});", lastUrl(below));
    }

    @Test
    public void pageThatFailsToLoadShowsTheErrorPageAndItsReason() {
        OpenWebActivity activity = openEquipmentPage();
        String url = server.baseUrl() + "/dist/index.html";
        // Calls the error callback directly with code -2 (WebViewClient's host lookup error) and
        // its description, as a failed load would.
        client(activity).onReceivedError(activity.getWebView(), -2, "net::ERR_NAME_NOT_RESOLVED", url);
        ShadowLooper.idleMainLooper();
        // The toast joins description and code: net::ERR_NAME_NOT_RESOLVED with -2 gives
        // net::ERR_NAME_NOT_RESOLVED(-2).
        assertEquals("net::ERR_NAME_NOT_RESOLVED(-2)", ShadowToast.getTextOfLatestToast());
        // The error page is loaded through loadDataWithBaseURL and includes the URL that failed.
        assertTrue(shadowOf(activity.getWebView()).getLastLoadDataWithBaseURL().data.contains(url));
    }

    @Test
    public void pageImageIsFetchedOnceThenServedFromTheCache() throws Exception {
        OpenWebActivity activity = openEquipmentPage();
        File png = new File(activity.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write("PNG picture".getBytes(StandardCharsets.UTF_8));
        }
        // Uploads the file first, so the image has a real served address.
        JsonResponse up = HttpUtil.uploadFiles(server.baseUrl() + "/upload", Collections.singletonList(png.getAbsolutePath()));
        Matcher m = Pattern.compile("http://[^\"\\],]+").matcher(String.valueOf(up.getField("data")));
        assertTrue(String.valueOf(up.getField("data")), m.find());
        String url = m.group();

        // A miss returns null, which leaves the WebView to fetch the image while the app fills the
        // cache.
        assertNull("not cached yet: the page's own request goes on", client(activity).shouldInterceptRequest(activity.getWebView(), url));
        // The loader writes into the cache file itself, so the file is there before its bytes are.
        WebServer.await("the image in the cache", () -> {
            // The cached file is named by the MD5 of the URL in the image storage area; a length
            // equal to the source's marks a finished write.
            String cachedPath = StorageUtil.getAvailablePath(HashUtil.md5(url), StorageUtil.StorageType.TYPE_IMAGE);
            return cachedPath != null && new File(cachedPath).length() == png.length();
        });
        // The second lookup hits the cache and is served without a request.
        WebResourceResponse cached = client(activity).shouldInterceptRequest(activity.getWebView(), url);
        assertEquals("image/png", cached.getMimeType());
        // The \A delimiter makes Scanner read the whole stream as one token, so this compares the
        // full cached content.
        assertEquals("PNG picture", new Scanner(cached.getData(), "UTF-8").useDelimiter("\\A").next());
    }
}
