/*
 * Robolectric tests that forward a chat message, or share text and files from another app, into a
 * chosen one-to-one or group chat. Each test builds a fresh ChatWorld and logs "me" in through the
 * app first. It then puts Bob and Cat online as plain Smack clients, walks the pick-a-chat screen
 * (InstantMessageActivity) and the screens it opens, and reads what reaches the other clients'
 * inboxes. The XMPP server is shared by the whole class, while the world, and Cat's connection in
 * the `cat` field, live for one test each. chooseCat only finds Cat after catOnlineAndRecent has
 * put Cat among the recent chats.
 */
package com.britevio.eccalc.ichat.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.ui.message.ChatActivity;
import com.britevio.eccalc.ichat.ui.message.InstantMessageActivity;
import com.britevio.eccalc.ichat.ui.message.SelectNewContactsActivity;
import com.britevio.eccalc.ichat.ui.message.SelectNewGroupInstantActivity;
import com.britevio.eccalc.ichat.ui.message.MucChatActivity;
import com.britevio.eccalc.ichat.ui.blacklist.SelectContactsActivity;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.bean.Friend;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.britevio.eccalc.ichat.view.ChatContentView;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A message of one chat forwarded into another chat, through the pick-a-chat screen. */
@RunWith(RobolectricTestRunner.class)
public class ForwardTest {

    /**
     * Started once before the first test and stopped after the last, so every test's world and
     * phones talk to the same server.
     */
    private static XmppServer xmpp;
    private ChatWorld world;
    /**
     * Cat's client, set only by tests that put Cat online; JUnit makes a new instance per test, so
     * it starts null in each one and tearDown disconnects it only when it was set.
     */
    private XMPPTCPConnection cat;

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
        // A new world per test: it resets the app's singletons, starts the API replacement and
        // registers the three users.
        world = ChatWorld.start();
    }

    @After
    public void tearDown() {
        // The app's background work of this test ends before the world goes (else it can leave
        // the next test's database helper on this test's closed database).
        ChatWorld.awaitBackgroundWork();
        // Cat's connection is closed before the world stops.
        if (cat != null) {
            cat.disconnect();
        }
        world.stop();
    }

    /** Bob's text arrives, and the chat with Bob is open and shows it. */
    private ChatActivity bobsChatShowing(String text) throws Exception {
        // A type 1 (text) body from Bob to me, carrying the packet id "p-fwd".
        world.friendSends(world.body(1, text, "p-fwd"));
        Intent open = new Intent(MyApplication.getAppContext(), ChatActivity.class);
        open.putExtra("friend_user_id", world.friendId);
        // The "friend_user_id" extra picks whose chat the screen shows, here Bob's.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        // The chat is read a while before anything is chosen (its start-up work is done).
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ChatContentView content = chat.findViewById(R.id.chat_content_view);
        // The text arrives on the XMPP thread, so await keeps running the main looper until the
        // adapter has a row.
        ChatWorld.await("Bob's text on screen", () -> content.getChatContentAdapter().getCount() > 0);
        // Cat's text stays in her own chat.
        for (int i = 0; i < content.getChatContentAdapter().getCount(); i++) {
            // Cat's "meow", sent in catOnlineAndRecent, must not show up in Bob's chat.
            assertNotEquals("meow", ((ChatMessage) content.getChatContentAdapter().getItem(i)).getContent());
        }
        return chat;
    }

    @Test
    public void aReceivedTextIsForwardedToAnotherFriend() throws Exception {
        world.logInAndConnect();
        world.friendOnline();
        BlockingQueue<Message> catInbox = catOnlineAndRecent();
        ChatActivity chat = bobsChatShowing("see you at 8");
        ChatContentView content = chat.findViewById(R.id.chat_content_view);

        // Select Bob's text and send it to a friend.
        content.setMultiSelectMode(true);
        // Bob's text is the newest row, so it is the last one: with 3 rows it is at index 2.
        int last = content.getChatContentAdapter().getCount() - 1;
        // getView builds a new row view each time; the throwaway ListView only serves as the
        // parent for inflating it.
        content.getChatContentAdapter().getView(last, null, new ListView(chat)).performClick();
        chat.onSendToFriend();
        // getNextStartedActivity removes the intent it returns, so the next call sees the activity
        // started after this one.
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(InstantMessageActivity.class.getName(), pick.getComponent().getClassName());

        chooseCat(pick);

        // receives returns null after 15 s without a type 1 body, which the assertion below turns
        // into a readable failure.
        JSONObject got = ChatWorld.receives(catInbox, 1);
        assertNotNull("Cat's phone got nothing", got);
        assertEquals("see you at 8", got.getString("content"));
        // The forwarded copy is sent as from me, not from Bob, who wrote it.
        assertEquals(world.myId, got.getString("fromUserId"));
    }

    @Test
    public void aReceivedTextIsForwardedFromItsMenu() throws Exception {
        world.logInAndConnect();
        world.friendOnline();
        BlockingQueue<Message> catInbox = catOnlineAndRecent();
        ChatActivity chat = bobsChatShowing("see you at 9");

        // Long-press Bob's text, then "Forward".
        chooseFromMenu(chat, "JX_Relay");
        chooseCat(shadowOf(chat).getNextStartedActivity());

        JSONObject got = ChatWorld.receives(catInbox, 1);
        assertNotNull("Cat's phone got nothing", got);
        assertEquals("see you at 9", got.getString("content"));
    }

    /** Long-presses the chat's last message and chooses the item of its menu with this text key. */
    static void chooseFromMenu(ChatActivity chat, String key) {
        ChatContentView content = chat.findViewById(R.id.chat_content_view);
        // The menu hangs on the first long-clickable view inside the row; if the row has none,
        // longClickable returns null and this line throws.
        longClickable(content.getChatContentAdapter().getView(content.getChatContentAdapter().getCount() - 1, null, new ListView(chat))).performLongClick();
        // Robolectric keeps the popup menu shown last, which is the one the long-press just
        // opened.
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            // Every item whose title matches the key is clicked, not just the first; contentEquals
            // is used because the title is a CharSequence.
            if (com.britevio.eccalc.ichat.db.InternationalizationHelper.getString(key).contentEquals(menu.getMenu().getItem(i).getTitle())) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            }
        }
    }

    /**
     * Depth-first: the view itself, then its children in order; null when nothing in the tree is
     * long-clickable.
     */
    static android.view.View longClickable(android.view.View view) {
        if (view.isLongClickable()) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View found = longClickable(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** On the pick-a-chat screen, taps Cat among the recent chats and "send"; then Cat's chat opens. */
    private void chooseCat(Intent pick) {
        // The intent is either a forward from a chat or a share from another app; both go through
        // the same screen.
        InstantMessageActivity chooser = Robolectric.buildActivity(InstantMessageActivity.class, pick).setup().get();
        ListView recent = chooser.findViewById(R.id.lv_recently_message);
        int catRow = -1;
        // No break, so with duplicate rows the last match wins; the recent list's items are Friend
        // rows.
        for (int i = 0; i < recent.getAdapter().getCount(); i++) {
            if (world.thirdId.equals(((Friend) recent.getAdapter().getItem(i)).getUserId())) {
                catRow = i;
            }
        }
        // This fails when catOnlineAndRecent has not run, because Cat has no last message yet.
        assertTrue("Cat is not among the recent chats", catRow >= 0);
        recent.getAdapter().getView(catRow, null, recent).performClick();
        // Tapping a row opens a confirm popup; its send button finishes the choice.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn_send).performClick();
        Intent next = shadowOf(chooser).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(world.thirdId, next.getStringExtra("friend_user_id"));

        // Cat's chat is started and the looper run for a second, after which the forwarded message
        // is expected in Cat's inbox.
        Robolectric.buildActivity(ChatActivity.class, next).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Cat, a friend, is online and chatted before, so Cat is among the recent chats. */
    private BlockingQueue<Message> catOnlineAndRecent() throws Exception {
        // A fresh queue per call; Cat's client adds every message it gets to it.
        BlockingQueue<Message> catInbox = new LinkedBlockingQueue<>();
        cat = world.phone(world.thirdId, catInbox);
        // Unlike friendSends, no stanza id is set here.
        Message hello = new Message(world.myId + "@" + XmppServer.DOMAIN, Message.Type.chat);
        JSONObject catBody = world.body(1, "meow", "p-meow");
        // body() fills in Bob as the sender, so the sender is overwritten with Cat.
        catBody.put("fromUserId", world.thirdId);
        hello.setBody(catBody.toJSONString());
        cat.sendStanza(hello);
        // Cat's friend row, made in logInAndConnect, gets content only once her text is stored,
        // which puts her among the recent chats.
        ChatWorld.await("Cat's text", () -> com.britevio.eccalc.ichat.db.dao.FriendDao.getInstance()
                .getFriend(world.myId, world.thirdId).getContent() != null);
        return catInbox;
    }

    @Test
    public void aLinkSharedFromAnotherAppGoesIntoTheChosenChat() throws Exception {
        world.logInAndConnect();
        BlockingQueue<Message> catInbox = catOnlineAndRecent();
        // The share path is taken with storage permission granted, so this test does not stop at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setClass(MyApplication.getAppContext(), InstantMessageActivity.class);
        share.setType("text/plain");
        // The expected title, "Soup recipe " with its trailing space, is the text before the URL.
        share.putExtra(Intent.EXTRA_TEXT, "Soup recipe https://example.org/soup");
        chooseCat(share);

        // A link arrives as type 50, and its content is itself a JSON string holding url and
        // title.
        JSONObject got = ChatWorld.receives(catInbox, 50);
        assertNotNull("Cat's phone got no link", got);
        JSONObject link = com.alibaba.fastjson.JSON.parseObject(got.getString("content"));
        assertEquals("https://example.org/soup", link.getString("url"));
        assertEquals("Soup recipe ", link.getString("title"));
    }

    @Test
    public void aSharedFileThatCannotBeReadIsToldAsFailed() throws Exception {
        world.logInAndConnect();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent share = new Intent(Intent.ACTION_SEND).setClass(MyApplication.getAppContext(), InstantMessageActivity.class);
        share.setType("application/pdf");
        // No provider is registered for this authority, so the file cannot be read and the screen
        // shows the failure toast.
        share.putExtra(Intent.EXTRA_STREAM, android.net.Uri.parse("content://com.example.gone/files/report.pdf"));
        // The screen is only set up; the toast is expected without any choice being made.
        Robolectric.buildActivity(InstantMessageActivity.class, share).setup();
        assertEquals(com.britevio.eccalc.ichat.db.InternationalizationHelper.getString("getting_the_target_file_to_fail"),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTextIsForwardedToAFriendPickedFromAllContacts() throws Exception {
        world.logInAndConnect();
        world.friendOnline();
        BlockingQueue<Message> catInbox = new LinkedBlockingQueue<>();
        cat = world.phone(world.thirdId, catInbox);
        ChatMessage text = new ChatMessage();
        text.setType(1);
        text.setContent("pass it on");
        text.setFromUserId(world.friendId);
        text.setPacketId("p-pass");
        Intent pick = new Intent(MyApplication.getAppContext(), InstantMessageActivity.class);
        // The message goes in as one JSON string in a list under "chatMessageStr", with
        // "reply_chat" as the chat type.
        pick.putStringArrayListExtra("chatMessageStr", new java.util.ArrayList<>(java.util.Collections.singletonList(text.toJsonString(false))));
        pick.putExtra("chat_type", "reply_chat");
        InstantMessageActivity chooser = Robolectric.buildActivity(InstantMessageActivity.class, pick).setup().get();

        // Cat has not chatted yet: "create a new chat" lists all contacts.
        chooser.findViewById(R.id.tv_create_newmessage).performClick();
        Intent next = shadowOf(chooser).getNextStartedActivity();
        assertEquals(SelectNewContactsActivity.class.getName(), next.getComponent().getClassName());
        SelectNewContactsActivity contacts = Robolectric.buildActivity(SelectNewContactsActivity.class, next).setup().get();
        ListView list = (ListView) ((PullToRefreshListView) contacts.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        ChatWorld.await("the contacts", () -> {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            // Each check runs the looper for 300 ms; the list must hold more than its header rows
            // plus one, e.g. 3 rows with 1 header.
            return list.getAdapter().getCount() > list.getHeaderViewsCount() + 1;
        });
        int catRow = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by the text they show, because this list's items are not read as
            // Friend objects here.
            if (shows(list.getAdapter().getView(i, null, list), "Cat")) {
                catRow = i;
            }
        }
        assertTrue("Cat is not among the contacts", catRow >= 0);
        // performItemClick fires the list's item listener with the row's position and id, as a tap
        // would.
        list.performItemClick(list.getAdapter().getView(catRow, null, list), catRow, list.getAdapter().getItemId(catRow));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn_send).performClick();
        Intent chat = shadowOf(contacts).getNextStartedActivity();
        assertEquals(world.thirdId, chat.getStringExtra("friend_user_id"));
        Robolectric.buildActivity(ChatActivity.class, chat).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        JSONObject got = ChatWorld.receives(catInbox, 1);
        assertNotNull("Cat's phone got nothing", got);
        assertEquals("pass it on", got.getString("content"));
    }

    @Test
    public void aTextAndASharedLinkGoIntoAGroupPickedAmongTheGroups() throws Exception {
        world.logInAndConnect();
        BlockingQueue<Message> bobInbox = new LinkedBlockingQueue<>();
        BlockingQueue<Message> catInbox = new LinkedBlockingQueue<>();
        // Bob's connection is local to this test, so it is closed at the end of the test and not
        // by tearDown.
        XMPPTCPConnection bob = world.phone(world.friendId, bobInbox);
        cat = world.phone(world.thirdId, catInbox);
        Friend room = groupWithBobAndCat();
        // Room JIDs are the room's user id at the conference subdomain of the server's domain.
        String roomJid = room.getUserId() + "@conference." + XmppServer.DOMAIN;
        // Bob and Cat must be in the room with a nickname to get what is sent to the group.
        org.jivesoftware.smackx.muc.MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(roomJid).join("Bob_" + world.friendId);
        org.jivesoftware.smackx.muc.MultiUserChatManager.getInstanceFor(cat).getMultiUserChat(roomJid).join("Cat_" + world.thirdId);
        ChatMessage text = new ChatMessage();
        text.setType(1);
        text.setContent("meeting moved to 9");
        text.setFromUserId(world.friendId);
        text.setPacketId("p-moved");
        Intent pick = new Intent(MyApplication.getAppContext(), InstantMessageActivity.class);
        pick.putStringArrayListExtra("chatMessageStr", new java.util.ArrayList<>(java.util.Collections.singletonList(text.toJsonString(false))));
        pick.putExtra("chat_type", "reply_chat");
        chooseTheGroup(pick, room);

        // Each receives call waits up to 15 s, one after the other.
        JSONObject toBob = ChatWorld.receives(bobInbox, 1);
        JSONObject toCat = ChatWorld.receives(catInbox, 1);
        assertNotNull("Bob got nothing in the group", toBob);
        assertNotNull("Cat got nothing in the group", toCat);
        assertEquals("meeting moved to 9", toCat.getString("content"));
        assertEquals(world.myId, toCat.getString("fromUserId"));

        // A link shared from another app goes into the group as well.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent share = new Intent(Intent.ACTION_SEND).setClass(MyApplication.getAppContext(), InstantMessageActivity.class);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "Soup recipe https://example.org/soup");
        chooseTheGroup(share, room);
        JSONObject link = ChatWorld.receives(catInbox, 50);
        assertNotNull("Cat got no link in the group", link);
        assertEquals("https://example.org/soup", com.alibaba.fastjson.JSON.parseObject(link.getString("content")).getString("url"));
        // Not reached if an assertion above fails.
        bob.disconnect();
    }

    /** On the pick-a-chat screen: "create a new chat", its "group" row, the group; the group's chat opens. */
    private void chooseTheGroup(Intent pick, Friend room) {
        InstantMessageActivity chooser = Robolectric.buildActivity(InstantMessageActivity.class, pick).setup().get();

        // "Create a new chat", then the contacts list's "group" row lists the groups.
        chooser.findViewById(R.id.tv_create_newmessage).performClick();
        SelectNewContactsActivity contacts = Robolectric.buildActivity(SelectNewContactsActivity.class,
                shadowOf(chooser).getNextStartedActivity()).setup().get();
        contacts.findViewById(R.id.rl_headview_instant_group).performClick();
        Intent toGroups = shadowOf(contacts).getNextStartedActivity();
        assertEquals(SelectNewGroupInstantActivity.class.getName(), toGroups.getComponent().getClassName());
        SelectNewGroupInstantActivity groups = Robolectric.buildActivity(SelectNewGroupInstantActivity.class, toGroups).setup().get();
        ListView list = (ListView) ((PullToRefreshListView) groups.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        ChatWorld.await("the groups", () -> {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            // Ready once at least one row follows the headers.
            return list.getAdapter().getCount() > list.getHeaderViewsCount();
        });
        // The first row after the headers is the group, since groupWithBobAndCat waited until
        // exactly one room existed.
        int row = list.getHeaderViewsCount();
        // Same tap as a user's: the item listener gets the row's position, counting the headers.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        // The confirm popup's send button commits the choice and opens the group's chat.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_send).performClick();
        Intent open = shadowOf(groups).getNextStartedActivity();
        assertEquals(MucChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(room.getUserId(), open.getStringExtra("friend_user_id"));
        Robolectric.buildActivity(MucChatActivity.class, open).setup();
        // The group chat runs for 2 s of looper time before the inboxes are read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** A group of me, Bob and Cat, made on the select screen as the chat with Bob makes one. */
    private Friend groupWithBobAndCat() {
        Intent intent = new Intent(MyApplication.getAppContext(), SelectContactsActivity.class);
        // These extras start the select screen in its quick-create mode, as from the chat with
        // Bob, who is the chat partner.
        intent.putExtra("QuicklyCreateGroup", true);
        intent.putExtra("ChatObjectId", world.friendId);
        intent.putExtra("ChatObjectName", "Bob");
        SelectContactsActivity select = Robolectric.buildActivity(SelectContactsActivity.class, intent).setup().get();
        ListView list = select.findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (world.thirdId.equals(((Friend) list.getAdapter().getItem(i)).getUserId())) {
                // Only Cat is tapped: Bob comes in as the chat partner, and the tap passes no view
                // and uses the position as the id.
                list.performItemClick(null, i, i);
            }
        }
        select.findViewById(R.id.ok_btn).performClick();
        // The room is saved on another thread, so await waits until my rooms number exactly one.
        ChatWorld.await("the group", () -> com.britevio.eccalc.ichat.db.dao.FriendDao.getInstance().getAllRooms(world.myId).size() == 1);
        // The group's chat intent is drained here so that later reads of started activities do not
        // pick it up.
        while (shadowOf(select).getNextStartedActivity() != null) {
            // the group's chat screen is not opened here
        }
        return com.britevio.eccalc.ichat.db.dao.FriendDao.getInstance().getAllRooms(world.myId).get(0);
    }

    /**
     * Depth-first search for a TextView whose text equals this one exactly.
     */
    private static boolean shows(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
