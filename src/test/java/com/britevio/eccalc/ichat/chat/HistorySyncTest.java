/*
 * Robolectric tests check that a message the friend sent while the phone was away reaches the
 * phone's database and chat screen later, through the history sync. One XMPP server serves the
 * whole class, and each test gets a fresh ChatWorld. The helper puts the message on the server:
 * the friend comes online, a second connection for my own account receives the message, and that
 * connection then disconnects. Then the phone logs in and opens the chat. A pull gesture makes the
 * screen start ProcessorService, and the test runs that service by hand before it checks the local
 * store and the adapter.
 */
package com.britevio.eccalc.ichat.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.ui.message.ChatActivity;
import com.britevio.eccalc.ichat.util.DesCryptoUtils;
import com.britevio.eccalc.ichat.view.ChatContentView;
import com.britevio.eccalc.ichat.xmpp.ProcessorService;
import com.britevio.eccalc.ichat.xmpp.XmppServer;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The chat history kept on the server (prosody's archive, served by the replacement's chat
 * records) fills a conversation the phone never received: here Bob wrote while Ann's phone was off
 * and her computer was on, so nothing waits for the phone in the offline store.
 */
@RunWith(RobolectricTestRunner.class)
public class HistorySyncTest {

    /**
     * Static, so it is started once before the first test and stopped after the last, and every
     * test in the class shares one server and its archive.
     */
    private static XmppServer xmpp;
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
    }

    @After
    public void tearDown() throws Exception {
        // The sync's requests run on the app's executor: let them end before the world goes.
        ChatWorld.awaitBackgroundWork();
        // Stopping only after the background work ends, so no pending sync request outlives the
        // world it talks to.
        world.stop();
    }

    /** Bob asks to be friends (500) and writes while Ann's phone is off; her computer takes both. */
    private void bobWritesWhileThePhoneIsOff(String text, String packetId) throws Exception {
        // Wraps the text in a type-1 body, so a plain text message takes the same path as a
        // prepared body such as the encrypted one.
        bobWritesWhileThePhoneIsOff(world.body(1, text, packetId));
    }

    private void bobWritesWhileThePhoneIsOff(JSONObject body) throws Exception {
        world.friendOnline();
        // Collects what the second connection for my own account receives.
        BlockingQueue<Message> computerInbox = new LinkedBlockingQueue<>();
        XMPPTCPConnection computer = world.phone(world.myId, computerInbox, "computer");
        // The friend request's packet id is built from the message's, so "p-synced" gives
        // "p-synced-ask", which the first test checks never shows as a chat row.
        world.friendSends(world.body(500, "I am Bob", body.getString("packetId") + "-ask"));
        world.friendSends(body);
        // Fails at once if the second connection saw nothing, since the sync tests would then fail
        // for an unrelated reason.
        assertNotNull("the computer got nothing", ChatWorld.receives(computerInbox, 1));
        // Disconnecting before the phone logs in means the phone is not online while the message
        // is delivered.
        computer.disconnect();
    }

    private ChatActivity openChat() {
        Intent intent = new Intent(MyApplication.getAppContext(), ChatActivity.class);
        intent.putExtra("friend_user_id", world.friendId);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // The condition holds on the first check, so this call only hands control to await once
        // after setup.
        ChatWorld.await("the chat screen", () -> true);
        return chat;
    }

    /** Pulls the conversation up past its end, which asks the history service for more. */
    private static void pullUp(ChatContentView list) {
        // All four events share this down time and are spaced 10 ms apart, as one gesture.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 290, 0));
        // The finger travels from y=300 to y=60, an upward drag of 240 px, far enough to count as
        // a pull past the end.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 60, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 60, 0));
    }

    /** Pulls the conversation down past its top, which loads older messages. */
    private static void pullDown(ChatContentView list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 60, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 70, 0));
        // This is the mirror of pullUp: the finger travels from y=60 to y=300, a downward drag of
        // 240 px.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 300, 0));
    }

    /** Runs the history service the screen started, as the system would. */
    private static void runStartedHistoryService(String action) {
        Intent started;
        // Skips started services whose action differs, such as ones the screen started for other
        // reasons; the null check inside the loop makes a missing service fail the test instead of
        // looping.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("the history service was not started", started);
        } while (!action.equals(started.getAction()));
        assertEquals(ProcessorService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the test builds this one with the recorded
        // intent and calls onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(ProcessorService.class, started).create().startCommand(0, 1);
    }

    /** Whether the conversation shows the message of this packet id (the archive outlives a test). */
    private static boolean shows(ChatContentView content, String packetId) {
        // Matches by packet id rather than by position or count, because the shared server's
        // archive keeps messages from earlier tests.
        for (int i = 0; i < content.getChatContentAdapter().getCount(); i++) {
            if (packetId.equals(((ChatMessage) content.getChatContentAdapter().getItem(i)).getPacketId())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aMessageSentWhileThePhoneWasOffComesWithTheHistorySync() throws Exception {
        bobWritesWhileThePhoneIsOff("notes from the call", "p-synced");
        world.logInAndConnect();
        ChatActivity chat = openChat();
        ChatContentView content = chat.findViewById(R.id.chat_content_view);
        // Proves the phone did not get the message before the sync, so anything found later came
        // through the history service.
        assertNull("the phone got it without the sync",
                ChatMessageDao.getInstance().findMsgById(world.myId, world.friendId, "p-synced"));

        pullUp(content);
        // An upward pull starts the service with the SINGLE_CHAT_FILTER action.
        runStartedHistoryService("SINGLE_CHAT_FILTER");

        ChatWorld.await("the synced message on screen", () -> shows(content, "p-synced"));
        ChatMessage kept = ChatMessageDao.getInstance().findMsgById(world.myId, world.friendId, "p-synced");
        assertNotNull(kept);
        assertEquals("notes from the call", kept.getContent());
        assertEquals(world.friendId, kept.getFromUserId());
        assertEquals(false, kept.isMySend());
        // The archive also holds the friend request, which the sync must not turn into a chat row.
        assertFalse("the friend request is shown as a chat message", shows(content, "p-synced-ask"));
    }

    @Test
    public void anEncryptedMessageSentWhileThePhoneWasOffComesReadableWithTheHistorySync() throws Exception {
        // Bob's app has encryption on: it sends the text encrypted with the chat's message key.
        String sealed = DesCryptoUtils.encryptDes("the code is 4711", DesCryptoUtils.MESSAGE_KEY);
        // The body carries the ciphertext, and isEncrypt=1 marks it, so the synced copy has to be
        // decrypted before it is stored.
        JSONObject secret = world.body(1, sealed, "p-secret");
        secret.put("isEncrypt", 1);
        bobWritesWhileThePhoneIsOff(secret);
        world.logInAndConnect();
        ChatContentView content = openChat().findViewById(R.id.chat_content_view);

        pullUp(content);
        runStartedHistoryService("SINGLE_CHAT_FILTER");

        ChatWorld.await("the synced message on screen", () -> shows(content, "p-secret"));
        // The stored content equals the plain text, so decryption happened during the sync.
        assertEquals("the code is 4711",
                ChatMessageDao.getInstance().findMsgById(world.myId, world.friendId, "p-secret").getContent());
    }

    @Test
    public void aMessageIDeletedDoesNotComeBackWithTheSync() throws Exception {
        world.logInAndConnect();
        world.friendOnline();
        ChatActivity chat = openChat();
        ChatContentView content = chat.findViewById(R.id.chat_content_view);
        world.friendSends(world.body(1, "forget this", "p-del"));
        ChatWorld.await("Bob's text on screen", () -> shows(content, "p-del"));

        // Select it and delete it: the phone tells the server through the history service.
        content.setMultiSelectMode(true);
        // Multi-select mode is on, so clicking the view built for position 0 selects that row for
        // onDelete.
        content.getChatContentAdapter().getView(0, null, new android.widget.ListView(chat)).performClick();
        chat.onDelete();
        // The delete is sent to the server through a service started with the SINGLE_CHAT_DELETE
        // action.
        runStartedHistoryService("SINGLE_CHAT_DELETE");
        String token = com.britevio.eccalc.ichat.auth.LoginPrefs.getInstance(chat).getAccessToken(MyApplication.getApp().cacheKey);
        // Polls the server's records until the record whose body contains "p-del" has deleted ==
        // 1; returning false when it is absent keeps await trying, and checked exceptions are
        // rethrown as AssertionError because the lambda cannot throw them.
        ChatWorld.await("the deletion on the server", () -> {
            try {
                com.alibaba.fastjson.JSONArray records = world.post("/chat/single/records", "access_token=" + token
                        + "&receiver=" + world.friendId).getJSONArray("data");
                for (int i = 0; i < records.size(); i++) {
                    if (records.getJSONObject(i).getString("body").contains("p-del")) {
                        return records.getJSONObject(i).getIntValue("deleted") == 1;
                    }
                }
                return false;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // A one-element array, so the anonymous listener can set the flag.
        boolean[] synced = new boolean[1];
        pullUp(content);
        // Set after the pull but before the service runs, so the listener sees this sync; it
        // forwards each result to the screen and marks the sync done on loaded messages or on a
        // hint, so the wait ends on success or on error.
        ProcessorService.setListener(new ProcessorService.MessageListener() {
            @Override
            public void onMessagesLoaded(boolean allCached, java.util.List<ChatMessage> messages) {
                chat.onMessagesLoaded(allCached, messages);
                synced[0] = true;
            }

            @Override
            public void onHint(String error) {
                chat.onHint(error);
                synced[0] = true;
            }
        });
        runStartedHistoryService("SINGLE_CHAT_FILTER");
        ChatWorld.await("the sync", () -> synced[0]);

        // The deleted message must be absent from both the local store and the screen after a full
        // sync.
        assertNull("the deleted message came back", ChatMessageDao.getInstance().findMsgById(world.myId, world.friendId, "p-del"));
        assertFalse("the deleted message is shown again", shows(content, "p-del"));
    }

    @Test
    public void pullingDownAnEmptyChatFetchesTheServersRecords() throws Exception {
        bobWritesWhileThePhoneIsOff("the minutes are attached", "p-older");
        world.logInAndConnect();
        ChatActivity chat = openChat();
        ChatContentView content = chat.findViewById(R.id.chat_content_view);

        // No service is run here: pulling down an empty chat fetches the server's records without
        // it.
        pullDown(content);

        ChatWorld.await("the older message on screen", () -> shows(content, "p-older"));
        ChatMessage kept = ChatMessageDao.getInstance().findMsgById(world.myId, world.friendId, "p-older");
        assertNotNull(kept);
        assertEquals("the minutes are attached", kept.getContent());
        assertEquals(false, kept.isMySend());
    }
}
