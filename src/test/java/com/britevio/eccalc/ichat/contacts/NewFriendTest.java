/*
 * Runs the friend-request flow end to end against a local XMPP server started once per class and a
 * ChatWorld started for each test. setUp resets a DAO singleton, logs in, removes any existing
 * friendship and brings the friend's phone online. bobAsks then logs the friend in on the server,
 * follows the user and sends a 500 message that must land in NewFriendDao. newFriends opens the
 * new-friends screen from the contacts screen. The test taps the row's button and checks the 501
 * reply, the local friend status and the server's follow list.
 */
package com.britevio.eccalc.ichat.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.chat.ChatWorld;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.db.dao.NewFriendDao;
import com.britevio.eccalc.ichat.ui.message.NewFriendActivity;
import com.britevio.eccalc.ichat.ui.service.ContactActivity;
import com.britevio.eccalc.ichat.util.DeviceIdHasher;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.xmpp.XmppServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A friend request arrives on the new-friends screen and is accepted there. */
@RunWith(RobolectricTestRunner.class)
public class NewFriendTest {

    /**
     * Shared by every test in the class: started in startXmpp before the first test and stopped
     * after the last.
     */
    private static XmppServer xmpp;
    private ChatWorld world;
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
        // Accepting reads the friend's moments into CircleMessageDao: forget the last test's.
        java.lang.reflect.Field circles = com.britevio.eccalc.ichat.db.dao.CircleMessageDao.class.getDeclaredField("instance");
        // Lets the reflective write succeed whatever the field's access modifier is; setting the
        // static field to null leaves no stored instance for the next getInstance call to find.
        circles.setAccessible(true);
        circles.set(null, null);
        world = ChatWorld.start();
        world.logInAndConnect();
        // Removes a friend record left by login or an earlier test, so the request comes from
        // someone who is not yet a friend.
        FriendDao.getInstance().deleteFriend(world.myId, world.friendId);
        world.friendOnline();
    }

    @After
    public void tearDown() {
        world.stop();
    }

    private static String myToken() {
        return LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey);
    }

    /** Bob's app asks to be friends: it follows Ann on the server and tells her phone (500). */
    private void bobAsks() throws Exception {
        // Logs in as the friend through the same login endpoint, with the password passed through
        // DeviceIdHasher, and keeps the friend's token for the follow call.
        bobToken = world.post("/user/login", "areaCode=86&telephone=" + ChatWorld.FRIEND_PHONE + "&password="
                + DeviceIdHasher.hash(ChatWorld.PASSWORD)).getJSONObject("data").getString("access_token");
        // The follow call must report type 1 in its data before the request message is sent.
        assertEquals(1, world.post("/friends/attention/add", "access_token=" + bobToken + "&toUserId=" + world.myId)
                .getJSONObject("data").getIntValue("type"));
        JSONObject hello = world.body(500, "I am Bob", "p-hello-1");
        // Stamps the message with the current time in seconds before it is sent.
        hello.put("timeSend", TimeUtil.currentTimeSeconds());
        world.friendSends(hello);
        // Blocks until the app has stored the request, so newFriends opens a screen that has
        // something to list.
        ChatWorld.await("the request", () -> !NewFriendDao.getInstance().getAllNewFriendMsg(world.myId).isEmpty());
    }

    /** The new-friends screen as the contacts screen opens it, once it lists a request. */
    private NewFriendActivity newFriends() {
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
        ChatWorld.await("the contacts", () -> contacts.findViewById(R.id.my_newfriend_rl) != null);
        // Drains every intent the contacts screen started on its own, so the next
        // getNextStartedActivity returns the one from the click below.
        while (shadowOf(contacts).getNextStartedActivity() != null) {
            // what the contacts screen opened by itself
        }
        contacts.findViewById(R.id.my_newfriend_rl).performClick();
        Intent open = shadowOf(contacts).getNextStartedActivity();
        assertEquals(NewFriendActivity.class.getName(), open.getComponent().getClassName());
        NewFriendActivity screen = Robolectric.buildActivity(NewFriendActivity.class, open).setup().get();
        // The outer await repeats this check. Each pass runs ChatWorld.await once with an
        // always-true condition, then idles the main looper for 300 ms so that work posted to it
        // can run.
        ChatWorld.await("the list", () -> {
            ChatWorld.await("the reload", () -> true);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
            ListView list = list(screen);
            // The adapter count includes the list's header and footer views, so a request row
            // exists only when the count exceeds their sum; with one header and no footers, a
            // count of 2 means one row.
            return list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
        });
        return screen;
    }

    private static ListView list(NewFriendActivity screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    /**
     * Depth-first search of the view tree that returns the first Button in child order, or null
     * when the tree has none.
     */
    private static Button button(View v) {
        if (v instanceof Button) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i));
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void aFriendRequestIsAcceptedOnTheNewFriendsScreen() throws Exception {
        bobAsks();
        NewFriendActivity screen = newFriends();
        ListView list = list(screen);
        // Position getHeaderViewsCount() is the first request row, just past any headers.
        Button accept = button(list.getAdapter().getView(list.getHeaderViewsCount(), null, list));
        assertEquals(View.VISIBLE, accept.getVisibility());

        accept.performClick();

        // The friend's phone must receive a 501 message sent from the user's id.
        JSONObject told = world.friendReceives(501);
        assertNotNull("Bob's phone was not told", told);
        assertEquals(world.myId, told.getString("fromUserId"));
        // Waits until the local friend record exists and has status STATUS_FRIEND; getFriend is
        // called twice, so both calls must see the record.
        ChatWorld.await("the friendship", () -> FriendDao.getInstance().getFriend(world.myId, world.friendId) != null
                && FriendDao.getInstance().getFriend(world.myId, world.friendId).getStatus() == Friend.STATUS_FRIEND);
        JSONArray mine = world.post("/friends/attention/list", "access_token=" + myToken()).getJSONArray("data");
        assertEquals(world.friendId, mine.getJSONObject(0).getString("toUserId"));
        // The server's follow list must hold the friend first, with status 2.
        assertEquals(2, mine.getJSONObject(0).getIntValue("status"));
        // The row now shows the request as passed, without a button.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // The row is built again from the adapter, so this check sees the data as it stands after
        // accepting.
        assertEquals(View.GONE, button(row).getVisibility());
    }
}
