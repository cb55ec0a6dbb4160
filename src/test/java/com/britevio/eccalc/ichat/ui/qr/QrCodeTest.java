/*
 * Drives QR codes through the real screens against a local API server. It draws a room's code,
 * photographs it, scans it from the main screen's fan menu and from the Me tab, and checks what
 * happens for unknown rooms and for pictures with no code. Scanning passes through three steps:
 * main starts the scanner for a result, the scanner asks for a picture, and the scanner's result
 * is handed back to main by hand. Native graphics mode gives real bitmap pixels, which the tests
 * decode with ZXing. Each test must log in before startMain, because the welcome screen only goes
 * on to MainActivity for a logged-in user.
 */
package com.britevio.eccalc.ichat.ui.qr;

import static com.britevio.eccalc.ichat.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.MainActivity;
import com.britevio.eccalc.ichat.ui.QRcodeActivity;
import com.britevio.eccalc.ichat.ui.WelcomeActivity;
import com.britevio.eccalc.ichat.ui.circle.BasicInfoActivity;
import com.britevio.eccalc.ichat.ui.main.MainServer;
import com.britevio.eccalc.ichat.ui.message.MucChatActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import replacement.api.ApiServer;

/** A room's QR picture scanned from the main screen opens the room; my QR code shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, stopped in tearDown.
        server = MainServer.start();
        // The phone's storage is mounted (the code is kept as a picture there).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Starts the app the way the launcher would. The one-second idle lets the welcome screen's
     * delayed step run, and the intent it fires is then used to build the real main screen.
     */
    private static MainActivity startMain() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // Fails here if no user is logged in, because the welcome screen then goes elsewhere.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
    }

    /** A PNG picture of a QR code holding text, as a phone's camera roll would have it. */
    private static Uri qrPicture(String text) throws Exception {
        // Gives a 300×300 module matrix: each set module becomes a black pixel, and every other
        // pixel is white.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        // The temporary file is removed when the JVM exits; its file Uri stands in for a gallery
        // pick.
        File f = File.createTempFile("qrcode", ".png");
        f.deleteOnExit();
        ImageIO.write(img, "png", f);
        return Uri.fromFile(f);
    }

    /** Taps "scan" in the main screen's fan menu, picks the picture in the scanner, and hands its result back. */
    private static void scanFromMain(MainActivity main, Uri picture) {
        Application app = RuntimeEnvironment.getApplication();
        // Granting the camera up front lets the scanner open without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        View fan = main.findViewById(R.id.sm_btn_3);
        ((ViewGroup) fan).getChildAt(0).performClick();
        ViewGroup content = main.findViewById(android.R.id.content);
        ViewGroup overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        overlay.getChildAt(1).performClick(); // the items after the main button: translate, scan, dial, shake
        // The scanner must be started for a result, which is how its answer later reaches main.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // Pressing the scanner's button starts a picture picker for a result.
        find(capture.getWindow().getDecorView(), Button.class).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Feeding the picture back makes the scanner decode it and finish.
        shadowOf(capture).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertTrue(capture.isFinishing());
        // Main receives exactly the code and intent the scanner finished with.
        shadowOf(main).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    @Test
    public void aRoomsQrPictureScannedFromTheMainScreenJoinsAndOpensTheRoom() throws Exception {
        MainServer.logIn(server, "13800000121", "secret1", "Owner");
        String ownerToken = LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken("");
        // The room is created with jid qrroom1. The server's separate id is what the QR screen and
        // the later lookup use.
        JSONObject room = MainServer.post(server, "/room/add", "access_token=" + ownerToken
                + "&jid=qrroom1&name=Builders&desc=site").getJSONObject("data");
        // The owner shows the room's QR code (the room info screen opens it with the room's id).
        QRcodeActivity roomCode = Robolectric.buildActivity(QRcodeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QRcodeActivity.class)
                        .putExtra("isGroup", true).putExtra("userid", room.getString("id"))).setup().get();
        ImageView shown = roomCode.findViewById(R.id.qrcode);
        // The code is drawn asynchronously, so the test waits until the ImageView holds a bitmap.
        MainServer.await("the room's code to be drawn", () -> shown.getDrawable() instanceof BitmapDrawable);
        File photo = File.createTempFile("roomcode", ".png");
        photo.deleteOnExit();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            ((BitmapDrawable) shown.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Logging in a second user replaces the stored token, so main and the later lookup act as
        // Scanner.
        String me = MainServer.logIn(server, "13800000122", "secret1", "Scanner");

        MainActivity main = startMain();
        scanFromMain(main, Uri.fromFile(photo));

        Intent[] opened = new Intent[1];
        // Other screens may be started first, so started intents are skipped until the room chat
        // appears. A null component (an implicit intent) counts as not the chat.
        MainServer.await("the room to open", () -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            while (next != null && !MucChatActivity.class.getName().equals(
                    next.getComponent() == null ? null : next.getComponent().getClassName())) {
                next = shadowOf(main).getNextStartedActivity();
            }
            opened[0] = next;
            return next != null;
        });
        // The chat is opened with the room's jid, not the server id that the code carried.
        assertEquals("qrroom1", opened[0].getStringExtra("friend_user_id"));
        String myToken = LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken("");
        JSONObject joined = MainServer.post(server, "/room/get", "access_token=" + myToken + "&roomId=" + room.getString("id"))
                .getJSONObject("data");
        // The scan must also have joined the room: Scanner's value from logIn appears in the
        // member list.
        assertTrue(joined.getJSONArray("members").toJSONString(), joined.getJSONArray("members").toJSONString().contains(me));
    }

    @Test
    public void scanningTheCodeOfARoomThatIsGoneSaysSoAndOpensNoRoom() throws Exception {
        MainServer.logIn(server, "13800000126", "secret1", "Latecomer");
        MainActivity main = startMain();
        // The link names room id 404, which this fresh server never created.
        scanFromMain(main, qrPicture(server.baseUrl() + "/im-download.html?action=group&shikuId=404"));
        String error = InternationalizationHelper.getString("JX_data_exception");
        // The error answer is a toast with the localized data-exception text.
        MainServer.await("the answer", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        // Drains every started intent and checks that none of them opens a room chat.
        for (Intent next = shadowOf(main).getNextStartedActivity(); next != null; next = shadowOf(main).getNextStartedActivity()) {
            assertTrue(next.getComponent() == null || !MucChatActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void aPictureWithNoCodeLeavesTheScannerOpenAndReturnsNothing() throws Exception {
        MainServer.logIn(server, "13800000123", "secret1", "Blank");
        // A new BufferedImage is all black, so this 200×200 picture holds no code.
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        File f = File.createTempFile("blank", ".png");
        f.deleteOnExit();
        ImageIO.write(img, "png", f);
        // Here the picture comes in the intent's data, so the scanner decodes it at once without a
        // picker.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class).setData(Uri.fromFile(f))).setup().get();
        // A failed decode leaves the scanner running with no result set.
        assertTrue(!capture.isFinishing());
        assertNull(shadowOf(capture).getResultIntent());
    }

    @Test
    public void myQrCodeShowsMyInviteLinkFromTheServer() throws Exception {
        String me = MainServer.logIn(server, "13800000124", "secret1", "Inviter");
        // Opened from the web flag, the screen first shows a choice dialog. Item 1 leads to the QR
        // code.
        QRcodeActivity qr = Robolectric.buildActivity(QRcodeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QRcodeActivity.class).putExtra("isFromWeb", true)).setup().get();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choice).clickOnItem(1); // "Share QR code"
        ImageView code = qr.findViewById(R.id.qrcode);
        MainServer.await("the code to be drawn", () -> code.getDrawable() instanceof BitmapDrawable);

        Bitmap bitmap = ((BitmapDrawable) code.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Copies the ARGB pixels row by row; the stride is the bitmap's width.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The decoded text is the download link with action=user and the shikuId that logIn
        // returned.
        assertEquals(server.baseUrl() + "/im-download.html?action=user&shikuId=" + me, text);
    }

    @Test
    public void scanningAProfileCodeFromMeOpensThatProfile() throws Exception {
        MainServer.logIn(server, "13800000125", "secret1", "Viewer");
        MainActivity main = startMain();
        // Switches to the Me tab; the idle lets its content load before the QR icon is tapped.
        main.findViewById(R.id.ll_menu_me).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.iv_qr_code).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(scan);
        // A copy of main's scanner intent, with the picture as data, makes the scanner decode at
        // once.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class,
                new Intent(scan.intent).setData(qrPicture(server.baseUrl() + "/im-download.html?action=user&shikuId=10000077")))
                .setup().get();
        shadowOf(main).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        Intent next = shadowOf(main).getNextStartedActivity();
        // Skips started intents until the profile screen is found.
        while (next != null && !BasicInfoActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(next);
        // The profile opened is the user id carried in the scanned link.
        assertEquals("10000077", next.getStringExtra("userId"));
    }
}
