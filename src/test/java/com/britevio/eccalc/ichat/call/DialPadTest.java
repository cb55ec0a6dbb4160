/*
 * Robolectric tests that drive the dialler against a live XMPP server, started once for the class,
 * and a fresh ChatWorld for each test. setUp logs in, brings the friend online and makes "me", the
 * friend and Cat follow each other through server posts. It then drains the screens the log-in
 * started and runs the data download until that screen starts its next one, so the friends'
 * numbers are stored before the dialler reads them. Each test opens the pad with openPad, types
 * digits through KEYS and presses a call key. It then checks the intent the dialler started and
 * what the far phone received.
 */
package com.britevio.eccalc.ichat.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.chat.ChatWorld;
import com.britevio.eccalc.ichat.ui.JitsiPreDialActivity;
import com.britevio.eccalc.ichat.ui.account.DataDownloadActivity;
import com.britevio.eccalc.ichat.ui.audiocall.WebRtcSendActivity;
import com.britevio.eccalc.ichat.ui.dail.DialActivity;
import com.britevio.eccalc.ichat.util.DeviceIdHasher;
import com.britevio.eccalc.ichat.xmpp.XmppServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The dial pad: "me" logs in through the app and opens the dialler; typing a friend's account
 * number on the pad and pressing call invites that friend (over a real prosody, to the friend's phone,
 * a plain XMPP client) and opens the calling screen for the same room.
 */
@RunWith(RobolectricTestRunner.class)
public class DialPadTest {

    /**
     * Indexed by digit value, so the order must stay zero to nine: type maps a character c to
     * KEYS[c - '0'], e.g. '7' - '0' = 7 gives key_seven_layout.
     */
    private static final int[] KEYS = {R.id.key_zero_layout, R.id.key_one_layout, R.id.key_two_layout,
            R.id.key_three_layout, R.id.key_four_layout, R.id.key_five_layout, R.id.key_six_layout,
            R.id.key_seven_layout, R.id.key_eight_layout, R.id.key_nine_layout};

    /**
     * Static so one server serves every test in the class; it exists from startXmpp until
     * stopXmpp, while world is rebuilt per test.
     */
    private static XmppServer xmpp;
    /**
     * Replaced in every setUp and stopped in every tearDown, so no users, tokens or connections
     * carry over between tests.
     */
    private ChatWorld world;

    @BeforeClass
    public static void startXmpp() throws Exception {
        xmpp = XmppServer.start();
    }

    @AfterClass
    public static void stopXmpp() throws Exception {
        xmpp.stop();
    }

    @Before
    public void setUp() throws Exception {
        world = ChatWorld.start();
        // Grants the microphone and camera permissions on the shadow application before the
        // log-in, so the app's permission checks for calls pass without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        world.logInAndConnect();
        world.friendOnline();
        // Ann and her friends follow each other on the server; the data download after the log-in
        // stores the attention list (with the friends' numbers).
        String mine = LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey);
        // Each pair is {user id, phone}: the phone logs in as that user, and the id is the target
        // of my follow.
        for (String[] friend : new String[][]{{world.friendId, ChatWorld.FRIEND_PHONE}, {world.thirdId, ChatWorld.THIRD_PHONE}}) {
            // Logs in as the friend with the shared password hashed by DeviceIdHasher and takes
            // access_token from the response's data object.
            String theirs = world.post("/user/login", "areaCode=86&telephone=" + friend[1] + "&password="
                    + DeviceIdHasher.hash(ChatWorld.PASSWORD)).getJSONObject("data").getString("access_token");
            world.post("/friends/attention/add", "access_token=" + mine + "&toUserId=" + friend[0]);
            world.post("/friends/attention/add", "access_token=" + theirs + "&toUserId=" + world.myId);
        }
        // Drains every intent the log-in queued, so later getNextStartedActivity calls see only
        // what the test itself triggers.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens the log-in opened
        }
        // Built only after the follows exist, so the download fetches the attention list with both
        // friends' numbers in it.
        DataDownloadActivity download = Robolectric.buildActivity(DataDownloadActivity.class).setup().get();
        // The download screen starting its next screen is taken as the sign that the data is
        // stored.
        ChatWorld.await("the data download", () -> shadowOf(download).getNextStartedActivity() != null);
    }

    @After
    public void tearDown() {
        world.stop();
    }

    /** Opens the dialler and waits for its pad (it comes up a second after the screen). */
    private PopupWindow openPad(DialActivity[] screen) throws InterruptedException {
        // The one-element array hands the built dialler back to the caller, while the method's
        // return value is the pad.
        screen[0] = Robolectric.buildActivity(DialActivity.class).setup().get();
        // Real time for the friend-reading thread; the main looper is then advanced 1100 ms, past
        // the one-second delay before the pad pops up.
        Thread.sleep(300); // the friends are read on a thread of their own
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        ChatWorld.await("the core service", () -> true);
        // The pad is the most recent popup window the application shows.
        PopupWindow pad = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no dial pad", pad);
        return pad;
    }

    /**
     * Only digits are accepted: any other character gives an index outside KEYS, e.g. '-' - '0' =
     * -3, and throws ArrayIndexOutOfBoundsException.
     */
    private static void type(PopupWindow pad, String number) {
        for (char c : number.toCharArray()) {
            pad.getContentView().findViewById(KEYS[c - '0']).performClick();
        }
    }

    @Test
    public void dialingAFriendsNumberInvitesThatFriendAndOpensTheCall() throws Exception {
        DialActivity[] screen = new DialActivity[1];
        PopupWindow pad = openPad(screen);

        type(pad, world.friendId);
        // The pad's display must show exactly the typed digits before the call key is pressed.
        assertEquals(world.friendId, ((TextView) pad.getContentView().findViewById(R.id.dial_value_text)).getText().toString());
        pad.getContentView().findViewById(R.id.dial_key_call).performClick();

        // Taken from the dialler's own queue, so only a screen started by the call key counts.
        Intent started = shadowOf(screen[0]).getNextStartedActivity();
        assertNotNull("no calling screen", started);
        assertEquals(JitsiPreDialActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(world.friendId, ((Friend) started.getSerializableExtra("chat_friend")).getUserId());
        // The default is false, so the test fails unless the call key sets the audio-only flag to
        // true.
        assertTrue(started.getBooleanExtra("is_only_audio", false));
        // Waits for a message numbered 100 on the friend's phone, the voice-call invitation, or
        // null if none arrives.
        JSONObject invite = world.friendReceives(100);
        assertNotNull("the friend's phone got no voice-call invitation", invite);
        assertEquals(world.myId, invite.getString("fromUserId"));
        // The invitation's room name must equal the chat_message extra, so caller and callee meet
        // in the same room.
        assertEquals(started.getStringExtra("chat_message"), invite.getString("roomName"));

        // The started intent is fed into the pre-dial screen, which must pass the friend's id on
        // to WebRtcSendActivity.
        JitsiPreDialActivity pre = Robolectric.buildActivity(JitsiPreDialActivity.class, started).setup().get();
        Intent calling = shadowOf(pre).getNextStartedActivity();
        assertEquals(WebRtcSendActivity.class.getName(), calling.getComponent().getClassName());
        assertEquals(world.friendId, calling.getStringExtra("friend_user_id"));
    }

    @Test
    public void theVideoKeyCallsTheFriendOnTopOfTheList() throws Exception {
        // Collects the messages Cat's phone receives; world.phone connects Cat's id as a plain
        // client feeding this queue.
        java.util.concurrent.BlockingQueue<org.jivesoftware.smack.packet.Message> cat = new java.util.concurrent.LinkedBlockingQueue<>();
        world.phone(world.thirdId, cat);
        DialActivity[] screen = new DialActivity[1];
        PopupWindow pad = openPad(screen);

        type(pad, world.thirdId);
        pad.getContentView().findViewById(R.id.dial_key_video).performClick();

        Intent started = shadowOf(screen[0]).getNextStartedActivity();
        assertNotNull("no calling screen", started);
        assertEquals(world.thirdId, ((Friend) started.getSerializableExtra("chat_friend")).getUserId());
        // The default here is true, so the extra must be present and false for a video call.
        assertTrue(!started.getBooleanExtra("is_only_audio", true));
        // Waits on Cat's queue for a message numbered 110, the video-call invitation.
        JSONObject invite = ChatWorld.receives(cat, 110);
        assertNotNull("Cat's phone got no video-call invitation", invite);
    }

    @Test
    public void aNumberNoFriendHasCallsNobody() throws Exception {
        DialActivity[] screen = new DialActivity[1];
        PopupWindow pad = openPad(screen);

        // "999" is nobody's account number, so the call key must find no match.
        type(pad, "999");
        pad.getContentView().findViewById(R.id.dial_key_call).performClick();

        // Nothing is started; instead the result list is shown with zero rows.
        assertNull("a call was started", shadowOf(screen[0]).getNextStartedActivity());
        assertEquals(View.VISIBLE, screen[0].findViewById(R.id.lv).getVisibility());
        assertEquals(0, ((android.widget.ListView) screen[0].findViewById(R.id.lv)).getAdapter().getCount());
    }
}
