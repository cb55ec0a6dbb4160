/*
 * Drives one-to-one call screens end to end from the app's chat and main screens. Invitations,
 * acceptances, refusals and call records travel over a shared XMPP server as typed chat bodies,
 * which ChatWorld reads and sends for the friend. Call signalling goes through a per-test
 * SignalServer, whose log lines read "userId room action"; a WebSocket client plays the friend
 * there. Dialling helpers log in, bring the friend online, open a screen and start the next
 * activity from the captured intent. The tests then advance the main looper or wait on conditions.
 */
package com.britevio.eccalc.ichat.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.chat.ChatWorld;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.ui.audiocall.BaseWebRtcActivity;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.JitsiPreReceiveActivity;
import com.britevio.eccalc.ichat.ui.MainActivity;
import com.britevio.eccalc.ichat.ui.audiocall.WebRtcReceiveActivity;
import com.britevio.eccalc.ichat.ui.message.ChatActivity;
import com.britevio.eccalc.ichat.ui.translate.AudioTranslateActivity;
import com.britevio.eccalc.ichat.xmpp.XmppServer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.SessionDescription;

import java.net.URI;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import replacement.signal.SignalServer;

/**
 * One-to-one calls from a chat. The invitation goes over a real prosody to the friend's phone
 * (a plain Smack client); the call's signalling goes through the signalling replacement, where the
 * friend's phone is a plain WebSocket client; the hang-up leaves a call record. An audio-translate
 * call's invitation goes the same way over XMPP.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /**
     * Started once for the whole class and shared by every test; each test gets its own
     * SignalServer and ChatWorld.
     */
    private static XmppServer xmpp;
    private SignalServer signal;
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
        // Port 0 lets the system pick a free port. The property is set before ChatWorld logs in,
        // so the app uses this server's URL for signalling.
        signal = SignalServer.start(0);
        System.setProperty("ichat.socket", signal.url());
        // The chat package's two-user world (API replacement, prosody accounts, "me" logged in).
        world = ChatWorld.start();
        // Call screens need the microphone and camera; without these grants their permission
        // checks fail.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        // The phone plays the call screens' dial tone (assets/dial.mp3; a long one, so no test sees it end).
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /**
     * Clears the signalling property before stopping the servers, so no later test picks up a dead
     * URL.
     */
    @After
    public void tearDown() throws Exception {
        System.clearProperty("ichat.socket");
        world.stop();
        signal.stopNow();
    }

    /** Logs in, opens the chat with the friend and taps the voice- or video-call button; returns the call screen. */
    private BaseWebRtcActivity dialFromChat(String friendId, boolean video) throws Exception {
        world.logInAndConnect();
        world.friendOnline();
        Intent open = new Intent(MyApplication.getAppContext(), ChatActivity.class);
        open.putExtra("friend_user_id", friendId);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ChatWorld.await("the chat screen", () -> true);

        if (video) {
            chat.clickVideoCall();
        } else {
            chat.clickAudioCall();
        }

        // getNextStartedActivity consumes the captured intent. The call screen is then built from
        // that same intent with its extras and taken through setup.
        Intent started = shadowOf(chat).getNextStartedActivity();
        assertNotNull("no call screen opened", started);
        assertEquals(BaseWebRtcActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(BaseWebRtcActivity.class, started).setup().get();
    }

    private boolean logged(String entry) {
        return signal.log().contains(entry);
    }

    @Test
    public void videoCallFromChatSignalsThroughTheServerAndLeavesARecord() throws Exception {
        String myId = world.myId;
        String friendId = world.friendId;
        // The room name is the caller's id followed by the friend's, e.g. ids "7" and "9" give
        // "79". The callee later joins that same string.
        String room = myId + friendId;
        // The phone has a front camera.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera id 0 is registered as front-facing so the video call can open a front camera.
        ShadowCamera.addCameraInfo(0, front);
        BaseWebRtcActivity screen = dialFromChat(friendId, true);

        // Type 110 is the video-call invitation sent over XMPP.
        JSONObject invite = world.friendReceives(110);
        assertNotNull("the friend's phone got no video-call invitation", invite);
        assertEquals(myId, invite.getString("fromUserId"));

        // Matches the signal log's "userId room action" line for the caller joining the room.
        ChatWorld.await("the caller's registration", () -> logged(myId + " " + room + " register"));
        ChatWorld.await("the caller's peer connection", () -> com.britevio.eccalc.ichat.ui.audiocall.CallManager
                .getInstance().getPeerConnection() != null);

        // The friend's phone answers: it joins the same room through the replacement.
        BlockingQueue<JSONObject> friendGets = new LinkedBlockingQueue<>();
        // Every text frame the server sends is parsed and queued for next(); open, close and error
        // events are ignored.
        WebSocketClient phone = new WebSocketClient(URI.create(signal.url())) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                friendGets.add(JSON.parseObject(message));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        assertTrue(phone.connectBlocking(10, TimeUnit.SECONDS));
        // The friend joins the caller's room under its own id, written in the same shape as the
        // app's client.
        phone.send(message("register", room, friendId, payload("register")));
        // Frames reuse the client's keys: "from" carries the action and "toId" a nested JSON
        // payload. The first frame is the server's "_peer" notice.
        assertEquals("_peer", next(friendGets).getString("fromId"));

        // The caller learns of the new peer and sends its offer, then its candidate.
        JSONObject offer = JSON.parseObject(next(friendGets).getString("toId"));
        assertEquals("__ice_candidate", offer.getString("remoteId"));
        assertEquals("OFFER", offer.getJSONObject("sessionDescription").getString("type"));
        JSONObject candidate = JSON.parseObject(next(friendGets).getString("toId"));
        assertEquals("candidate", candidate.getString("remoteId"));
        assertNotNull(candidate.getJSONObject("iceCandidate").getString("sdp"));

        // A minimal ANSWER whose SDP is just "v=0", sent back through the server's "send" action.
        JSONObject answer = payload("__ice_candidate");
        JSONObject sdp = new JSONObject();
        sdp.put("type", "ANSWER");
        sdp.put("description", "v=0\r\n");
        answer.put("sessionDescription", sdp);
        phone.send(message("send", room, friendId, answer));
        JSONObject remoteCandidate = payload("candidate");
        JSONObject ice = new JSONObject();
        ice.put("sdpMid", "0");
        ice.put("sdpMLineIndex", 0);
        ice.put("sdp", "candidate:2 1 udp 2122260223 127.0.0.1 10 typ host");
        remoteCandidate.put("iceCandidate", ice);
        phone.send(message("send", room, friendId, remoteCandidate));

        ChatWorld.await("the answer at the caller", () -> screen.isAnswered);
        ChatWorld.await("the friend's candidate", () -> logged(friendId + " " + room + " candidate"));
        // The remote description being of type ANSWER shows that the caller applied the SDP the
        // friend sent.
        SessionDescription remote = com.britevio.eccalc.ichat.ui.audiocall.CallManager.getInstance()
                .getPeerConnection().getRemoteDescription();
        assertEquals(SessionDescription.Type.ANSWER, remote.type);

        // Hanging up an answered video call records it (114) on both sides.
        screen.findViewById(R.id.hung_up_view).performClick();
        // Type 114 is the call record that hanging up an answered call sends to the friend.
        JSONObject record = world.friendReceives(114);
        assertNotNull("the friend's phone got no call record", record);
        assertTrue(screen.isFinishing());
        // The caller also stores its own 114 record for this chat pair.
        ChatWorld.await("the stored call record", () -> !ChatMessageDao.getInstance().searchChatMessage(myId, friendId, 114).isEmpty());
        phone.closeBlocking();
    }

    @Test
    public void anUnansweredCallIsCancelledAfterNinetySeconds() throws Exception {
        String myId = world.myId;
        String friendId = world.friendId;
        BaseWebRtcActivity screen = dialFromChat(friendId, false);
        assertNotNull(world.friendReceives(100));

        // Advancing the main looper's clock by 91 seconds runs the call screen's delayed tasks
        // scheduled at or before that time, including the 90-second timeout.
        ShadowLooper.idleMainLooper(91, TimeUnit.SECONDS);

        assertTrue("the call screen is still open", screen.isFinishing());
        // Type 103 is the cancelled-call record. Exactly one is stored, marked as sent by me.
        JSONObject record = world.friendReceives(103);
        assertNotNull("the friend's phone got no cancelled-call record", record);
        List<ChatMessage> kept = ChatMessageDao.getInstance().searchChatMessage(myId, friendId, 103);
        assertEquals(1, kept.size());
        assertTrue(kept.get(0).isMySend());
    }

    @Test
    public void aCallTheFriendDeclinesClosesTheCallScreenWithoutARecord() throws Exception {
        String myId = world.myId;
        String friendId = world.friendId;
        BaseWebRtcActivity screen = dialFromChat(friendId, false);
        assertNotNull(world.friendReceives(100));

        // The friend refuses with type 102. The screen must close, and neither a 103 nor a 104
        // record may be stored.
        friendSends(102, "declined", "p-declined");

        ChatWorld.await("the call screen to close", screen::isFinishing);
        assertTrue(ChatMessageDao.getInstance().searchChatMessage(myId, friendId, 103).isEmpty());
        assertTrue(ChatMessageDao.getInstance().searchChatMessage(myId, friendId, 104).isEmpty());
    }

    @Test
    public void theFriendsCallRecordIsKeptInTheChat() throws Exception {
        String myId = world.myId;
        String friendId = world.friendId;
        world.logInAndConnect();
        world.friendOnline();

        // A call record from the friend with a duration text; it is looked up by packet id and
        // must be stored as received, not sent.
        friendSends(114, "00:42", "p-record");

        ChatWorld.await("the friend's call record", () -> ChatMessageDao.getInstance().findMsgById(myId, friendId, "p-record") != null);
        ChatMessage kept = ChatMessageDao.getInstance().findMsgById(myId, friendId, "p-record");
        assertEquals(114, kept.getType());
        assertEquals(false, kept.isMySend());
    }

    /** Logged in on the main screen, the friend invites me to a voice call: the ringing screen. */
    private ActivityController<JitsiPreReceiveActivity> ringingFor(String packetId) throws Exception {
        world.logInAndConnect();
        world.friendOnline();
        // The incoming invitation starts the ringing screen from the main screen, so that activity
        // is where its intent is captured.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ChatWorld.await("the main screen", () -> true);

        friendSends(100, "invite", packetId);

        // Peeking leaves the intent queued, so getNextStartedActivity below still returns it.
        ChatWorld.await("the incoming-call screen", () -> shadowOf(main).peekNextStartedActivity() != null
                && JitsiPreReceiveActivity.class.getName().equals(
                shadowOf(main).peekNextStartedActivity().getComponent().getClassName()));
        // The controller is returned rather than the activity so callers can destroy the screen
        // when they are done.
        return Robolectric.buildActivity(JitsiPreReceiveActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    @Test
    public void answeringTheFriendsInvitationTellsTheFriendAndJoinsTheCallRoom() throws Exception {
        String myId = world.myId;
        String friendId = world.friendId;
        JitsiPreReceiveActivity ringing = ringingFor("p-invite").get();
        // The answer button is found by its localized label text, not by a view id.
        Button answer = findButton(ringing.getWindow().getDecorView(), InternationalizationHelper.getString("JX_Answer"));
        assertNotNull("no answer button", answer);
        answer.performClick();

        // Type 101 is the acceptance that tapping answer sends to the friend.
        JSONObject accepted = world.friendReceives(101);
        assertNotNull("the friend's phone got no acceptance", accepted);
        Intent started = shadowOf(ringing).getNextStartedActivity();
        assertEquals(WebRtcReceiveActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<WebRtcReceiveActivity> call = Robolectric.buildActivity(WebRtcReceiveActivity.class, started).setup();
        // The callee joins the room the caller made: caller's id first.
        ChatWorld.await("the callee's registration", () -> logged(myId + " " + friendId + myId + " register"));
        // Gone with this test, the screen takes no later test's call events (the event bus outlives a test).
        call.destroy();
    }

    @Test
    public void decliningTheFriendsVoiceInvitationTellsTheFriendItWasAVoiceCall() throws Exception {
        ActivityController<JitsiPreReceiveActivity> ringing = ringingFor("p-invite-declined");
        // Backing out of the ringing screen declines: the friend gets a 102 whose content names a
        // voice call.
        ringing.get().onBackPressed();

        JSONObject declined = world.friendReceives(102);
        assertNotNull("the friend's phone got no refusal", declined);
        assertTrue(declined.getString("content"),
                declined.getString("content").contains(InternationalizationHelper.getString("JX_VoiceChat")));
        assertTrue(ringing.get().isFinishing());
        // Destroying the screen keeps it from receiving later tests' call events.
        ringing.destroy();
    }

    /**
     * Depth-first search in child order that returns the first Button whose text equals text, or
     * null if none matches.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) view).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void audioTranslateCallFromChatInvitesTheFriend() throws Exception {
        String myId = world.myId;
        String friendId = world.friendId;
        world.logInAndConnect();
        world.friendOnline();
        Intent open = new Intent(MyApplication.getAppContext(), ChatActivity.class);
        open.putExtra("friend_user_id", friendId);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ChatWorld.await("the chat screen", () -> true);

        // The audio-translate screen is started from the chat, like the call screens.
        chat.clickAudioTranslate();

        Intent started = shadowOf(chat).getNextStartedActivity();
        assertNotNull("no audio-translate screen opened", started);
        assertEquals(AudioTranslateActivity.class.getName(), started.getComponent().getClassName());
        AudioTranslateActivity screen = Robolectric.buildActivity(AudioTranslateActivity.class, started).setup().get();
        ChatWorld.await("the core service", () -> true);
        // Pressing the call button sends the invitation and shows the hang-up button.
        screen.findViewById(R.id.view_call_incall_audio_imageButton_call).performClick();

        // Type 130 is the audio-translate invitation.
        JSONObject invite = world.friendReceives(130);
        assertNotNull("the friend's phone got no audio-translate invitation", invite);
        assertEquals(myId, invite.getString("fromUserId"));
        assertEquals(android.view.View.VISIBLE,
                screen.findViewById(R.id.view_call_incall_audio_imageButton_hang).getVisibility());
    }

    /** The friend's phone sends a chat body of this type to me, as the app writes one. */
    private void friendSends(int type, String content, String packetId) throws Exception {
        // world.body builds the message body the way the app writes one; world.friendSends
        // delivers it from the friend's account to me.
        world.friendSends(world.body(type, content, packetId));
    }

    /**
     * Starts a signalling payload; remoteId names its kind, such as "register", "__ice_candidate"
     * or "candidate".
     */
    private static JSONObject payload(String remoteId) {
        JSONObject p = new JSONObject();
        p.put("remoteId", remoteId);
        return p;
    }

    /** A message as the app's client writes one (SignalMessage with a SignalPayload in toId). */
    private static String message(String action, String room, String userId, JSONObject payload) {
        // Keys map as the app's client uses them: "from" holds the action, "to" the room,
        // "content" the user id, and "toId" the payload serialized to a string. For example
        // ("register", "79", "9", p) gives
        // {"from":"register","to":"79","content":"9","toId":"{...}"}.
        JSONObject m = new JSONObject();
        m.put("from", action);
        m.put("to", room);
        m.put("content", userId);
        m.put("toId", payload.toJSONString());
        return m.toJSONString();
    }

    /**
     * Each round first runs pending main-looper tasks, so the app's main-thread signalling can
     * progress, then waits up to 50 ms for a frame. The test fails once 15 seconds pass without a
     * frame.
     */
    private static JSONObject next(BlockingQueue<JSONObject> queue) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            JSONObject m = queue.poll(50, TimeUnit.MILLISECONDS);
            if (m != null) {
                return m;
            }
        }
        throw new AssertionError("the friend's phone got no signalling message");
    }
}
