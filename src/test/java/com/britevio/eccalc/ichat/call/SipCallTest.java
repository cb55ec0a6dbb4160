/*
 * Robolectric tests of SIP calls and meetings, with the friend's phone as a plain XMPP client on a
 * shared prosody server. setUp clears the process-wide SIP singletons and the static meeting
 * session by reflection and assignment, starts a fresh ChatWorld, logs in and drains the screens
 * the log-in opened. Each test walks a chain of screens: next waits for a screen's started intent,
 * checks its class, and the test builds the following screen from it. The far party is played by
 * world.friendSends for XMPP replies and by remoteAnswered on the meeting session. Calls are
 * checked through NgnAVSession states and remote URIs built by sipUri from the API server's host.
 */
package com.britevio.eccalc.ichat.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.MessageWithIndex;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.bean.message.MucRoomMember;
import com.britevio.eccalc.ichat.chat.ChatWorld;
import com.britevio.eccalc.ichat.config.IntentKeys;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.ui.message.ChatActivity;
import com.britevio.eccalc.ichat.xmpp.XmppServer;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession.InviteState;
import org.doubango.ngn.sip.NgnSipStack;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.greenrobot.eventbus.EventBus;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.concurrent.TimeUnit;

/**
 * SIP side: calls and meetings through the SIP engine (a stand-in with no network: a call it makes
 * stays "in progress" until hung up; the test plays the far party when one answers). "Me" logs in through
 * the app; the friend's phone is a plain XMPP client on prosody.
 */
@RunWith(RobolectricTestRunner.class)
public class SipCallTest {

    /**
     * One server for all tests in the class, started before the first and stopped after the last.
     */
    private static XmppServer xmpp;
    /**
     * Rebuilt in every setUp and stopped in every tearDown.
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
        // The SIP engine and registrar are process-wide, as on a phone after a fresh start.
        for (Field f : new Field[]{SipRegistrar.class.getDeclaredField("instance"), NgnEngine.class.getDeclaredField("sInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        // Cleared so the awaits on a non-null meeting session only see a session this test
        // created.
        MeetingCallState.CallSessionHolder.audioSession = null;
        world = ChatWorld.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        // The phone plays its dial tone (assets/dial.mp3).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        world.logInAndConnect();
        world.friendOnline();
        // Drains the screens the log-in started, so next sees only what each test triggers.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens the log-in opened
        }
    }

    @After
    public void tearDown() {
        world.stop();
    }

    private ChatActivity openChat() {
        Intent open = new Intent(MyApplication.getAppContext(), ChatActivity.class);
        // The chat is opened by the friend's user id, as the friend list would open it.
        open.putExtra("friend_user_id", world.friendId);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ChatWorld.await("the chat's core service", () -> true);
        return chat;
    }

    private static Intent next(android.app.Activity from, Class<?> screen) {
        // Peeks first so the wait does not consume the intent, then takes it and fails if its
        // class is not the expected screen.
        ChatWorld.await(screen.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    /** The SIP address a number is called at: the host of the server setting, no fixed address. */
    private String sipUri(String number) {
        // Only the host of the API base URL is kept: a base URL with host h and any port or path
        // gives "sip:8001@h" for number 8001.
        return "sip:" + number + "@" + URI.create(world.api.baseUrl()).getHost();
    }

    /** The waiting screen as a business card's call button opens it. */
    private Main_preview waitForFriend() {
        Intent intent = new Intent(MyApplication.getAppContext(), Main_preview.class);
        // Extras as a business card's call button sets them: the callee's id, a voice call, and
        // the name shown while waiting.
        intent.putExtra("touserid", world.friendId);
        intent.putExtra("isvoice", true);
        intent.putExtra("username", "Bob");
        return Robolectric.buildActivity(Main_preview.class, intent).setup().get();
    }

    @Test
    public void aCallTheFriendAcceptsGoesOutThroughTheEngineAndIsHungUp() throws Exception {
        openChat();
        Main_preview waiting = waitForFriend();

        // The friend's phone answers with a message numbered 101 and text "accepted", which must
        // move the waiting screen on to placing the call.
        world.friendSends(world.body(101, "accepted", "p-accept"));

        // Placing the call passes the friend's id as the number to dial.
        Intent placing = next(waiting, Main.class);
        assertEquals(world.friendId, placing.getStringExtra(IntentKeys.audioPhoneNumberKey));
        Main main = Robolectric.buildActivity(Main.class, placing).setup().get();
        Intent callScreen = next(main, AVActivityForPersonal.class);
        // The call screen carries the session id as a string; it is parsed to a long to look up
        // the live session.
        NgnAVSession session = NgnAVSession.getSession(Long.parseLong(callScreen.getStringExtra("id")));
        // INPROGRESS is as far as an outgoing call gets here, since no far end answers it.
        ChatWorld.await("the call going out", () -> session.getState() == InviteState.INPROGRESS);
        assertEquals(sipUri(world.friendId), session.getRemotePartyUri());

        AVActivityForPersonal screen = Robolectric.buildActivity(AVActivityForPersonal.class, callScreen).setup().get();
        // Hanging up must end the session, close the screen and send the friend a cancelled-call
        // record numbered 103.
        screen.findViewById(R.id.view_call_trying_imageButton_hang).performClick();

        assertEquals(InviteState.TERMINATED, session.getState());
        assertTrue(screen.isFinishing());
        assertNotNull("the friend's phone got no cancelled-call record", world.friendReceives(103));
    }

    @Test
    public void hangingUpBeforeTheFriendAcceptsCancelsWithoutACall() throws Exception {
        openChat();
        Main_preview waiting = waitForFriend();

        // Hangs up on the waiting screen before any "accepted" reply has come.
        waiting.findViewById(R.id.view_call_incall_audio_imageButton_hang).performClick();

        assertTrue(waiting.isFinishing());
        assertNotNull("the friend's phone got no cancelled-call record", world.friendReceives(103));
        // Walks every intent the waiting screen started; none may be the call-placing screen.
        for (Intent i; (i = shadowOf(waiting).getNextStartedActivity()) != null; ) {
            assertTrue("a call was placed", !Main.class.getName().equals(i.getComponent().getClassName()));
        }
        // No session may exist at all, so the engine was never asked to call.
        assertTrue(!NgnAVSession.hasActiveSession());
    }

    /** A group with the friend and Cat, on the server and in this phone's contacts. */
    private void meetingRoom(String roomJid) throws Exception {
        String token = LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey);
        // Creates the room on the server, then sets its members by sending their ids as a JSON
        // array in the text field.
        JSONObject room = world.post("/room/add", "access_token=" + token + "&jid=" + roomJid + "&name=Team");
        String roomId = room.getJSONObject("data").getString("id");
        world.post("/room/member/update", "access_token=" + token + "&roomId=" + roomId
                + "&text=[\"" + world.friendId + "\",\"" + world.thirdId + "\"]");
        // The same room stored locally as a contact: its user id is the room jid, room flag 1 and
        // the server's room id, so the app treats it as a group.
        Friend group = new Friend();
        group.setOwnerId(world.myId);
        group.setUserId(roomJid);
        group.setNickName("Team");
        group.setRoomFlag(1);
        group.setRoomId(roomId);
        group.setStatus(2);
        FriendDao.getInstance().createOrUpdateFriend(group);
    }

    /** The meeting bridge picks up; the invite button then lists the room's members (the friend and Cat). */
    private ListView membersOffered(VoicemeetingActivity screen) {
        // Simulates the meeting bridge picking up; the invite button only becomes visible after
        // that.
        MeetingCallState.CallSessionHolder.audioSession.remoteAnswered();
        ChatWorld.await("the meeting's in-call controls",
                () -> screen.findViewById(R.id.invitefriends).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.invitefriends).performClick();
        ChatWorld.await("the member list", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        // The member picker is the most recent popup window the application shows.
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = picker.getContentView().findViewById(R.id.list_view);
        // Collects the offered member ids so the assertion message lists them if either the friend
        // or Cat is missing.
        java.util.List<String> offered = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            offered.add(((MucRoomMember) list.getAdapter().getItem(i)).getUserId());
        }
        assertTrue(offered.toString(), offered.contains(world.friendId) && offered.contains(world.thirdId));
        return list;
    }

    /** The group's meeting (number 8001), from its meeting message's voice button in a chat. */
    private VoicemeetingActivity openMeeting(String roomJid) throws Exception {
        return meeting(roomJid).get();
    }

    private org.robolectric.android.controller.ActivityController<VoicemeetingActivity> meeting(String roomJid)
            throws Exception {
        // The main screen is built first and its started screens are drained after the chat opens,
        // so next(chat, ...) only sees the meeting screen.
        com.britevio.eccalc.ichat.ui.MainActivity main =
                Robolectric.buildActivity(com.britevio.eccalc.ichat.ui.MainActivity.class).setup().get();
        meetingRoom(roomJid);
        ChatActivity chat = openChat();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the main screen opened for itself
        }
        // The meeting message's voice button (its number and its group).
        ChatMessage meeting = new ChatMessage();
        // Posting a MessageWithIndex on the default EventBus acts as pressing the meeting
        // message's voice button: the file path holds the meeting number, the object id the group.
        meeting.setFilePath("8001");
        meeting.setObjectId(roomJid);
        EventBus.getDefault().post(new MessageWithIndex(meeting, 0));

        // Returns the controller rather than the activity, so a test can drive the screen through
        // pause and resume.
        return Robolectric.buildActivity(VoicemeetingActivity.class, next(chat, VoicemeetingActivity.class)).setup();
    }

    @Test
    public void comingBackToTheMeetingScreenKeepsItsCall() throws Exception {
        org.robolectric.android.controller.ActivityController<VoicemeetingActivity> screen = meeting("meeting-room");
        ChatWorld.await("the meeting call", () -> MeetingCallState.CallSessionHolder.audioSession != null);
        NgnAVSession session = MeetingCallState.CallSessionHolder.audioSession;

        // Pauses and resumes the screen, then waits 500 ms, past the call thread's 100 ms delay,
        // so a second call would already have replaced the session.
        screen.pause().resume();
        Thread.sleep(500); // a call thread waits 100 ms before it calls
        ShadowLooper.idleMainLooper();

        // Same session object means resuming did not dial the meeting again.
        assertSame("the meeting was called again", session, MeetingCallState.CallSessionHolder.audioSession);
        screen.get().findViewById(R.id.view_call_incall_audio_imageButton_hang).performClick();
        assertTrue("a call is left open", !NgnAVSession.hasActiveSession());
    }

    @Test
    public void aMeetingCallsItsNumberAndOffersTheRoomsOtherMembers() throws Exception {
        String roomJid = "meeting-room";
        VoicemeetingActivity screen = openMeeting(roomJid);
        ChatWorld.await("the meeting call", () -> MeetingCallState.CallSessionHolder.audioSession != null);
        NgnAVSession session = MeetingCallState.CallSessionHolder.audioSession;
        assertEquals(sipUri("8001"), session.getRemotePartyUri());
        // The invite button stays hidden until the bridge has answered.
        assertEquals(View.GONE, screen.findViewById(R.id.invitefriends).getVisibility());

        ListView list = membersOffered(screen);
        // The friend is invited and gets the meeting's number and room.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (world.friendId.equals(((MucRoomMember) list.getAdapter().getItem(i)).getUserId())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Confirms the picker with its sure button, which sends the invitations.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sure_btn).performClick();
        // Waits for a message numbered 120, the meeting invitation, which carries the meeting
        // number as roomName and the group jid as objectId.
        JSONObject invitation = world.friendReceives(120);
        assertNotNull("the friend's phone got no meeting invitation", invitation);
        assertEquals("8001", invitation.getString("roomName"));
        assertEquals(roomJid, invitation.getString("objectId"));

        screen.findViewById(R.id.view_call_incall_audio_imageButton_hang).performClick();
        // Hanging up must end the session and close the screen.
        assertEquals(InviteState.TERMINATED, session.getState());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aMemberListThatCannotBeFetchedClosesTheInviteButtonsLoadingDialog() throws Exception {
        VoicemeetingActivity screen = openMeeting("meeting-room");
        ChatWorld.await("the meeting call", () -> MeetingCallState.CallSessionHolder.audioSession != null);
        MeetingCallState.CallSessionHolder.audioSession.remoteAnswered();
        ChatWorld.await("the meeting's in-call controls",
                () -> screen.findViewById(R.id.invitefriends).getVisibility() == View.VISIBLE);
        // Stopping the API server makes the member fetch started by the next click fail.
        world.api.stop();
        screen.findViewById(R.id.invitefriends).performClick();
        // The latest dialog right after the click is the loading dialog the invite button opened.
        android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ChatWorld.await("the loading dialog closed", () -> !loading.isShowing());
        screen.findViewById(R.id.view_call_incall_audio_imageButton_hang).performClick();
    }

    @Test
    public void aMeetingOpenedWithTheSpeakerOnKeepsTheCallAudible() throws Exception {
        android.media.AudioManager audio = (android.media.AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.AUDIO_SERVICE);
        // Speaker on and call volume 4 beforehand; opening the meeting must turn the speaker off
        // and leave the volume at 4.
        audio.setSpeakerphoneOn(true);
        audio.setStreamVolume(android.media.AudioManager.STREAM_VOICE_CALL, 4, 0);
        VoicemeetingActivity screen = openMeeting("meeting-room");
        assertTrue(!audio.isSpeakerphoneOn());
        assertEquals(4, audio.getStreamVolume(android.media.AudioManager.STREAM_VOICE_CALL));
        ChatWorld.await("the meeting call", () -> MeetingCallState.CallSessionHolder.audioSession != null);
        screen.findViewById(R.id.view_call_incall_audio_imageButton_hang).performClick();
    }

    @Test
    public void theMemberPickerListsEachMemberInATappableRowUnderAReadableBar() throws Exception {
        VoicemeetingActivity screen = openMeeting("meeting-room");
        ChatWorld.await("the meeting call", () -> MeetingCallState.CallSessionHolder.audioSession != null);
        ListView list = membersOffered(screen);
        // A row: avatar, name and a box of no text of its own, side by side.
        View row = list.getChildAt(0);
        View avatar = row.findViewById(R.id.avatar_img);
        View name = row.findViewById(R.id.user_name_tv);
        CheckBox box = row.findViewById(R.id.check_box);
        assertTrue(avatar.getRight() <= name.getLeft() && name.getRight() <= box.getLeft());
        assertTrue(box.getTop() < name.getBottom() && name.getTop() < box.getBottom());
        // The check box carries no label of its own.
        assertEquals("", box.getText().toString());
        // A tap on the row picks its member.
        long now = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A freshly bound view for row 0 reflects the adapter's state, so it shows whether the
        // member was picked.
        assertTrue(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.check_box)).isChecked());
        // The "Select" bar's text reads on the bar's colour (a contrast of 4.5:1 at least).
        ViewGroup bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.select_rl);
        // Contrast ratio from the relative luminances, lighter over darker, each plus 0.05: e.g.
        // white text (1.0) on black (0.0) gives 1.05 / 0.05 = 21.
        float text = Color.luminance(((TextView) bar.getChildAt(0)).getCurrentTextColor());
        float back = Color.luminance(((ColorDrawable) bar.getBackground()).getColor());
        assertTrue((Math.max(text, back) + 0.05f) / (Math.min(text, back) + 0.05f) >= 4.5f);
    }

    @Test
    public void aNewVideoSizeRegistersAgainWithTheServersHost() throws Exception {
        ScreenSettings settings = Robolectric.buildActivity(ScreenSettings.class).setup().get();
        ListView rows = settings.findViewById(R.id.screen_settings_listview);
        // Counting from the end, so the check does not depend on how many rows come before the
        // video size.
        int sizeRow = rows.getAdapter().getCount() - 1; // the video size is the settings' last row
        rows.performItemClick(rows.getAdapter().getView(sizeRow, null, rows), sizeRow, sizeRow);
        SipVideoSizeSettingActivity sizes = Robolectric.buildActivity(SipVideoSizeSettingActivity.class,
                next(settings, SipVideoSizeSettingActivity.class)).setup().get();

        ((android.widget.CompoundButton) sizes.findViewById(R.id.size1280)).setChecked(true);

        NgnSipStack stack = NgnEngine.getInstance().getSipService().getSipStack();
        // Waits until the new registration has set a proxy host on the SIP stack.
        ChatWorld.await("the registration", () -> stack.getProxyHost() != null);
        String host = URI.create(world.api.baseUrl()).getHost();
        assertEquals(host, stack.getProxyHost());
        // The proxy is the API server's host on port 5060, and the identity is my own id at that
        // host.
        assertEquals(5060, stack.getProxyPort());
        assertEquals(sipUri(world.myId), stack.getIdentity());
        assertEquals("tmedia_pref_video_size_720p", NgnEngine.getInstance().getConfigurationService()
                .getString(NgnConfigurationEntry.QOS_PREF_VIDEO_SIZE, null));
        // No SIP server answers: the settings screen says so and offers to connect again.
        TextView state = settings.findViewById(R.id.connect_state_tv);
        // No SIP server listens, so the registration fails and the settings screen must show the
        // failed state and a reconnect button.
        ChatWorld.await("the failed registration", () -> InternationalizationHelper.getString("JX_ConnectFailed")
                .contentEquals(state.getText()));
        assertEquals(InternationalizationHelper.getString("RECONNECT"),
                ((Button) settings.findViewById(R.id.reregister_btn)).getText().toString());
    }
    @Test
    public void aMeetingInvitationTheUserConfirmsCallsTheMeetingsNumber() throws Exception {
        meetingRoom("meeting-room");
        com.britevio.eccalc.ichat.ui.MainActivity main =
                Robolectric.buildActivity(com.britevio.eccalc.ichat.ui.MainActivity.class).setup().get();
        ChatWorld.await("the main screen", () -> true);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the main screen opened for itself
        }

        // The friend's meeting in the group invites me.
        JSONObject invitation = world.body(120, "", "p-meeting");
        invitation.put("roomName", "8002");
        invitation.put("objectId", "meeting-room");
        world.friendSends(invitation);
        // The invitation must open the voice notice screen from the main screen.
        Intent notice = next(main, com.britevio.eccalc.ichat.ui.SipcheckeddActivity.class);
        com.britevio.eccalc.ichat.ui.SipcheckeddActivity voice = Robolectric.buildActivity(
                com.britevio.eccalc.ichat.ui.SipcheckeddActivity.class, notice).setup().get();
        // The right button confirms; the notice closes and the main screen opens the meeting.
        voice.findViewById(R.id.right_btn).performClick();

        assertTrue(voice.isFinishing());
        VoicemeetingActivity meeting = Robolectric.buildActivity(VoicemeetingActivity.class,
                next(main, VoicemeetingActivity.class)).setup().get();
        ChatWorld.await("the voice meeting call", () -> MeetingCallState.CallSessionHolder.audioSession != null);
        assertEquals(sipUri("8002"), MeetingCallState.CallSessionHolder.audioSession.getRemotePartyUri());
        membersOffered(meeting);

        // The same notice is reused for the video notice screen with callnumber 8003, which must
        // dial that number as an audio-and-video call.
        notice.setClass(MyApplication.getAppContext(), com.britevio.eccalc.ichat.ui.SipcheckeddActivityForvideeo.class);
        notice.putExtra("callnumber", "8003");
        Robolectric.buildActivity(com.britevio.eccalc.ichat.ui.SipcheckeddActivityForvideeo.class, notice).setup().get()
                .findViewById(R.id.right_btn).performClick();

        // Video goes through the call-placing screen and then AVActivity, whose session id is
        // looked up as in the one-to-one call.
        Main placing = Robolectric.buildActivity(Main.class, next(main, Main.class)).setup().get();
        Intent video = next(placing, AVActivity.class);
        NgnAVSession session = NgnAVSession.getSession(Long.parseLong(video.getStringExtra("id")));
        ChatWorld.await("the video meeting call", () -> session.getState() == InviteState.INPROGRESS);
        assertEquals(sipUri("8003"), session.getRemotePartyUri());
        assertEquals(org.doubango.ngn.media.NgnMediaType.AudioVideo, session.getMediaType());
    }

    @Test
    public void aNetworkSettingGoesIntoTheEngine() throws Exception {
        ScreenSettings settings = Robolectric.buildActivity(ScreenSettings.class).setup().get();
        ListView rows = settings.findViewById(R.id.screen_settings_listview);
        // Row 1 of the settings list is the network settings.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1); // the network row
        org.robolectric.android.controller.ActivityController<ScreenNetwork> network = Robolectric.buildActivity(
                ScreenNetwork.class, next(settings, ScreenNetwork.class)).setup();
        android.widget.EditText host = network.get().findViewById(R.id.screen_network_editText_pcscf_host);
        // The P-CSCF host field is filled in with the API server's host.
        assertEquals(URI.create(world.api.baseUrl()).getHost(), host.getText().toString());

        ((android.widget.EditText) network.get().findViewById(R.id.screen_network_editText_pcscf_port)).setText("5080");
        // Pausing the network screen writes the edited port into the engine's configuration.
        network.pause();

        assertEquals(5080, NgnEngine.getInstance().getConfigurationService()
                .getInt(NgnConfigurationEntry.NETWORK_PCSCF_PORT, 0));
    }
}
