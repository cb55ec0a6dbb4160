/*
 * Robolectric tests that drive the live-room screens against an in-process API server from
 * MainServer. They log users in, click through the "me" tab, and read back what the server stored
 * through its /live/data endpoint. setUp hands the live SDK app id and a random secret to the app
 * through system properties, resets the static MLVBLiveRoomImpl instance, and grants camera,
 * microphone and storage permissions. tearDown resets that instance again and stops the server.
 * Helpers open screens from queued start intents, find dialog buttons by label, answer album and
 * camera requests, and poll callbacks with MainServer.await. Some tests set api.* properties to
 * name an admin or sign with a different secret, then clear them.
 */
package com.britevio.eccalc.ichat.module.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.LoginRegisterResult;
import com.britevio.eccalc.ichat.module.live.activity.AdminExamineLiveActivity;
import com.britevio.eccalc.ichat.module.live.activity.AdminExamineLiveListActivity;
import com.britevio.eccalc.ichat.module.live.activity.ApplyLiveActivity;
import com.britevio.eccalc.ichat.module.live.activity.LiveServiceActivity;
import com.britevio.eccalc.ichat.net.ObjectResponse;
import com.britevio.eccalc.ichat.session.LoginSession;
import com.britevio.eccalc.ichat.ui.MainActivity;
import com.britevio.eccalc.ichat.ui.main.MainServer;
import com.britevio.eccalc.ichat.util.DeviceIdHasher;
import com.britevio.eccalc.ichat.util.TimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import replacement.api.ApiServer;

/** Live rooms, from the "me" tab: apply, review, list; going on air stops at the live SDK's licence. */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomsTest {

    /** The live service's application and the secret both the app and the service are given for the run. */
    private static final String SDK_APP_ID = "1400000027";
    /**
     * Random on each class load; theLiveServiceLetsInOnlyUsersSignedWithItsSecret gives the server
     * another value through api.live.secretKey to get a mismatch.
     */
    private static final String SECRET = UUID.randomUUID().toString();

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // Set before any screen or room client is built in the test.
        System.setProperty("ichat.live.sdkAppId", SDK_APP_ID);
        System.setProperty("ichat.live.secretKey", SECRET);
        // Drops a room client left by an earlier test; the returned old client is ignored here.
        forgetLiveRoom();
        server = MainServer.start();
        // The phone has shared storage; the user allows the camera, the microphone and all-files access.
        ShadowEnvironment.addExternalDir("sdcard");
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        forgetLiveRoom();
        server.stop();
        // Only the admin property is cleared here; tests that set api.live.secretKey clear it
        // themselves in finally blocks.
        System.clearProperty("api.liveAdmins");
    }

    /** Another phone: the live room of this process is a new one (as on a fresh start). */
    private static MLVBLiveRoom forgetLiveRoom() {
        try {
            // Reaches the private static instance field by reflection; a missing field or access
            // failure becomes an AssertionError, so the test fails at once.
            Field f = MLVBLiveRoomImpl.class.getDeclaredField("instance");
            f.setAccessible(true);
            MLVBLiveRoom old = (MLVBLiveRoom) f.get(null);
            // Nulls the shared field and hands the old client back to the caller.
            f.set(null, null);
            return old;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs an account registered before in again, the way MainServer.logIn does. */
    private void logInAgain(String phone, String password) throws IOException {
        // Phone and password are both hashed before sending, as at first login, and area code 86
        // is passed again to handleLoginResult.
        JSONObject reply = MainServer.post(server, "/user/login", "telephone=" + DeviceIdHasher.hash(phone) + "&areaCode=86"
                + "&password=" + DeviceIdHasher.hash(password) + "&xmppVersion=1&serial=test");
        ObjectResponse<LoginRegisterResult> response = new ObjectResponse<>();
        response.setResultCode(reply.getIntValue("resultCode"));
        response.setResultMsg(reply.getString("resultMsg"));
        // The reply's data arrives as a JSON string and is parsed a second time into
        // LoginRegisterResult to fill a typed ObjectResponse.
        response.setData(JSON.parseObject(reply.getString("data"), LoginRegisterResult.class));
        // handleLoginResult gets the hashed password, as the server did; the test fails unless it
        // answers true.
        assertTrue(LoginSession.handleLoginResult(MyApplication.getApp(), phone, DeviceIdHasher.hash(password), 86, response, null));
    }

    private JSONArray lives(String query) throws IOException {
        // The query sits in the URL although the method is POST; in these tests df=15 answers the
        // pending applications (one after submit, none after approval), while df=13 takes paging
        // parameters.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/live/data?" + query).openConnection();
        c.setRequestMethod("POST");
        // The \A delimiter makes next() return the whole body as one token; an empty body would
        // throw NoSuchElementException.
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return JSON.parseArray(s.next());
        } finally {
            c.disconnect();
        }
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) {
        // Consumes the next queued start intent of the given activity, so calls must follow the
        // order in which screens were started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing opened from " + from.getClass().getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Builds the new screen from that exact intent and takes it through setup and visible so
        // its views can be shown and measured.
        return Robolectric.buildActivity(screen, next).setup().visible().get();
    }

    private static Button button(Dialog dialog, String... texts) {
        // Searches the whole decor view by label, matching any of the given texts.
        return find(dialog.getWindow().getDecorView(), texts);
    }

    /**
     * Depth-first search returning the first Button whose text exactly equals one of texts; it
     * answers null when none matches, so a caller's performClick then throws NullPointerException.
     */
    private static Button find(View root, String... texts) {
        if (root instanceof Button) {
            for (String t : texts) {
                if (t.equals(((Button) root).getText().toString())) {
                    return (Button) root;
                }
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = find(((ViewGroup) root).getChildAt(i), texts);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The user picks a picture in the album for the head (or cover) field. */
    private static void pickPicture(ApplyLiveActivity apply, int field, String name) throws IOException {
        // A small file in the cache dir holding only a marker text; its file URI is what the album
        // answer hands back.
        File picture = new File(apply.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(picture)) {
            out.write(("picture " + name).getBytes(StandardCharsets.UTF_8));
        }
        click(apply, field);
        // The chooser opened by the click is taken as the latest dialog, so no other dialog may
        // appear in between.
        Dialog choose = ShadowDialog.getLatestDialog();
        choose.findViewById(R.id.tv_upload_album).performClick();
        Intent album = shadowOf(apply).getNextStartedActivityForResult().intent;
        // The album request is answered with RESULT_OK and a file URI, as a picker app would.
        shadowOf(apply).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /** Fills the application form through its fields and pickers; title may be empty. */
    private static void fillApplication(ApplyLiveActivity apply, String title) throws IOException {
        ((EditText) apply.findViewById(R.id.et_apply_live_name)).setText("Host Ann");
        click(apply, R.id.tv_apply_live_date);
        // Date and time pickers are accepted with their preset values; the button matches either
        // the English or the Chinese label, whichever the resources show.
        button(ShadowDialog.getLatestDialog(), "OK", "确定").performClick();
        click(apply, R.id.tv_apply_live_time);
        button(ShadowDialog.getLatestDialog(), "OK", "确定").performClick();
        ((EditText) apply.findViewById(R.id.et_apply_live_title)).setText(title);
        ((EditText) apply.findViewById(R.id.et_apply_live_introduce)).setText("How heat pumps work");
        ((EditText) apply.findViewById(R.id.et_apply_live_horse)).setText("Live at noon");
        // Head first, then cover; each pick consumes one chooser dialog and one started-for-result
        // intent.
        pickPicture(apply, R.id.ll_apply_live_upload_head, "head.jpg");
        pickPicture(apply, R.id.ll_apply_live_upload_cover, "cover.jpg");
    }

    /** From the "me" tab: the live service, its "my lives" page, apply. */
    private static LiveServiceActivity openLiveService() {
        // Each call builds a new MainActivity through the welcome screen, so a second call stands
        // for opening the app again.
        MainActivity main = startMain();
        click(main, R.id.ll_menu_me);
        click(main, R.id.ll_my_live);
        return open(main, LiveServiceActivity.class);
    }

    private static MainActivity startMain() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        com.britevio.eccalc.ichat.ui.WelcomeActivity welcome = Robolectric.buildActivity(
                com.britevio.eccalc.ichat.ui.WelcomeActivity.class, launch).setup().get();
        // Runs main-looper tasks due within one second, after which the welcome screen must have
        // started MainActivity.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return open(welcome, MainActivity.class);
    }

    private static RecyclerView list(Activity screen, int id) {
        RecyclerView list = screen.findViewById(id);
        // RecyclerView only creates children after a measure and layout pass, so the list is sized
        // to a fixed 1080 x 1920 each time it is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void anAppliedLiveIsApprovedListedAndRefusedAtTheLicence() throws Exception {
        // The host applies for a live from the "me" tab.
        String hostId = MainServer.logIn(server, "13800002701", "secret1", "Ann");
        LiveServiceActivity service = openLiveService();
        // The empty-list apply link must be shown before it is clicked; await takes a description
        // and a condition to poll.
        MainServer.await("the empty list of my lives", () -> service.findViewById(R.id.tv_my_live_empty_apply).isShown());
        click(service, R.id.tv_my_live_empty_apply);
        ApplyLiveActivity apply = open(service, ApplyLiveActivity.class);
        fillApplication(apply, "Heat pumps");
        click(apply, R.id.tv_apply_live_submit);
        // Submitting counts as done once the latest dialog holds tv_dialog_apply_live_confirm,
        // taken here as the room existing at the live service.
        MainServer.await("the room at the live service", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_apply_live_confirm) != null);
        // The pending application is read straight from the server: title, owner id, and today's
        // date as TimeUtils.formatDate writes it.
        JSONObject pending = lives("df=15").getJSONObject(0);
        assertEquals("Heat pumps", pending.getString("title"));
        assertEquals(hostId, pending.getString("userid"));
        assertEquals(TimeUtils.formatDate(new java.util.Date()), pending.getString("firedate"));
        // The room shows the cover the host picked, where the server keeps it.
        assertEquals(server.baseUrl() + "/" + pending.getString("coverurl"), firstRoomInfo().getString("frontcover"));
        // Nothing is in the df=13 list until the admin acts.
        assertEquals(0, lives("df=13&pageIndex=1&pageSize=10").size());

        // An admin approves it from the "me" tab.
        String adminId = MainServer.logIn(server, "13800002702", "secret1", "Ada");
        // The admin's id is handed to the server only after logging in, so the admin entry appears
        // on the next me tab.
        System.setProperty("api.liveAdmins", adminId);
        MainActivity adminMain = startMain();
        click(adminMain, R.id.ll_menu_me);
        MainServer.await("the admin entry", () -> adminMain.findViewById(R.id.ll_admin).getVisibility() == View.VISIBLE);
        click(adminMain, R.id.ll_my_admin_examine);
        AdminExamineLiveListActivity review = open(adminMain, AdminExamineLiveListActivity.class);
        // Exactly one item to review: the application made above.
        MainServer.await("the lives to review", () -> list(review, R.id.recycle_admin_examine).getChildCount() == 1);
        list(review, R.id.recycle_admin_examine).getChildAt(0).findViewById(R.id.ll_item_admin_examine).performClick();
        AdminExamineLiveActivity details = open(review, AdminExamineLiveActivity.class);
        assertEquals("Heat pumps", ((TextView) details.findViewById(R.id.tv_admin_examine_live_title)).getText().toString());
        click(details, R.id.tv_admin_examine_live_adopt);
        // The details screen finishing is taken as the approval being done, after which the
        // pending list must be empty.
        MainServer.await("the approval", details::isFinishing);
        assertEquals(0, lives("df=15").size());

        // It shows in the list of all lives; its host opens it there and goes live: no licence is
        // shipped, so the pusher refuses (-5) and the host is told; the job stops there.
        logInAgain("13800002701", "secret1");
        LiveServiceActivity hostService = openLiveService();
        // list() lays the RecyclerView out again on each poll, so rows loaded after the first
        // check still appear.
        MainServer.await("the approved live in the list", () -> list(hostService, R.id.recycle_my_live).getChildCount() > 0
                && "Heat pumps".equals(((TextView) list(hostService, R.id.recycle_my_live).getChildAt(0)
                .findViewById(R.id.tv_item_live_title)).getText().toString()));
        list(hostService, R.id.recycle_my_live).getChildAt(0).findViewById(R.id.ll_item_live).performClick();
        OpenLiveBaseActivity host = open(hostService, OpenLiveBaseActivity.class);
        click(host, R.id.ll_open_live);
        // The refusal shows as a fragment tagged loading, whose arguments carry errorCode.
        MainServer.await("the licence's refusal at the host", () -> host.getFragmentManager().findFragmentByTag("loading") != null);
        assertEquals(-5, host.getFragmentManager().findFragmentByTag("loading").getArguments().getInt("errorCode"));
        assertEquals(View.VISIBLE, host.findViewById(R.id.iv_live_cover).getVisibility());
        // The refusal reads on the dark live screen: a light dialog of its own, its message whole.
        Dialog refusal = ((DialogFragment) host.getFragmentManager().findFragmentByTag("loading")).getDialog();
        // The background must be a ColorDrawable, or the cast fails; the colour must be opaque
        // (alpha 0xFF) with luminance over 0.5, which means a light colour.
        int background = ((ColorDrawable) refusal.getWindow().getDecorView().getBackground()).getColor();
        assertTrue(Color.alpha(background) == 0xFF && Color.luminance(background) > 0.5f);
        // The message ends with the code in parentheses, so with this refusal it ends "(-5)".
        assertTrue(((TextView) refusal.findViewById(android.R.id.message)).getText().toString().endsWith("(-5)"));
    }

    /** The info (title, cover) of the first room the live service lists, asked for as the app's screens do. */
    private static JSONObject firstRoomInfo() {
        // A one-element array lets the anonymous callback store the result while await polls for
        // it.
        JSONObject[] info = {null};
        MLVBLiveRoom.sharedInstance(RuntimeEnvironment.getApplication()).getRoomList(0, 1,
                new IMLVBLiveRoomListener.GetRoomListCallback() {
                    @Override
                    public void onError(int errCode, String errInfo) {
                        throw new AssertionError(errInfo);
                    }

                    @Override
                    public void onSuccess(java.util.ArrayList<com.britevio.eccalc.ichat.bean.RoomInfoBean> rooms) {
                        // Only the first room's getRoomInfo string is parsed; an empty list would
                        // throw in rooms.get(0).
                        info[0] = JSON.parseObject(rooms.get(0).getRoomInfo());
                    }
                });
        MainServer.await("the room's info", () -> info[0] != null);
        return info[0];
    }

    /** Asks the live service for its rooms as the app's screens do; answers the error code, or 0. */
    private static int roomListError() {
        // Integer.MIN_VALUE marks no answer yet, since 0 and any error code are both valid
        // answers.
        int[] result = {Integer.MIN_VALUE};
        MLVBLiveRoom.sharedInstance(RuntimeEnvironment.getApplication()).getRoomList(0, 10,
                new IMLVBLiveRoomListener.GetRoomListCallback() {
                    @Override
                    public void onError(int errCode, String errInfo) {
                        result[0] = errCode;
                    }

                    @Override
                    public void onSuccess(java.util.ArrayList<com.britevio.eccalc.ichat.bean.RoomInfoBean> rooms) {
                        result[0] = 0;
                    }
                });
        MainServer.await("the room list", () -> result[0] != Integer.MIN_VALUE);
        return result[0];
    }

    @Test
    public void theLiveServiceLetsInOnlyUsersSignedWithItsSecret() throws Exception {
        MainServer.logIn(server, "13800002705", "secret1", "Dan");
        // The server side gets another secret while the app keeps SECRET, so the room list must
        // fail with -2.
        System.setProperty("api.live.secretKey", "another secret");
        try {
            assertEquals(-2, roomListError());
        } finally {
            // Cleared in finally so a failed assertion does not leave the mismatch behind for
            // later tests.
            System.clearProperty("api.live.secretKey");
        }
        // The failed client is dropped; a new one, with both sides on SECRET again, must list
        // rooms with result 0.
        forgetLiveRoom();
        assertEquals(0, roomListError());
    }

    @Test
    public void aRefusedLiveLoginIsToldOnTheServiceScreenAndWhenApplying() throws Exception {
        MainServer.logIn(server, "13800002706", "secret1", "Eve");
        System.setProperty("api.live.secretKey", "another secret");
        try {
            openLiveService();
            MainServer.await("the refusal told", () -> "Connection failed".equals(ShadowToast.getTextOfLatestToast()));
            // Reset so the next await only sees a toast shown after this point.
            ShadowToast.reset();
            // The application is kept, but its room cannot be made: the wait ends and the user is told.
            ApplyLiveActivity apply = Robolectric.buildActivity(ApplyLiveActivity.class,
                    new Intent().putExtra("type", 0)).setup().visible().get();
            fillApplication(apply, "Boilers");
            click(apply, R.id.tv_apply_live_submit);
            MainServer.await("the application's refusal told", () -> "Connection failed".equals(ShadowToast.getTextOfLatestToast()));
            // The waiting dialog must be closed rather than left showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            System.clearProperty("api.live.secretKey");
        }
    }

    @Test
    public void anApplicationWithoutATitleIsRefused() throws Exception {
        MainServer.logIn(server, "13800002704", "secret1", "Cay");
        ApplyLiveActivity apply = Robolectric.buildActivity(ApplyLiveActivity.class,
                new Intent().putExtra("type", 0)).setup().visible().get();
        // A title of blanks only must count as no title.
        fillApplication(apply, "  ");
        click(apply, R.id.tv_apply_live_submit);
        assertEquals("请输入直播标题", ShadowToast.getTextOfLatestToast());
        // Two seconds of main-looper time pass so a late submit would have reached the server
        // before the pending list is read as empty.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, lives("df=15").size());
        assertFalse(apply.isFinishing());
    }

    @Test
    public void aCoverShotThatWasCancelledLeavesTheApplicationAskingForACover() throws Exception {
        MainServer.logIn(server, "13800002707", "secret1", "Fay");
        ApplyLiveActivity apply = Robolectric.buildActivity(ApplyLiveActivity.class,
                new Intent().putExtra("type", 0)).setup().visible().get();
        fillApplication(apply, "Boilers");
        // The cover is to be shot anew, but the camera is left without a picture.
        click(apply, R.id.ll_apply_live_upload_cover);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_upload_take_photo).performClick();
        Intent camera = shadowOf(apply).getNextStartedActivityForResult().intent;
        // The camera answer is RESULT_CANCELED with no data intent; the submit that follows must
        // still ask for a cover.
        shadowOf(apply).receiveResult(camera, Activity.RESULT_CANCELED, null);
        click(apply, R.id.tv_apply_live_submit);
        assertEquals("请上传封面", ShadowToast.getTextOfLatestToast());
    }
}
