/*
 * Exercises the group-chat room screens under Robolectric, against one XMPP server per class and a
 * ChatWorld backend that is started, logged in and connected before each test. setUp also logs the
 * friend account in over the HTTP API. The tests can then create rooms as that user (bobsRoom) and
 * read membership or join requests from the server, apart from the app. Each test drives a real
 * screen: the all-rooms tab, the search fragment added over GroupChatActivity, or MucChatActivity.
 * It then checks both what the screen shows and the server or local FriendDao state. The read-list
 * test also puts a second Smack connection into the room to trade read receipts with the app.
 */
package com.britevio.eccalc.ichat.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.chat.ChatWorld;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.fragment.SearchNewGroupFragment;
import com.britevio.eccalc.ichat.ui.RoomReadListActivity;
import com.britevio.eccalc.ichat.ui.groupchat.GroupChatActivity;
import com.britevio.eccalc.ichat.ui.groupchat.MucRoomListFragment;
import com.britevio.eccalc.ichat.ui.message.MucChatActivity;
import com.britevio.eccalc.ichat.util.DeviceIdHasher;
import com.britevio.eccalc.ichat.util.SharedPrefsUtils;
import com.britevio.eccalc.ichat.view.ChatContentView;
import com.britevio.eccalc.ichat.xmpp.XmppServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.LinkedBlockingQueue;

/** The list of all rooms, the search for a room by name, and the read list of a room message. */
@RunWith(RobolectricTestRunner.class)
public class RoomListTest {

    /**
     * Shared by all tests of the class; startXmpp runs before any setUp, so the ChatWorld
     * connected there has a server to reach.
     */
    private static XmppServer xmpp;
    private ChatWorld world;
    /**
     * Token of the friend account, fetched in setUp; every server call made on that user's behalf
     * (creating rooms, reading members and invites) carries it.
     */
    private String bobToken;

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
        world.logInAndConnect();
        // The password goes through DeviceIdHasher.hash before it is posted, and the token is read
        // from data.access_token of the reply.
        bobToken = world.post("/user/login", "areaCode=86&telephone=" + ChatWorld.FRIEND_PHONE + "&password="
                + DeviceIdHasher.hash(ChatWorld.PASSWORD)).getJSONObject("data").getString("access_token");
    }

    @After
    public void tearDown() {
        world.stop();
    }

    /**
     * Reads the app user's token from LoginPrefs under the application's cacheKey, so the test can
     * call the server as the app's own user.
     */
    private static String myToken() {
        return LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey);
    }

    /** A room Bob made on the server; answers its id. */
    private String bobsRoom(String jid, String name, int needVerify) throws Exception {
        // Values go into the form body without URL encoding, so callers pass ids and names with no
        // '&', '=' or spaces.
        return world.post("/room/add", "access_token=" + bobToken + "&jid=" + jid + "&name=" + name
                + "&isNeedVerify=" + needVerify).getJSONObject("data").getString("id");
    }

    /**
     * Returns the member array as JSON text, so a test checks membership with a substring search
     * for a user id.
     */
    private String membersOf(String roomId) throws Exception {
        return world.post("/room/get", "access_token=" + bobToken + "&roomId=" + roomId)
                .getJSONObject("data").getJSONArray("members").toJSONString();
    }

    /**
     * Each poll pops the next started intent from the activity's shadow. Intents for other
     * activities are taken and dropped until one for the expected class turns up. The one-element
     * array carries the intent out of the lambda, which cannot assign a local variable.
     */
    private static Intent nextStarted(android.app.Activity from, Class<?> expected) {
        Intent[] started = new Intent[1];
        ChatWorld.await(expected.getSimpleName(), () -> {
            started[0] = shadowOf(from).getNextStartedActivity();
            return started[0] != null && expected.getName().equals(started[0].getComponent().getClassName());
        });
        return started[0];
    }

    @Test
    public void aRoomInTheGroupListIsJoinedWithATap() throws Exception {
        String roomId = bobsRoom("club1", "Club", 0);
        // setup() takes the activity through create, start and resume, so its views and fragments
        // exist before the tab is clicked.
        GroupChatActivity groups = Robolectric.buildActivity(GroupChatActivity.class).setup().get();
        // The second tab of the switch bar: all rooms.
        ViewGroup bar = (ViewGroup) ((LinearLayout) groups.findViewById(R.id.ll_content)).getChildAt(0);
        bar.getChildAt(1).performClick();
        ListView[] list = new ListView[1];
        // The list is looked up again on every try because the fragment's view may not exist yet
        // right after the tab switch. idleMainLooper advances the clock by 300 ms and runs the
        // main-thread work due by then, such as a refresh result.
        ChatWorld.await("the room list", () -> {
            ChatWorld.await("the refresh", () -> true);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
            // The first tab's friend list has a list of the same id: this one is the room list's.
            View pull = null;
            // Only a MucRoomListFragment with a created view is searched; if several match, the
            // last one wins.
            for (androidx.fragment.app.Fragment f : groups.getSupportFragmentManager().getFragments()) {
                if (f instanceof MucRoomListFragment && f.getView() != null) {
                    pull = f.getView().findViewById(R.id.pull_refresh_list);
                }
            }
            list[0] = pull == null ? null : ((PullToRefreshListView) pull).getRefreshableView();
            // Done once the adapter holds more entries than the pull-to-refresh header views, that
            // is, at least one room row.
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() > list[0].getHeaderViewsCount();
        });
        // The first room row comes right after the headers, so its position equals the header
        // count; with one header the room is row 1.
        int row = list[0].getHeaderViewsCount();
        TextView name = list[0].getAdapter().getView(row, null, list[0]).findViewById(R.id.nick_name_tv);
        // The label joins the room name and its member count; the new room holds only the friend
        // who made it, hence "Club(1人)".
        assertEquals("Club(1人)", name.getText().toString());

        // The click passes the adapter's item id. The app must then start MucChatActivity for the
        // room jid, add this user on the server, and keep a local Friend whose roomId is the
        // server id.
        list[0].performItemClick(null, row, list[0].getAdapter().getItemId(row));
        Intent chat = nextStarted(groups, MucChatActivity.class);
        assertEquals("club1", chat.getStringExtra("friend_user_id"));
        // membersOf uses the friend's token, so this reads the server's own member list and not
        // any cache of the app.
        assertTrue("not a member on the server", membersOf(roomId).contains(world.myId));
        Friend kept = FriendDao.getInstance().getFriend(world.myId, "club1");
        assertNotNull(kept);
        assertEquals(roomId, kept.getRoomId());
    }

    /** The search screen (nothing in the app opens it yet: it is shown over the group screen). */
    private SearchNewGroupFragment search(GroupChatActivity host, String name) {
        // commitNow attaches the fragment synchronously, so getView() is non-null on the next
        // line; the results come back asynchronously after the button click.
        SearchNewGroupFragment search = new SearchNewGroupFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, search).commitNow();
        ((EditText) search.getView().findViewById(R.id.search_et)).setText(name);
        search.getView().findViewById(R.id.searchBtn).performClick();
        return search;
    }

    private static RecyclerView results(SearchNewGroupFragment search) {
        RecyclerView results = search.getView().findViewById(R.id.search_result_list_view);
        // Waits until the list is shown and non-empty, then measures and lays it out at 720x1280.
        // A RecyclerView creates its child views only in layout, and without that step
        // getChildAt(0) returns null.
        ChatWorld.await("the results", () -> results.getVisibility() == View.VISIBLE && results.getAdapter().getItemCount() > 0);
        results.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 720, 1280);
        return results;
    }

    @Test
    public void aPublicRoomFoundByNameIsJoinedAndKept() throws Exception {
        String roomId = bobsRoom("chess1", "Chess", 0);
        bobsRoom("golf1", "Golf", 0);
        GroupChatActivity host = Robolectric.buildActivity(GroupChatActivity.class).setup().get();
        // "ches" matches "Chess" but not "Golf", so one result is expected although the server
        // holds two rooms.
        RecyclerView results = results(search(host, "ches"));
        assertEquals(1, results.getAdapter().getItemCount());

        // Tapping a room that needs no approval joins it at once; the wait is on the local entry
        // for "chess1", and the server's member list is checked only afterwards.
        results.getChildAt(0).findViewById(R.id.search_group_item_layout).performClick();
        ChatWorld.await("the room kept", () -> FriendDao.getInstance().getFriend(world.myId, "chess1") != null);
        assertTrue(membersOf(roomId).contains(world.myId));
    }

    @Test
    public void aNameNoRoomHoldsShowsNoRooms() throws Exception {
        // A room exists, so the empty answer comes from the name and not from an empty server.
        bobsRoom("chess2", "Chess", 0);
        GroupChatActivity host = Robolectric.buildActivity(GroupChatActivity.class).setup().get();
        SearchNewGroupFragment search = search(host, "tennis");
        View results = search.getView().findViewById(R.id.search_result_list_view);
        // An empty answer hides the list (GONE) and shows noMoreDataLayout in its place.
        ChatWorld.await("the answer", () -> results.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.noMoreDataLayout).getVisibility());
    }

    @Test
    public void aRoomThatNeedsApprovalGetsAJoinRequestInstead() throws Exception {
        // The last argument 1 makes this room need the owner's approval.
        String roomId = bobsRoom("quiet1", "Quiet", 1);
        GroupChatActivity host = Robolectric.buildActivity(GroupChatActivity.class).setup().get();
        RecyclerView results = results(search(host, "Quiet"));

        results.getChildAt(0).findViewById(R.id.search_group_item_layout).performClick();
        // On an approval room the tap opens a dialog for a request note instead of joining; the
        // dialog's decor view gives access to its fields.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.edit_request_view)).setText("hello Bob");
        dialog.findViewById(R.id.confirm_view).performClick();

        JSONArray[] invites = new JSONArray[1];
        // Polls the owner's invite list until it holds exactly one request; checked exceptions
        // from post are wrapped in AssertionError because the lambda cannot throw them.
        ChatWorld.await("the request", () -> {
            try {
                invites[0] = world.post("/room/invite/list", "access_token=" + bobToken + "&roomId=" + roomId)
                        .getJSONObject("data").getJSONArray("invites");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return invites[0].size() == 1;
        });
        assertEquals(world.myId, invites[0].getJSONObject(0).getString("memberId"));
        assertEquals("hello Bob", invites[0].getJSONObject(0).getString("memo"));
        // A request alone must change neither the server's members nor the app's local rooms.
        assertTrue("joined without approval", !membersOf(roomId).contains(world.myId));
        assertEquals(null, FriendDao.getInstance().getFriend(world.myId, "quiet1"));
    }

    @Test
    public void theReadListShowsWhoReadARoomMessage() throws Exception {
        // Ann's room with Bob in it, entered by both; the room shows who read (as joining keeps it).
        String roomId = bobsRoom("read1", "Readers", 0);
        // The app user joins on the server with its own token; the Friend row below is written by
        // hand with roomFlag 1 and status 2.
        world.post("/room/join", "access_token=" + myToken() + "&roomId=" + roomId);
        Friend room = new Friend();
        room.setOwnerId(world.myId);
        room.setUserId("read1");
        room.setNickName("Readers");
        room.setRoomFlag(1);
        room.setRoomId(roomId);
        room.setStatus(2);
        FriendDao.getInstance().createOrUpdateFriend(room);
        // The key is "SHOW_READ" followed by the room jid, so the setting holds for this room
        // only.
        SharedPrefsUtils.putBoolean(MyApplication.getAppContext(), "SHOW_READ" + "read1", true);
        // A stored message of type 1 with packet id "p-read-1", sent by the app user; it is the
        // first row of the chat and the target of the later receipt.
        ChatMessage mine = new ChatMessage(world.body(1, "who read this", "p-read-1").toJSONString());
        mine.setFromUserId(world.myId);
        ChatMessageDao.getInstance().saveNewSingleChatMessageForme(world.myId, "read1", mine);
        LinkedBlockingQueue<Message> bobInbox = new LinkedBlockingQueue<>();
        // A separate XMPP connection as the friend; the messages it receives go into bobInbox.
        XMPPTCPConnection bob = world.phone(world.friendId, bobInbox);
        MultiUserChat bobRoom = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat("read1@conference." + XmppServer.DOMAIN);
        // createOrJoin returns true only when it created the room. XEP-0045 keeps a new room
        // locked until a configuration form is submitted, and an empty submit form accepts the
        // defaults.
        if (bobRoom.createOrJoin("Bob_" + world.friendId)) {
            bobRoom.sendConfigurationForm(new Form(DataForm.Type.submit));
        }
        MucChatActivity chat = Robolectric.buildActivity(MucChatActivity.class,
                new Intent().putExtra("friend_user_id", "read1")).setup().get();
        // Opening the chat makes the app enter the room; more than one occupant means both
        // connections are in.
        ChatWorld.await("Ann in the room", () -> bobRoom.getOccupantsCount() > 1);

        // Bob's message on Ann's screen is read: her app tells the room.
        bobRoom.sendMessage(roomMessage(bobRoom, world.body(1, "read me", "p-bob-1")));
        // Waits in the friend's inbox for a type-26 body; its content is the packet id of the
        // message that was read.
        JSONObject receipt = ChatWorld.receives(bobInbox, 26);
        assertNotNull("Ann's app sent no receipt", receipt);
        assertEquals("p-bob-1", receipt.getString("content"));

        // Bob's app tells the room he read Ann's message p-read-1: her message counts him, and a tap lists him.
        bobRoom.sendMessage(roomMessage(bobRoom, world.body(26, "p-read-1", "p-receipt-1")));
        // The receipt is stored against the message it names: the read list for "p-read-1" gains
        // the friend's entry.
        ChatWorld.await("the receipt", () -> !ChatMessageDao.getInstance().queryFriendsByReadList(world.myId, "read1", "p-read-1", 0).isEmpty());
        ChatContentView messages = chat.findViewById(R.id.chat_content_view);
        // Position 0 is the app user's stored message; its row must hold a view whose text is
        // exactly "Read 1".
        View count = find(messages.getChatContentAdapter().getView(0, null, messages), "Read 1");
        assertNotNull("Ann's message shows no read count", count);
        count.performClick();
        // Robolectric only records the started intent, so the test builds RoomReadListActivity
        // from that intent itself.
        RoomReadListActivity readers = Robolectric.buildActivity(RoomReadListActivity.class,
                nextStarted(chat, RoomReadListActivity.class)).setup().get();
        RecyclerView list = findRecycler(readers.getWindow().getDecorView());
        assertEquals(1, list.getAdapter().getItemCount());
        // Layout again, so that the reader's row exists for getChildAt(0).
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        assertEquals("Bob", ((TextView) list.getChildAt(0).findViewById(R.id.nick_name_tv)).getText().toString());
        // The receipt is no message of the conversation.
        assertEquals(2, messages.getChatContentAdapter().getCount());
        for (ChatMessage shown : ChatMessageDao.getInstance().getSingleChatMessages(world.myId, "read1", 0, 50)) {
            assertTrue(shown.getType() != 26);
        }
        chat.finish();
        bob.disconnect();
    }

    /**
     * Mutates the given body: it is addressed to the room jid "read1", and its packetId becomes
     * the stanza id, so the stanza and the body carry the same id.
     */
    private static Message roomMessage(MultiUserChat room, JSONObject body) {
        body.put("toUserId", "read1");
        Message m = room.createMessage();
        m.setStanzaId(body.getString("packetId"));
        m.setBody(body.toJSONString());
        return m;
    }

    /** The view under v that shows this text, or null. */
    private static View find(View v, String text) {
        // Depth-first in child order, returning the first exact match; contentEquals compares
        // characters only, so styled text still matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Depth-first; returns the first RecyclerView met, the outermost one on its branch.
     */
    private static RecyclerView findRecycler(View v) {
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = findRecycler(((ViewGroup) v).getChildAt(i));
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }
}
