/*
 * Robolectric tests cover friend handling after login: finding a user by name or phone, following
 * back, refusal when blacklisted, the list's shortcut row, pinyin search, and remark, blacklist,
 * restore and delete. Each test drives real screens, then checks three places: the local
 * FriendDao, my attention list on the server (read through world.post), and the messages the
 * friend's phone receives, picked by type. The static helpers find lists, rows and text by walking
 * view trees, because the tests reach views by type rather than by id.
 */
package com.britevio.eccalc.ichat.contacts;

import static com.britevio.eccalc.ichat.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.chat.ChatWorld;
import com.britevio.eccalc.ichat.ui.circle.BasicInfoActivity;
import com.britevio.eccalc.ichat.ui.nearby.UserSearchActivity;
import com.britevio.eccalc.ichat.ui.service.ContactActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;

/** Friends from a logged-in start: found by name or phone, follow back, remark, blacklist, delete. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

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
    public void tearDown() {
        world.stop();
    }

    private static String myToken() {
        // The access token saved at login, read under the app's cache key; each server call in
        // these tests uses it to act as me.
        return LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey);
    }

    private String bobToken() throws Exception {
        // Logs in as the friend on every call, with the password hashed as the app hashes it, and
        // returns a fresh token.
        JSONObject login = world.post("/user/login", "areaCode=86&telephone=" + ChatWorld.FRIEND_PHONE
                + "&password=" + DeviceIdHasher.hash(ChatWorld.PASSWORD));
        return login.getJSONObject("data").getString("access_token");
    }

    /** My attention entry for this user on the server, or null. */
    private JSONObject myEntry(String userId) throws Exception {
        // Fetches my whole attention list from the server and scans it by toUserId; a missing
        // entry gives null.
        JSONArray list = world.post("/friends/attention/list", "access_token=" + myToken()).getJSONArray("data");
        for (int i = 0; i < list.size(); i++) {
            if (userId.equals(list.getJSONObject(i).getString("toUserId"))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void addingSomeoneWhoFollowsMeMakesUsFriendsAndTellsTheirPhone() throws Exception {
        world.logInAndConnect();
        // Removes the local friend row, so the add starts from a state where the friend is not yet
        // a friend.
        FriendDao.getInstance().deleteFriend(world.myId, world.friendId);
        world.friendOnline();
        // Bob asked first (his app follows me).
        assertEquals(1, world.post("/friends/attention/add", "access_token=" + bobToken() + "&toUserId=" + world.myId)
                .getJSONObject("data").getIntValue("type"));
        world.post("/user/update", "access_token=" + bobToken() + "&description=Bob of the bakery");

        // "Bo" is part of the friend's name; search only passes when exactly one user is found.
        BasicInfoActivity info = Robolectric.buildActivity(BasicInfoActivity.class, search("Bo")).setup().get();
        // The profile loads asynchronously, so the test waits for the nick name before it reads
        // the description.
        ChatWorld.await("Bob's profile", () -> "Bob".contentEquals(((TextView) info.findViewById(R.id.nick_name_tv)).getText()));
        assertEquals("Bob of the bakery", ((TextView) info.findViewById(R.id.description_tv)).getText().toString());
        info.findViewById(R.id.add_friend_btn).performClick();

        // The friend's phone must get a type-508 message sent from my id.
        JSONObject told = world.friendReceives(508);
        assertNotNull("Bob's phone was not told", told);
        assertEquals(world.myId, told.getString("fromUserId"));
        assertEquals(Friend.STATUS_FRIEND, FriendDao.getInstance().getFriend(world.myId, world.friendId).getStatus());
        // The change is checked on both sides: the local status and the server entry's status.
        assertEquals(2, myEntry(world.friendId).getIntValue("status"));
    }

    @Test
    public void addingSomeoneWhoBlacklistedMeIsRefused() throws Exception {
        world.logInAndConnect();
        FriendDao.getInstance().deleteFriend(world.myId, world.friendId);
        world.friendOnline();
        world.post("/friends/blacklist/add", "access_token=" + bobToken() + "&toUserId=" + world.myId);

        BasicInfoActivity info = Robolectric.buildActivity(BasicInfoActivity.class, search(ChatWorld.FRIEND_PHONE)).setup().get();
        ChatWorld.await("Bob's profile", () -> "Bob".contentEquals(((TextView) info.findViewById(R.id.nick_name_tv)).getText()));
        info.findViewById(R.id.add_friend_btn).performClick();
        // Any toast counts as the answer, so the assertions after it run once the add has
        // finished.
        ChatWorld.await("the answer", () -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);

        assertNull("a refused add made a friend", FriendDao.getInstance().getFriend(world.myId, world.friendId));
        // A refused add must leave no local friend, send no type-508 message and create no server
        // entry.
        assertNull(world.friendReceives(508));
        assertNull(myEntry(world.friendId));
    }

    /** Contacts > + > add friends: searches the text; the one user found is tapped (his profile's intent). */
    private static Intent search(String text) {
        // Taps the add icon, then the first TextView in the popup it shows.
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
        contacts.findViewById(R.id.iv_common_add).performClick();
        find(org.robolectric.Shadows.shadowOf(MyApplication.getApp()).getLatestPopupWindow().getContentView(), TextView.class).performClick();
        Intent open;
        // Each loop pass takes one started activity and drops it, until it reaches the user search
        // screen.
        while (!UserSearchActivity.class.getName().equals((open = org.robolectric.Shadows.shadowOf(contacts).getNextStartedActivity()).getComponent().getClassName())) {
            // what the contacts screen opened by itself
        }
        UserSearchActivity screen = Robolectric.buildActivity(UserSearchActivity.class, open).setup().get();
        find(screen.getWindow().getDecorView(), EditText.class).setText(text);
        find(screen.getWindow().getDecorView(), Button.class).performClick();
        ListView list = findList(screen.getWindow().getDecorView());
        // The count must equal the header rows plus one, so exactly one user was found; the first
        // position after the headers is that user.
        ChatWorld.await("the users found", () -> list.getAdapter().getCount() == list.getHeaderViewsCount() + 1);
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        // Returns the intent the search screen started for the profile instead of running it, so
        // each test builds the profile screen itself.
        return org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
    }

    /** Long-presses the friend's row in the contacts list and picks an entry of its menu. */
    private static void friendMenu(android.app.Activity contacts, String name, int which) {
        ListView list = findList(contacts.getWindow().getDecorView());
        int row = row(list, name);
        assertTrue(name + " is not listed", row >= 0);
        // A long press on the row, with a null view and the adapter's id for that row, as the list
        // itself would pass.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, list.getAdapter().getItemId(row));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the entry at this index in the menu dialog the long press opened.
        org.robolectric.Shadows.shadowOf(menu).clickOnItem(which);
        ChatWorld.await("the menu", () -> true);
    }

    /** The row of the list that shows this name, or -1. */
    private static int row(ListView list, String name) {
        // The loop does not break, so the last matching row wins: if the name is in rows 3 and 7,
        // the result is 7.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a fresh view for each row, with a null convertView, and searches its text.
            if (shows(list.getAdapter().getView(i, null, list), name)) {
                row = i;
            }
        }
        return row;
    }

    /** Whether the row shows this name. */
    private static boolean shows(View v, String name) {
        if (v instanceof TextView) {
            // Text must match exactly, so "Bob" does not match a row that shows "Bobby".
            return name.contentEquals(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static ListView findList(View v) {
        // Depth first, returning the first ListView found.
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    @Test
    public void longPressingTheShortcutsRowAtTheTopOpensNoMenu() throws Exception {
        world.logInAndConnect();
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
        // Waits for more than two items, so the list holds friends and not just its top rows.
        ChatWorld.await("the friend list", () -> findList(contacts.getWindow().getDecorView()) != null
                && findList(contacts.getWindow().getDecorView()).getAdapter().getCount() > 2);
        ListView list = findList(contacts.getWindow().getDecorView());
        // The first position after the headers is the shortcuts row.
        int top = list.getHeaderViewsCount();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        list.getOnItemLongClickListener().onItemLongClick(list, null, top, list.getAdapter().getItemId(top));
        // A menu would be a new latest dialog, so the same dialog object before and after means no
        // menu opened.
        assertSame("a menu opened", before, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(row(list, "Bob") >= 0);
    }

    @Test
    public void searchingAFriendsPinyinWithCapitalsAndSpacesFindsThem() throws Exception {
        world.logInAndConnect();
        // Sets a remark written in Chinese characters, so a search has to match it through its
        // pinyin.
        FriendDao.getInstance().setRemarkName(world.myId, world.friendId, "张伟");
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
        ChatWorld.await("the friend list", () -> findList(contacts.getWindow().getDecorView()) != null
                && findList(contacts.getWindow().getDecorView()).getAdapter().getCount() > 2);
        ListView list = findList(contacts.getWindow().getDecorView());
        ((EditText) contacts.findViewById(R.id.search_edit)).setText("Zhang Wei");
        assertTrue("张伟 is not found", row(list, "张伟") >= 0);
        // The filter must also remove friends that do not match.
        assertTrue(row(list, "Cat") < 0);
    }

    @Test
    public void aFriendIsRenamedBlacklistedRestoredAndDeleted() throws Exception {
        world.logInAndConnect();
        world.friendOnline();
        // Ann and Bob follow each other on the server.
        world.post("/friends/attention/add", "access_token=" + myToken() + "&toUserId=" + world.friendId);
        world.post("/friends/attention/add", "access_token=" + bobToken() + "&toUserId=" + world.myId);
        world.post("/friends/attention/add", "access_token=" + myToken() + "&toUserId=" + world.thirdId);
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
        ChatWorld.await("the friend list", () -> findList(contacts.getWindow().getDecorView()) != null
                && findList(contacts.getWindow().getDecorView()).getAdapter().getCount() > 2);

        // Remark.
        friendMenu(contacts, "Bob", 0);
        View input = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        find(input, EditText.class).setText("Bobby");
        find(input, Button.class).performClick();
        // The local remark is awaited first; only then is the server entry read.
        ChatWorld.await("the remark", () -> "Bobby".equals(FriendDao.getInstance().getFriend(world.myId, world.friendId).getRemarkName()));
        assertEquals("Bobby", myEntry(world.friendId).getString("remarkName"));

        // Blacklist: Bob leaves the list, and his phone is told.
        friendMenu(contacts, "Bobby", 1);
        // The blacklist waits for confirmation in a dialog; the test finds the Button at or inside
        // its sure_btn.
        find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.sure_btn), Button.class).performClick();
        ChatWorld.await("the blacklist", () -> FriendDao.getInstance().getFriend(world.myId, world.friendId).getStatus() == Friend.STATUS_BLACKLIST);
        assertEquals(1, myEntry(world.friendId).getIntValue("blacklist"));
        // The friend's phone is told with a type-507 message.
        assertNotNull("Bob's phone was not told", world.friendReceives(507));

        // The blacklist screen takes him out of the blacklist again.
        com.britevio.eccalc.ichat.ui.cardcast.CardcastActivity blacklist =
                Robolectric.buildActivity(com.britevio.eccalc.ichat.ui.cardcast.CardcastActivity.class).setup().get();
        ChatWorld.await("the blacklist screen", () -> {
            // The screen shows its list 200 ms after reading it.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
            ListView list = findList(blacklist.getWindow().getDecorView());
            return list != null && list.getAdapter().getCount() > list.getHeaderViewsCount()
                    && shows(list.getAdapter().getView(list.getHeaderViewsCount(), null, list), "Bobby");
        });
        // In the blacklist screen, entry 1 of the menu takes the friend out of the blacklist.
        friendMenu(blacklist, "Bobby", 1);
        // The restore removes the local friend row entirely, and it clears the blacklist flag on
        // the server.
        ChatWorld.await("the restore", () -> FriendDao.getInstance().getFriend(world.myId, world.friendId) == null);
        assertEquals(0, myEntry(world.friendId).getIntValue("blacklist"));

        // Delete Cat.
        friendMenu(contacts, "Cat", 2);
        find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.sure_btn), Button.class).performClick();
        // Polls the server until my entry for the third user is gone, rethrowing checked
        // exceptions as AssertionError inside the lambda.
        ChatWorld.await("the deletion", () -> {
            try {
                return myEntry(world.thirdId) == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertNull(myEntry(world.thirdId));
        // The list refreshes separately from the server, so it is awaited before the local row is
        // checked.
        ChatWorld.await("Cat leaving the list", () -> row(findList(contacts.getWindow().getDecorView()), "Cat") < 0);
        assertNull(FriendDao.getInstance().getFriend(world.myId, world.thirdId));
    }
}
