/*
 * Tests group creation and room messaging against a local XMPP server, with each test logging in
 * for itself. createGroup drives SelectContactsActivity by clicking the rows of the picked friends
 * and then the confirm button, and returns the MucChatActivity intent that this starts. The first
 * test opens separate XMPP connections for the friend and the third user, joins them to the room
 * with Smack's MultiUserChat, and checks a text sent each way. The others check the room name and
 * server state, the member picker in a room left with only the user, and that confirming with
 * nobody picked makes no room.
 */
package com.britevio.eccalc.ichat.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.chat.ChatWorld;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.ui.blacklist.SelectContactsActivity;
import com.britevio.eccalc.ichat.ui.message.MucChatActivity;
import com.britevio.eccalc.ichat.ui.groupchat.MyGroupActivity;
import com.britevio.eccalc.ichat.view.ChatBottomView;
import com.britevio.eccalc.ichat.xmpp.XmppServer;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** A group made with two friends on the select screen, and a text each way through the room. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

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
        // Only starts the world; each test calls logInAndConnect itself.
        world = ChatWorld.start();
    }

    @After
    public void tearDown() {
        world.stop();
    }

    /**
     * Reads the user's access token from LoginPrefs under the app's cacheKey, for the server calls
     * that check rooms and follows.
     */
    private static String token() {
        return LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey);
    }

    /** The select screen in quick-create mode from the chat with Bob; Cat is picked; confirm. */
    private Intent createGroupWithBobAndCat() {
        Intent intent = new Intent(MyApplication.getAppContext(), SelectContactsActivity.class);
        // These extras open the select screen in quick-create mode from the chat with the friend;
        // only the third user is picked, yet the test expects three members.
        intent.putExtra("QuicklyCreateGroup", true);
        intent.putExtra("ChatObjectId", world.friendId);
        intent.putExtra("ChatObjectName", "Bob");
        return createGroup(intent, world.thirdId);
    }

    /** The select screen this intent opens; these friends are picked; confirm. */
    private Intent createGroup(Intent intent, String... picked) {
        SelectContactsActivity select = Robolectric.buildActivity(SelectContactsActivity.class, intent).setup().get();
        ChatWorld.await("the core service", () -> true);
        ListView list = select.findViewById(R.id.list_view);
        for (String id : picked) {
            // Finds the row whose Friend has this user id; if several rows matched, the last would
            // be kept, and -1 means the id is not listed, so the assert fails.
            int row = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (id.equals(((Friend) list.getAdapter().getItem(i)).getUserId())) {
                    row = i;
                }
            }
            assertTrue(id + " is not listed", row >= 0);
            // Clicks the row, passing its index as both position and id.
            list.performItemClick(null, row, row);
        }
        // Drops intents already started, so the next one read comes from the confirm.
        while (shadowOf(select).getNextStartedActivity() != null) {
            // the screens the log-in opened
        }
        select.findViewById(R.id.ok_btn).performClick();
        Intent[] started = new Intent[1];
        // The array lets the lambda keep the intent it polled; waiting ends once any activity has
        // been started.
        ChatWorld.await("the group chat", () -> (started[0] = shadowOf(select).getNextStartedActivity()) != null);
        assertEquals(MucChatActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /**
     * Types the text, then clicks the first visible Button that follows the edit text in the same
     * parent view.
     */
    static void typeAndSend(MucChatActivity chat, String text) {
        ChatBottomView bottom = chat.findViewById(R.id.chat_bottom_view);
        EditText edit = bottom.getmChatEdit();
        edit.setText(text);
        ViewGroup row = (ViewGroup) edit.getParent();
        Button send = null;
        for (int i = row.indexOfChild(edit) + 1; i < row.getChildCount(); i++) {
            View v = row.getChildAt(i);
            if (v instanceof Button && send == null && v.getVisibility() == View.VISIBLE) {
                send = (Button) v;
            }
        }
        send.performClick();
    }

    /**
     * Joins the room over the given connection under this nickname, so that connection receives
     * the room's messages.
     */
    static MultiUserChat joinAs(XMPPTCPConnection phone, String roomJid, String nick) throws Exception {
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(phone).getMultiUserChat(roomJid);
        muc.join(nick);
        return muc;
    }

    @Test
    public void aGroupMadeWithTwoFriendsCarriesTextsBothWays() throws Exception {
        world.logInAndConnect();
        BlockingQueue<Message> bobInbox = new LinkedBlockingQueue<>();
        BlockingQueue<Message> catInbox = new LinkedBlockingQueue<>();
        // Connections for the friend and the third user, each putting what it receives on its own
        // queue.
        XMPPTCPConnection bob = world.phone(world.friendId, bobInbox);
        XMPPTCPConnection cat = world.phone(world.thirdId, catInbox);

        Intent open = createGroupWithBobAndCat();

        // The room is kept locally and on the server with all three as members.
        List<Friend> rooms = FriendDao.getInstance().getAllRooms(world.myId);
        assertEquals(1, rooms.size());
        Friend room = rooms.get(0);
        assertEquals(room.getUserId(), open.getStringExtra("friend_user_id"));
        JSONObject onServer = world.post("/room/get", "access_token=" + token() + "&roomId=" + room.getRoomId());
        JSONArray members = onServer.getJSONObject("data").getJSONArray("members");
        // The server's room must list three members, including both of the other users.
        assertEquals(3, members.size());
        assertTrue(members.toJSONString().contains(world.friendId));
        assertTrue(members.toJSONString().contains(world.thirdId));

        // The members' phones enter the room (as their apps do with the rooms they are in).
        String roomJid = room.getUserId() + "@conference." + XmppServer.DOMAIN;
        MultiUserChat bobRoom = joinAs(bob, roomJid, "Bob_" + world.friendId);
        joinAs(cat, roomJid, "Cat_" + world.thirdId);

        // Opens the room from the intent that the select screen started.
        MucChatActivity chat = Robolectric.buildActivity(MucChatActivity.class, open).setup().get();
        ChatWorld.await("the room", () -> true);
        typeAndSend(chat, "hello group");

        // Each joined phone must receive the text, with the user as the sender.
        JSONObject toBob = ChatWorld.receives(bobInbox, 1);
        JSONObject toCat = ChatWorld.receives(catInbox, 1);
        assertNotNull("Bob got nothing", toBob);
        assertNotNull("Cat got nothing", toCat);
        assertEquals("hello group", toBob.getString("content"));
        assertEquals("hello group", toCat.getString("content"));
        assertEquals(world.myId, toBob.getString("fromUserId"));

        // Bob answers in the room: the app keeps it in the group's conversation.
        JSONObject body = world.body(1, "hi all", "p-group-hi");
        // Addressed to the room's user id; the same id is used as the stanza id so the stored
        // message can be looked up by it.
        body.put("toUserId", room.getUserId());
        Message reply = bobRoom.createMessage();
        reply.setStanzaId("p-group-hi");
        reply.setBody(body.toJSONString());
        bobRoom.sendMessage(reply);
        // Waits until the app stores the answer in the room's conversation, then checks its text
        // and that it is not marked as sent by the user.
        ChatWorld.await("Bob's answer", () -> ChatMessageDao.getInstance().findMsgById(world.myId, room.getUserId(), "p-group-hi") != null);
        ChatMessage kept = ChatMessageDao.getInstance().findMsgById(world.myId, room.getUserId(), "p-group-hi");
        assertEquals("hi all", kept.getContent());
        assertEquals(false, kept.isMySend());
        bob.disconnect();
        cat.disconnect();
    }

    @Test
    public void aGroupMadeFromMyGroupsHoldsTheFriendsPicked() throws Exception {
        world.logInAndConnect();
        MyGroupActivity groups = Robolectric.buildActivity(MyGroupActivity.class).setup().get();
        // Opens the title-bar menu; the loop below descends through the popup's first children
        // until the first child is a TextView, which is the entry clicked.
        groups.findViewById(R.id.iv_title_right).performClick();
        // The menu's first entry: "+ join the group chat".
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        while (!(menu.getChildAt(0) instanceof TextView)) {
            menu = (ViewGroup) menu.getChildAt(0);
        }
        menu.getChildAt(0).performClick();

        // Picks both users on the screen that the menu started.
        createGroup(shadowOf(groups).getNextStartedActivity(), world.friendId, world.thirdId);

        Friend room = FriendDao.getInstance().getAllRooms(world.myId).get(0);
        // The room's name joins the three nicknames with "、" in this order.
        assertEquals("Ann、Cat、Bob", room.getNickName());
        JSONArray members = world.post("/room/get", "access_token=" + token() + "&roomId=" + room.getRoomId())
                .getJSONObject("data").getJSONArray("members");
        assertEquals(3, members.size());
        // Making the group must leave the friend's status at STATUS_FRIEND and add nothing to the
        // user's follow list on the server.
        assertEquals(Friend.STATUS_FRIEND, FriendDao.getInstance().getFriend(world.myId, world.friendId).getStatus());
        assertTrue(world.post("/friends/attention/list", "access_token=" + token()).getJSONArray("data").isEmpty());
    }

    @Test
    public void typingAtInARoomWithOnlyMeOpensTheMemberPicker() throws Exception {
        world.logInAndConnect();
        Intent open = createGroupWithBobAndCat();
        Friend room = FriendDao.getInstance().getAllRooms(world.myId).get(0);
        // Bob and Cat are removed again: I am the room's only member.
        for (String id : new String[] {world.friendId, world.thirdId}) {
            // Removes both members on the server, so the room's member list holds only the user.
            world.post("/room/member/delete", "access_token=" + token() + "&roomId=" + room.getRoomId() + "&userId=" + id);
        }

        MucChatActivity chat = Robolectric.buildActivity(MucChatActivity.class, open).setup().get();
        ChatWorld.await("the room", () -> true);
        ChatBottomView bottom = chat.findViewById(R.id.chat_bottom_view);
        // Typing "@" opens a popup whose list must load an empty member list without closing the
        // chat.
        bottom.getmChatEdit().setText("@");

        ListView picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.pop_list);
        ChatWorld.await("the room's members", () -> picker.getAdapter() != null);
        assertEquals(0, picker.getAdapter().getCount());
        assertEquals(false, chat.isFinishing());
    }

    @Test
    public void confirmingWithNobodyPickedMakesNoGroup() throws Exception {
        world.logInAndConnect();
        Intent intent = new Intent(MyApplication.getAppContext(), SelectContactsActivity.class);
        intent.putExtra("QuicklyCreateGroup", true);
        intent.putExtra("ChatObjectId", world.friendId);
        intent.putExtra("ChatObjectName", "Bob");
        SelectContactsActivity select = Robolectric.buildActivity(SelectContactsActivity.class, intent).setup().get();
        ChatWorld.await("the core service", () -> true);

        // Confirms with no row clicked.
        select.findViewById(R.id.ok_btn).performClick();
        ChatWorld.await("the screen", () -> true);

        // No room may be kept locally, the screen must stay open, and the server must not answer
        // room 1 with resultCode 1.
        assertTrue(FriendDao.getInstance().getAllRooms(world.myId).isEmpty());
        assertEquals(false, select.isFinishing());
        JSONObject onServer = world.post("/room/get", "access_token=" + token() + "&roomId=1");
        assertTrue("a room was made on the server", onServer.getIntValue("resultCode") != 1);
    }
}
