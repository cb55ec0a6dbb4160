/*
 * Drives the app's one-to-one chat screen under Robolectric, against an XMPP server started once
 * for the class and a fresh ChatWorld for each test that supplies the users, the friend's phone
 * connection and the HTTP API. Each test logs in, brings the friend online and opens ChatActivity
 * with the friend's id as an intent extra. It then acts through the screen's own views, or sends
 * from the friend's phone with world.friendSends. It checks the outcome in what the friend's phone
 * receives, in the rows ChatMessageDao keeps, or in the screen's views and the notification
 * manager. friendReceives takes a type number and returns null when no body of that type arrives.
 * The static helpers chooseLanguage and awaitTranslationShown are also used by ChatMediaTest.
 */
package com.britevio.eccalc.ichat.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.Screens;
import com.britevio.eccalc.ichat.bean.LangBean;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.ui.lang.LangSelectListActivity;
import com.britevio.eccalc.ichat.ui.message.ChatActivity;
import com.britevio.eccalc.ichat.util.SharedPrefsUtils;
import com.britevio.eccalc.ichat.view.ChatBottomView;
import com.britevio.eccalc.ichat.view.ChatContentView;
import com.britevio.eccalc.ichat.view.PullToRefreshSlideListView;
import com.britevio.eccalc.ichat.xmpp.XmppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** One-to-one chat over XMPP, on a real prosody, between the app and a friend's phone. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * One server serves every test of the class: it is started in startXmpp and stopped in
     * stopXmpp, so a test must not stop it itself.
     */
    private static XmppServer xmpp;
    /**
     * Rebuilt by setUp before each test, so one test's users, messages and phone connection do not
     * carry into the next.
     */
    private ChatWorld world;

    @BeforeClass
    public static void startXmpp() throws Exception {
        // Runs before any ChatWorld exists, because each world's login and friend phone connect to
        // this server.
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
    public void tearDown() {
        // The app's background work of this test ends before the world goes (else it can leave
        // the next test's database helper on this test's closed database).
        ChatWorld.awaitBackgroundWork();
        world.stop();
    }

    /**
     * setup() runs the whole activity lifecycle, so the views are laid out when it returns. The
     * 'friend_user_id' extra tells the screen which conversation to show.
     */
    private ChatActivity openChat() {
        Intent intent = new Intent(MyApplication.getAppContext(), ChatActivity.class);
        intent.putExtra("friend_user_id", world.friendId);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ChatWorld.await("the chat screen", () -> true);
        return chat;
    }

    /** Types into the chat's input and taps its send button. */
    private static void typeAndSend(ChatActivity chat, String text) {
        ChatBottomView bottom = chat.findViewById(com.britevio.eccalc.ichat.R.id.chat_bottom_view);
        EditText edit = bottom.getmChatEdit();
        edit.setText(text);
        ViewGroup row = (ViewGroup) edit.getParent();
        Button send = null;
        // Scans only the siblings to the right of the input and keeps the first visible Button, so
        // the voice toggle at index 0 is never taken for send.
        for (int i = row.indexOfChild(edit) + 1; i < row.getChildCount(); i++) {
            View v = row.getChildAt(i);
            if (v instanceof Button && send == null && v.getVisibility() == View.VISIBLE) {
                send = (Button) v;
            }
        }
        if (send == null) {
            // A blank input hides the button; a tap on where it was does the same as on it.
            send = (Button) row.getChildAt(row.getChildCount() - 1);
        }
        // The tests that send read the result through friendReceives or the DAO afterwards, not
        // from this call.
        send.performClick();
    }

    @Test
    public void textTypedInChatReachesTheFriendAndIsKept() throws Exception {
        world.logInAndConnect();
        world.friendOnline();
        ChatActivity chat = openChat();

        typeAndSend(chat, "hello Bob");

        // Waits for a type 1 body on the friend's connection. Its packetId is also the key under
        // which the app keeps its own copy, which findMsgById looks up below.
        JSONObject got = world.friendReceives(1);
        assertNotNull("the friend's phone got no text", got);
        assertEquals("hello Bob", got.getString("content"));
        assertEquals(world.myId, got.getString("fromUserId"));
        ChatMessage kept = ChatMessageDao.getInstance().findMsgById(world.myId, world.friendId, got.getString("packetId"));
        assertNotNull(kept);
        assertTrue(kept.isMySend());
        // The kept row can exist before delivery is confirmed, so its state is polled until it
        // becomes STATE_SUCCESS; checking it at once could see an earlier state.
        ChatWorld.await("the delivery receipt", () -> ChatMessageDao.getInstance()
                .findMsgById(world.myId, world.friendId, got.getString("packetId")).getMessageState() == ChatMessage.STATE_SUCCESS);
    }

    @Test
    public void textTypedBeforeTryingVoiceInputCanBeSentAfterSwitchingBack() throws Exception {
        world.logInAndConnect();
        world.friendOnline();
        ChatActivity chat = openChat();
        ChatBottomView bottom = chat.findViewById(com.britevio.eccalc.ichat.R.id.chat_bottom_view);
        ViewGroup row = (ViewGroup) bottom.getmChatEdit().getParent();
        bottom.getmChatEdit().setText("see you at six");

        row.getChildAt(0).performClick(); // to "hold to talk"
        row.getChildAt(0).performClick(); // back to the keyboard

        // Indexes in the input row as these tests read them: 0 is the voice/keyboard toggle, 3 the
        // more button, 4 the send button. With text still in the input after switching back, send
        // must show and more must be gone.
        assertEquals("the send button is hidden", View.VISIBLE, row.getChildAt(4).getVisibility());
        assertEquals("the more button shows", View.GONE, row.getChildAt(3).getVisibility());
        row.getChildAt(4).performClick();
        assertEquals("see you at six", world.friendReceives(1).getString("content"));
    }

    @Test
    public void friendsTextIsStoredInTheConversation() throws Exception {
        world.logInAndConnect();
        world.friendOnline();
        openChat();

        // world.body(type, content, packetId) builds the JSON the app parses: here type 1, content
        // "hi Ann" and packetId p-hi, which is the key findMsgById uses.
        world.friendSends(world.body(1, "hi Ann", "p-hi"));

        ChatWorld.await("the friend's text", () -> ChatMessageDao.getInstance().findMsgById(world.myId, world.friendId, "p-hi") != null);
        ChatMessage kept = ChatMessageDao.getInstance().findMsgById(world.myId, world.friendId, "p-hi");
        assertEquals("hi Ann", kept.getContent());
        // false marks the row as received from the friend rather than sent by the app user.
        assertEquals(false, kept.isMySend());
    }

    @Test
    public void aTextArrivingAsItsChatOpensIsListedOnce() throws Exception {
        world.logInAndConnect();
        world.friendOnline();
        // A first text reaches the app once it is online (its presence sent from the main thread).
        world.friendSends(world.body(1, "are you there?", "p-first"));
        ChatWorld.await("the first text", () -> ChatMessageDao.getInstance().findMsgById(world.myId, world.friendId, "p-first") != null);
        world.friendSends(world.body(1, "hi Ann", "p-race"));
        // Stored by the XMPP thread, its hand-over waiting for the main thread, where the chat opens now.
        for (int t = 0; t < 250 && ChatMessageDao.getInstance().findMsgById(world.myId, world.friendId, "p-race") == null; t++) {
            Thread.sleep(20);
        }
        ChatActivity chat = openChat();

        ChatContentView content = chat.findViewById(com.britevio.eccalc.ichat.R.id.chat_content_view);
        // Two rows, p-first and p-race, each listed once. A count of 3 would mean p-race was added
        // both from the database and from the hand-over.
        assertEquals(2, content.getChatContentAdapter().getCount());
    }

    @Test
    public void aTextSentWhileOfflineArrivesAtTheNextLogIn() throws Exception {
        world.friendOnline();
        world.friendSends(world.body(1, "while you were away", "p-away"));
        // The app is not logged in yet. The pause gives the server time to hold the text, so it is
        // delivered only when logInAndConnect runs.
        Thread.sleep(500);

        world.logInAndConnect();

        ChatWorld.await("the offline text", () -> ChatMessageDao.getInstance().findMsgById(world.myId, world.friendId, "p-away") != null);
        assertEquals("while you were away", ChatMessageDao.getInstance().findMsgById(world.myId, world.friendId, "p-away").getContent());
    }

    @Test
    public void aRecalledMessageIsReplacedByTheNotice() throws Exception {
        world.logInAndConnect();
        world.friendOnline();
        world.friendSends(world.body(1, "oops", "p-oops"));
        ChatWorld.await("the text", () -> ChatMessageDao.getInstance().findMsgById(world.myId, world.friendId, "p-oops") != null);

        // A type 202 body carries, as its content, the packetId of the message to recall.
        world.friendSends(world.body(202, "p-oops", "p-recall"));

        // The recalled row keeps its packetId, but its type turns to 10 and its content no longer
        // holds the original words. The recall body itself is not kept as a row.
        ChatWorld.await("the recall", () -> ChatMessageDao.getInstance().findMsgById(world.myId, world.friendId, "p-oops").getType() == 10);
        assertTrue(!ChatMessageDao.getInstance().findMsgById(world.myId, world.friendId, "p-oops").getContent().contains("oops"));
        assertNull(ChatMessageDao.getInstance().findMsgById(world.myId, world.friendId, "p-recall"));
    }

    @Test
    public void aBlankTextIsNotSent() throws Exception {
        world.logInAndConnect();
        world.friendOnline();
        ChatActivity chat = openChat();

        // Only spaces, which the app must treat as blank: neither the friend nor the database may
        // see a message.
        typeAndSend(chat, "   ");

        assertNull(world.friendReceives(1));
        assertNull(ChatMessageDao.getInstance().getLastChatMessage(world.myId, world.friendId));
    }

    @Test
    public void showingTheFriendsTextSendsThemAReadReceipt() throws Exception {
        world.logInAndConnect();
        world.friendOnline();
        openChat();

        world.friendSends(world.body(1, "did you read this", "p-read"));

        // Type 26 is the read receipt. Its content is the packetId of the text that was shown, and
        // the stored text is then flagged isSendRead.
        JSONObject receipt = world.friendReceives(26);
        assertNotNull("no read receipt came back", receipt);
        assertEquals("p-read", receipt.getString("content"));
        assertTrue(ChatMessageDao.getInstance().findMsgById(world.myId, world.friendId, "p-read").isSendRead());
    }

    @Test
    public void theFriendsReadReceiptMarksMyMessageRead() throws Exception {
        world.logInAndConnect();
        world.friendOnline();
        ChatActivity chat = openChat();
        typeAndSend(chat, "read me");
        JSONObject sent = world.friendReceives(1);
        String packetId = sent.getString("packetId");

        // The friend answers in the same form the app used in the previous test: type 26 with the
        // app user's packetId as content.
        world.friendSends(world.body(26, packetId, "p-receipt"));

        ChatWorld.await("the read mark", () -> ChatMessageDao.getInstance().findMsgById(world.myId, world.friendId, packetId).isSendRead());
        // The receipt only updates the app user's message; it is never kept as a row of its own.
        assertNull(ChatMessageDao.getInstance().findMsgById(world.myId, world.friendId, "p-receipt"));
    }

    @Test
    public void withdrawingMySentMessageTellsTheFriend() throws Exception {
        world.logInAndConnect();
        world.friendOnline();
        ChatActivity chat = openChat();
        typeAndSend(chat, "wrong chat");
        String packetId = world.friendReceives(1).getString("packetId");
        ChatWorld.await("the delivery", () -> ChatMessageDao.getInstance()
                .findMsgById(world.myId, world.friendId, packetId).getMessageState() == ChatMessage.STATE_SUCCESS);

        // The message's menu item "Withdraw".
        chat.onMenuAction(ChatMessageDao.getInstance().findMsgById(world.myId, world.friendId, packetId), 1);

        // The friend gets a type 202 body naming the withdrawn packetId, and the app user's own
        // row turns to type 10, just as for a recall received from the friend.
        JSONObject recall = world.friendReceives(202);
        assertNotNull("the friend was not told", recall);
        assertEquals(packetId, recall.getString("content"));
        assertEquals(10, ChatMessageDao.getInstance().findMsgById(world.myId, world.friendId, packetId).getType());
    }

    /** On the language screen (what the intent opens), taps the language of this type. */
    static void chooseLanguage(Intent intent, String type) {
        // Built from the intent the chat started, so the language screen gets whatever extras the
        // chat put on it.
        LangSelectListActivity screen = Robolectric.buildActivity(LangSelectListActivity.class, intent).setup().get();
        ListView list = ((PullToRefreshSlideListView) screen.findViewById(com.britevio.eccalc.ichat.R.id.pull_refresh_list)).getRefreshableView();
        for (int i = 0; i < list.getCount(); i++) {
            // Items of other classes are skipped. Every LangBean of the matching type is clicked,
            // so a type listed twice would be clicked twice.
            if (list.getItemAtPosition(i) instanceof LangBean && type.equals(((LangBean) list.getItemAtPosition(i)).getType())) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
            }
        }
    }

    /** Waits until the chat's list shows the text with its translation under it. */
    static void awaitTranslationShown(ChatActivity chat, String text, String translation) {
        ChatContentView content = chat.findViewById(com.britevio.eccalc.ichat.R.id.chat_content_view);
        ChatWorld.await("the translation under the text", () -> {
            // Measuring and laying out at 1080x1920 on each poll makes the list build its rows
            // before Screens.texts reads them. The text and its translation are expected joined by
            // a line holding a dash.
            content.measure(0, 0);
            content.layout(0, 0, 1080, 1920);
            return Screens.texts(chat).contains(text + "\n—\n" + translation);
        });
    }

    @Test
    public void aFriendsTextIsTranslatedFromItsMenu() throws Exception {
        world.logInAndConnect();
        world.friendOnline();
        ChatActivity chat = openChat();
        world.friendSends(world.body(1, "good morning", "p-gm"));
        ChatContentView content = chat.findViewById(com.britevio.eccalc.ichat.R.id.chat_content_view);
        ChatWorld.await("the friend's text on screen", () -> content.getChatContentAdapter().getCount() > 0);

        // Picks the LANG_TRANSLATE entry from the message's menu through ForwardTest's helper. The
        // chat then starts the language screen, and getNextStartedActivity hands over that intent.
        ForwardTest.chooseFromMenu(chat, "LANG_TRANSLATE");
        chooseLanguage(shadowOf(chat).getNextStartedActivity(), "fra");

        awaitTranslationShown(chat, "good morning", "bonjour");
    }

    @Test
    public void theTranslateAllToggleTranslatesANewIncomingText() throws Exception {
        world.logInAndConnect();
        world.friendOnline();
        ChatActivity chat = openChat();
        world.friendSends(world.body(1, "hi Ann", "p-hi"));
        ChatContentView content = chat.findViewById(com.britevio.eccalc.ichat.R.id.chat_content_view);
        ChatWorld.await("the friend's first text on screen", () -> content.getChatContentAdapter().getCount() > 0);

        // The title bar's translate button (after the video and voice call buttons), then German.
        ((ViewGroup) chat.findViewById(com.britevio.eccalc.ichat.R.id.layout_title_right)).getChildAt(2).performClick();
        // The toggle is expected to act on texts that arrive after the language is chosen, which
        // is why "good morning" is sent only now.
        chooseLanguage(shadowOf(chat).getNextStartedActivity(), "de");
        world.friendSends(world.body(1, "good morning", "p-gm"));

        awaitTranslationShown(chat, "good morning", "guten Morgen");
    }

    @Test
    public void aPickedPictureIsUploadedAndTheFriendGetsItsAddress() throws Exception {
        world.logInAndConnect();
        world.friendOnline();
        ChatActivity chat = openChat();
        File picture = new File(chat.getCacheDir(), "sunset.png");
        // A real 64x48 PNG, so the upload and the later decode work on a valid picture; the width
        // of 64 is checked after the round trip.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The picture picker hands back the chosen paths.
        Intent picked = new Intent();
        picked.putStringArrayListExtra("select_result", new ArrayList<>(Collections.singletonList(picture.getAbsolutePath())));
        // Delivered straight to the chat as request code 2 with RESULT_OK. The chat reads the
        // chosen paths from the select_result list.
        chat.onActivityResult(2, Activity.RESULT_OK, picked);

        JSONObject got = world.friendReceives(2);
        assertNotNull("the friend's phone got no picture", got);
        String url = got.getString("content");
        // The content is the uploaded file's address on the test API server. Fetching it and
        // decoding a picture 64 pixels wide shows that the file itself went up, not just a
        // message.
        assertTrue(url, url.startsWith(world.api.baseUrl()));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        Bitmap fetched = BitmapFactory.decodeStream(c.getInputStream());
        assertEquals(64, fetched.getWidth());
    }

    @Test
    public void typingIsShownToTheFriendOnlyWhenThePrivacySettingAllowsIt() throws Exception {
        world.logInAndConnect();
        world.friendOnline();
        ChatActivity chat = openChat();
        ChatBottomView bottom = chat.findViewById(com.britevio.eccalc.ichat.R.id.chat_bottom_view);

        bottom.getmChatEdit().setText("h");
        // With the privacy setting off, one typed letter must send no type 201 body.
        assertNull("typing went out with the setting off", world.friendReceives(201));

        // The privacy screen's "show that I am typing" switch.
        SharedPrefsUtils.putBoolean(chat, "INPUT_STATE" + world.myId, true);
        // The clock moves six seconds on before the next keystroke; the test relies on this gap
        // for the typing notice to go out once the setting is on.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(6));
        bottom.getmChatEdit().setText("he");
        JSONObject typing = world.friendReceives(201);
        assertNotNull("the friend does not see me typing", typing);
        assertEquals(world.myId, typing.getString("fromUserId"));
    }

    @Test
    public void theFriendTypingIsShownInTheTitleAndNotAsAMessage() throws Exception {
        world.logInAndConnect();
        world.friendOnline();
        ChatActivity chat = openChat();
        android.widget.TextView title = chat.findViewById(com.britevio.eccalc.ichat.R.id.tv_title_center);
        assertEquals("Bob", title.getText().toString());

        // A type 201 body with empty content is the friend's typing notice.
        world.friendSends(world.body(201, "", "p-typing"));

        String typing = com.britevio.eccalc.ichat.db.InternationalizationHelper.getString("JX_Entering");
        // JX_Entering is looked up through the app's string helper, so the check matches whatever
        // language the title uses.
        ChatWorld.await("the typing state", () -> typing.contentEquals(title.getText()));
        com.britevio.eccalc.ichat.view.ChatContentView content = chat.findViewById(com.britevio.eccalc.ichat.R.id.chat_content_view);
        // Zero rows: the notice may change only the title.
        assertEquals("the typing state became a message", 0, content.getChatContentAdapter().getCount());
        // Ten seconds later the title shows the name again.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("Bob", title.getText().toString());
    }

    /** The app's notification of this sender's chat (tagged with the sender's id), or null. */
    private static StatusBarNotification chatNotification(String senderId) {
        // Matches on the tag alone and returns the first match, or null when no active
        // notification carries that sender's id.
        NotificationManager nm = (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if (senderId.equals(n.getTag())) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void inTheBackgroundTheFirstSendersNotificationStillOpensTheFirstSendersChat() throws Exception {
        world.logInAndConnect();
        world.friendOnline();
        // A third user's phone with its own receive queue, so a second sender can message the app.
        XMPPTCPConnection cat = world.phone(world.thirdId, new LinkedBlockingQueue<>());
        MyApplication.inBackground = true; // as when the app's last screen stops
        try {
            world.friendSends(world.body(1, "hi Ann", "p-bob"));
            ChatWorld.await("Bob's notification", () -> chatNotification(world.friendId) != null);
            JSONObject catBody = world.body(1, "meow", "p-meow");
            catBody.put("fromUserId", world.thirdId);
            catBody.put("fromUserName", "Cat");
            // Built by hand because friendSends sends only from the friend's phone. This message
            // goes from the third user's connection to the app user's address on the test domain.
            Message meow = new Message(world.myId + "@" + XmppServer.DOMAIN, Message.Type.chat);
            meow.setStanzaId("p-meow");
            meow.setBody(catBody.toJSONString());
            cat.sendStanza(meow);
            ChatWorld.await("Cat's notification", () -> chatNotification(world.thirdId) != null);

            // After a second sender's notification arrives, the first sender's notification must
            // still open that sender's chat, read here from the friend_user_id extra of its
            // content intent.
            Intent opened = shadowOf(chatNotification(world.friendId).getNotification().contentIntent).getSavedIntent();
            assertEquals(world.friendId, opened.getStringExtra("friend_user_id"));
        } finally {
            MyApplication.inBackground = false;
            cat.disconnect();
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // a phone's screen
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the name measured as drawn
    public void theFriendsNameInTheTitleIsNotCoveredByTheTitleButtons() throws Exception {
        world.logInAndConnect();
        ChatActivity chat = openChat();
        android.widget.TextView title = chat.findViewById(com.britevio.eccalc.ichat.R.id.tv_title_center);
        ViewGroup buttons = chat.findViewById(com.britevio.eccalc.ichat.R.id.layout_title_right);
        int[] at = new int[2];
        title.getLocationInWindow(at);
        // The right edge of the title's text area, its right padding excluded. Every button's left
        // edge must be at or past it.
        int nameRight = at[0] + title.getWidth() - title.getPaddingRight();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            buttons.getChildAt(i).getLocationInWindow(at);
            assertTrue("a title button covers the name", at[0] >= nameRight);
        }
    }
}
