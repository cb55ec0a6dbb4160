/*
 * Tests room membership work by the owner: removing a member, agreeing to or refusing a join
 * request, and leaving a room. annsRoom waits for the app's group-chat support and has it make the
 * XMPP room. It then registers the room on the server with the given members and stores the local
 * Friend entry, so each test starts from a room known to XMPP, the server and the app. The tests
 * walk the screens in order: chat title button, RoomInfoActivity, MoreMembersActivity,
 * ManageRoomMemberActivity and GroupVerifyListActivity. Each screen is built from the intent the
 * previous one started, and the server's member and invite lists are checked afterwards. Other
 * accounts act through their own tokens (tokenOf) or through the friend's XMPP connection.
 */
package com.britevio.eccalc.ichat.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.message.MucRoomMember;
import com.britevio.eccalc.ichat.chat.ChatWorld;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.ui.message.GroupVerifyListActivity;
import com.britevio.eccalc.ichat.ui.message.ManageRoomMemberActivity;
import com.britevio.eccalc.ichat.ui.message.MoreMembersActivity;
import com.britevio.eccalc.ichat.ui.message.MucChatActivity;
import com.britevio.eccalc.ichat.ui.message.RoomInfoActivity;
import com.britevio.eccalc.ichat.util.DeviceIdHasher;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.britevio.eccalc.ichat.xmpp.XmppServer;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

/** The owner removes a member, agrees to or refuses a request to join; a member leaves. */
@RunWith(RobolectricTestRunner.class)
public class RoomMembersTest {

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
        world.logInAndConnect();
    }

    @After
    public void tearDown() {
        world.stop();
    }

    private static String myToken() {
        return LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey);
    }

    /**
     * Logs in by phone number with the shared test password, for example FRIEND_PHONE or
     * THIRD_PHONE, and returns the access token from the reply.
     */
    private String tokenOf(String phone) throws Exception {
        return world.post("/user/login", "areaCode=86&telephone=" + phone + "&password="
                + DeviceIdHasher.hash(ChatWorld.PASSWORD)).getJSONObject("data").getString("access_token");
    }

    /**
     * Ann's room, made by her app on the XMPP server, on the server with these members, and its entry
     * in her app (as creating it leaves).
     */
    private Friend annsRoom(int needVerify, String members) throws Exception {
        // getMucRoomInfo is called only once the app's group-chat side is ready; its return value
        // is the room jid for the server record and the local entry alike.
        ChatWorld.await("the group chats", () -> world.core.get().isMucReady());
        String jid = world.core.get().getMucRoomInfo("Ann", "Team");
        JSONObject room = world.post("/room/add", "access_token=" + myToken() + "&jid=" + jid + "&name=Team&isNeedVerify="
                + needVerify).getJSONObject("data");
        // members is a JSON array of user ids; it is URL-encoded because its quotes, brackets and
        // commas would otherwise break the form body.
        world.post("/room/member/update", "access_token=" + myToken() + "&roomId=" + room.getString("id")
                + "&text=" + URLEncoder.encode(members, "UTF-8"));
        Friend f = new Friend();
        f.setOwnerId(world.myId);
        f.setUserId(jid);
        f.setNickName("Team");
        f.setRoomFlag(1);
        f.setRoomId(room.getString("id"));
        f.setStatus(2);
        FriendDao.getInstance().createOrUpdateFriend(f);
        return f;
    }

    private String membersOnServer(Friend room) throws Exception {
        return world.post("/room/get", "access_token=" + myToken() + "&roomId=" + room.getRoomId())
                .getJSONObject("data").getJSONArray("members").toJSONString();
    }

    /**
     * Pops started intents until one for the expected class appears, dropping any others; the
     * array carries the result out of the lambda.
     */
    private static Intent next(android.app.Activity from, Class<?> expected) {
        Intent[] started = new Intent[1];
        ChatWorld.await(expected.getSimpleName(), () -> {
            started[0] = shadowOf(from).getNextStartedActivity();
            return started[0] != null && expected.getName().equals(started[0].getComponent().getClassName());
        });
        return started[0];
    }

    /** The room's info screen, once it shows the room from the server. */
    private RoomInfoActivity roomInfo(Intent open) {
        RoomInfoActivity info = Robolectric.buildActivity(RoomInfoActivity.class, open).setup().get();
        // The member count starts empty and is filled once the server answers, so any non-empty
        // text ends the wait.
        ChatWorld.await("the room from the server", () -> !"".contentEquals(((TextView) info.findViewById(R.id.member_count_tv)).getText()));
        return info;
    }

    /** Picks this user on the members screen. */
    private static void pick(ManageRoomMemberActivity manage, String userId) {
        // Matches on each adapter item's userId and clicks that position, using the position as
        // the id too; an unlisted user throws AssertionError.
        ListView list = manage.findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (userId.equals(((MucRoomMember) list.getAdapter().getItem(i)).getUserId())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(userId + " is not listed");
    }

    @Test
    public void theOwnerRemovesAMemberFromTheMembersScreen() throws Exception {
        // The friend and the third user are members, so with the owner the room counts three.
        Friend room = annsRoom(0, "[\"" + world.friendId + "\",\"" + world.thirdId + "\"]");
        String bobToken = tokenOf(ChatWorld.FRIEND_PHONE);
        // Bob's phone is in the room, as his app enters the rooms it is in.
        world.friendOnline();
        String bobNick = "Bob_" + world.friendId;
        // GroupChatTest.joinAs enters the room from the friend's own XMPP connection under this
        // nick; the nick is kept to try joining again later.
        MultiUserChat bobRoom = GroupChatTest.joinAs(world.friend, room.getUserId() + "@conference." + XmppServer.DOMAIN, bobNick);

        // The group chat's info button, then its members, then "kick" in the title menu.
        MucChatActivity chat = Robolectric.buildActivity(MucChatActivity.class,
                new Intent().putExtra("friend_user_id", room.getUserId())).setup().get();
        LinearLayout right = chat.findViewById(R.id.layout_title_right);
        // The last child of the title's right-hand layout is the button that opens the room info.
        right.getChildAt(right.getChildCount() - 1).performClick();
        RoomInfoActivity info = roomInfo(next(chat, RoomInfoActivity.class));
        // Three: the owner plus the two members passed to annsRoom.
        assertEquals("3", ((TextView) info.findViewById(R.id.member_count_tv)).getText().toString());
        info.findViewById(R.id.members_layout).performClick();
        MoreMembersActivity more = Robolectric.buildActivity(MoreMembersActivity.class, next(info, MoreMembersActivity.class)).setup().get();
        more.findViewById(R.id.iv_title_right).performClick();
        // Opens the title menu and then picks item 2, the removal choice, by calling the handler
        // directly.
        more.onMenuItemClick(2);
        ManageRoomMemberActivity manage = Robolectric.buildActivity(ManageRoomMemberActivity.class,
                next(more, ManageRoomMemberActivity.class)).setup().get();

        pick(manage, world.friendId);
        manage.findViewById(R.id.ok_btn).performClick();
        // The manage screen finishes once the removal has gone through.
        ChatWorld.await("the removal", manage::isFinishing);
        // The members screen shows the two left.
        shadowOf(more).receiveResult(new Intent(more, ManageRoomMemberActivity.class), android.app.Activity.RESULT_OK, null);
        TextView title = more.findViewById(R.id.tv_title_center);
        // The title ends with the count in parentheses: three members less the one removed gives
        // "(2)".
        ChatWorld.await("the members left", () -> title.getText().toString().endsWith("(2)"));

        String members = membersOnServer(room);
        assertFalse("Bob is still a member", members.contains(world.friendId));
        assertTrue(members.contains(world.thirdId));
        // Bob's app no longer finds the room among his rooms.
        JSONArray bobsRooms = world.post("/room/list/joined", "access_token=" + bobToken).getJSONArray("data");
        // The room was the friend's only one, so his joined-room list on the server is empty.
        assertEquals(0, bobsRooms.size());
        // His phone is out of the room on the XMPP server, and kept out.
        ChatWorld.await("Bob out of the room", () -> !bobRoom.isJoined());
        // A removed member must be refused with an XMPP error; any other exception escapes and
        // fails the test as well.
        try {
            bobRoom.join(bobNick);
            fail("Bob's phone entered the room again");
        } catch (XMPPException.XMPPErrorException refused) {
            // banned
        }

        // Ann invites him again from the members screen: his phone enters the room and gets her text.
        more.findViewById(R.id.iv_title_right).performClick();
        // Menu item 1 is the invite choice; picking the friend there adds him back.
        more.onMenuItemClick(1);
        ManageRoomMemberActivity invite = Robolectric.buildActivity(ManageRoomMemberActivity.class,
                next(more, ManageRoomMemberActivity.class)).setup().get();
        pick(invite, world.friendId);
        invite.findViewById(R.id.ok_btn).performClick();
        ChatWorld.await("the invitation", invite::isFinishing);
        // The earlier refusal no longer holds: the join must now succeed.
        bobRoom.join(bobNick);
        GroupChatTest.typeAndSend(chat, "welcome back");
        // Waits for a type-1 message on the friend's connection, the text the app just sent to the
        // room.
        JSONObject got = world.friendReceives(1);
        assertNotNull("Bob's phone got nothing of the room", got);
        assertEquals("welcome back", got.getString("content"));
    }

    /** Cat asks to join (as her app's search screen does); Ann opens the requests from the room's info. */
    private GroupVerifyListActivity requestsOfCat(Friend room) throws Exception {
        // The request goes straight to the server as the third user; the memo is already
        // form-encoded, and the server must answer resultCode 1.
        JSONObject applied = world.post("/room/join/apply", "access_token=" + tokenOf(ChatWorld.THIRD_PHONE)
                + "&roomId=" + room.getRoomId() + "&memo=let+me+in&memberId=" + world.thirdId);
        assertEquals(1, applied.getIntValue("resultCode"));
        RoomInfoActivity info = roomInfo(new Intent().putExtra("userId", room.getUserId()));
        // The requests entry on the info screen must be visible before it is tapped.
        assertEquals(View.VISIBLE, info.findViewById(R.id.verify_layout).getVisibility());
        info.findViewById(R.id.verify_layout).performClick();
        return Robolectric.buildActivity(GroupVerifyListActivity.class, next(info, GroupVerifyListActivity.class)).setup().get();
    }

    private static View requestRow(GroupVerifyListActivity requests) {
        ListView list = ((PullToRefreshListView) requests.findViewById(R.id.verify_list_view)).getRefreshableView();
        // Exactly one data row once the pull-to-refresh header and footer views are subtracted.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // Builds the row view for the first data position straight from the adapter, without
        // layout.
        return list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
    }

    private int pendingRequests(Friend room) throws Exception {
        return world.post("/room/invite/list", "access_token=" + myToken() + "&roomId=" + room.getRoomId())
                .getJSONObject("data").getJSONArray("invites").size();
    }

    @Test
    public void anAgreedJoinRequestMakesTheRequesterAMember() throws Exception {
        // A room that needs approval; a direct join by the third user must return the given error
        // code and not add her.
        Friend room = annsRoom(1, "[\"" + world.friendId + "\"]");
        // A room that needs approval does not let Cat in directly.
        assertEquals(1020200, world.post("/room/join", "access_token=" + tokenOf(ChatWorld.THIRD_PHONE)
                + "&roomId=" + room.getRoomId()).getIntValue("resultCode"));
        GroupVerifyListActivity requests = requestsOfCat(room);

        View row = requestRow(requests);
        // Cat asked for herself: the row says she wants to join, not that someone invited her.
        assertEquals("Cat" + InternationalizationHelper.getString("Join_group_scanning_code"),
                ((TextView) row.findViewById(R.id.invite_person_view)).getText().toString());
        // Agreeing must add the third user on the server and leave no pending request behind.
        row.findViewById(R.id.agreeView).performClick();
        ChatWorld.await("Cat's membership", () -> {
            try {
                return membersOnServer(room).contains(world.thirdId);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(0, pendingRequests(room));
    }

    @Test
    public void aRefusedJoinRequestAddsNoMember() throws Exception {
        Friend room = annsRoom(1, "[\"" + world.friendId + "\"]");
        GroupVerifyListActivity requests = requestsOfCat(room);

        // Refusing clears the request without adding a member, and the owner's local entry for the
        // room stays.
        requestRow(requests).findViewById(R.id.denyView).performClick();
        ChatWorld.await("the refusal", () -> {
            try {
                return pendingRequests(room) == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertFalse("Cat became a member", membersOnServer(room).contains(world.thirdId));
        assertNotNull(FriendDao.getInstance().getFriend(world.myId, room.getUserId()));
    }

    @Test
    public void leavingAGroupKeepsTheOtherChatsHistory() throws Exception {
        Friend room = annsRoom(0, "[\"" + world.friendId + "\"]");
        world.friendOnline();
        // A direct message from the friend, waited for below, so there is a one-to-one history
        // that the leaving must not touch.
        world.friendSends(world.body(1, "hi Ann", "p-hi"));
        ChatWorld.await("Bob's text", () -> ChatMessageDao.getInstance().findMsgById(world.myId, world.friendId, "p-hi") != null);

        RoomInfoActivity info = roomInfo(new Intent().putExtra("userId", room.getUserId()));
        info.findViewById(R.id.quit_room_btn).performClick();
        // The info screen finishes once the leaving has gone through.
        ChatWorld.await("the leaving", info::isFinishing);

        assertFalse("Ann is still a member", membersOnServer(room).contains(world.myId));
        // Leaving removes room data only; the separate chat with the friend must keep its message.
        assertNotNull("the chat with Bob lost its history",
                ChatMessageDao.getInstance().findMsgById(world.myId, world.friendId, "p-hi"));
    }
}
