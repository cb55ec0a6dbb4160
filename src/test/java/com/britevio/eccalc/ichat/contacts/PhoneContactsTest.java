/*
 * Tests the phone-book features against a fake contacts provider that always returns two people:
 * one whose number is the registered friend's and one whose number matches nobody. setUp registers
 * that provider under the contacts authority and grants READ_CONTACTS, so the app's own contact
 * queries reach it. The screen tests open the phone book through the contacts screen's "+" menu
 * and lay out its RecyclerView. They then check the matched rows, the SMS invite intents and the
 * detail screen. The service tests run UpdateLocalContactService directly and read what
 * PhoneBookDao keeps. One test also checks the friend request sent from the phone book.
 */
package com.britevio.eccalc.ichat.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.ContactsInfo;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.chat.ChatWorld;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.db.dao.NewFriendDao;
import com.britevio.eccalc.ichat.db.dao.PhoneBookDao;
import com.britevio.eccalc.ichat.ui.cardcast.FriendListFragment;
import com.britevio.eccalc.ichat.ui.message.LocalContactsActivity;
import com.britevio.eccalc.ichat.ui.message.LocalContactsDetailActivity;
import com.britevio.eccalc.ichat.ui.service.ContactActivity;
import com.britevio.eccalc.ichat.xmpp.UpdateLocalContactService;
import com.britevio.eccalc.ichat.xmpp.XmppServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The phone's address book matched to registered users, an invite, the detail screen. */
@RunWith(RobolectricTestRunner.class)
public class PhoneContactsTest {

    private static XmppServer xmpp;
    private ChatWorld world;

    /** The phone's address book (the contacts provider): Bob, who is registered, and Dan, who is not. */
    public static class AddressBook extends ContentProvider {
        /**
         * Returning true tells the framework the provider is ready to serve queries.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes its columns from the caller's projection, so each row has exactly
            // the columns the app asked for, in that order.
            MatrixCursor c = new MatrixCursor(projection);
            // Each row holds, in order, the display name, a value used for any column not matched
            // below, the contact id and the number; the two numbers are written in different
            // formats.
            Object[][] rows = {{"Bob", "b", 1, "138 0000 0002"}, {"Dan", "d", 2, "+86 139-1111-2222"}};
            for (Object[] row : rows) {
                MatrixCursor.RowBuilder b = c.newRow();
                // Fills columns in projection order. With a projection of DISPLAY_NAME, NUMBER,
                // CONTACT_ID, the first row becomes ("Bob", "138 0000 0002", 1), and any other
                // column name gets "b" for Bob and "d" for Dan.
                for (String column : projection) {
                    if (ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME.equals(column)) {
                        b.add(row[0]);
                    } else if (ContactsContract.CommonDataKinds.Phone.NUMBER.equals(column)) {
                        b.add(row[3]);
                    } else if (ContactsContract.CommonDataKinds.Phone.CONTACT_ID.equals(column)) {
                        b.add(row[2]);
                    } else {
                        b.add(row[1]);
                    }
                }
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // getType answers null, and the provider is read-only: insert answers null, and delete
            // and update report zero rows changed.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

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
        // Registers AddressBook as the provider for ContactsContract.AUTHORITY, so contacts
        // queries made during the test are answered by it.
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        // Granted on the application so that permission checks for reading contacts pass.
        shadowOf(MyApplication.getApp()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        world.stop();
    }

    /** The phone book screen, opened from the contacts screen's "+" menu. */
    private LocalContactsActivity phoneBook() {
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
        // A one-element array lets the lambda below store the fragment it finds, since a lambda
        // can only read effectively final locals.
        FriendListFragment[] friends = new FriendListFragment[1];
        ChatWorld.await("the contacts", () -> {
            for (Fragment f : contacts.getSupportFragmentManager().getFragments()) {
                if (f instanceof FriendListFragment) {
                    friends[0] = (FriendListFragment) f;
                }
            }
            // The fragment's view must exist as well, because the click below looks up the add
            // button inside it.
            return friends[0] != null && friends[0].getView() != null;
        });
        // Clears the intents the contacts screen started by itself, so the next one read comes
        // from the menu.
        while (shadowOf(contacts).getNextStartedActivity() != null) {
            // what the contacts screen opened by itself
        }
        friends[0].getView().findViewById(R.id.iv_common_add).performClick();
        // Calls the fragment's menu handler with item 4 directly; this must start
        // LocalContactsActivity, as the next assertion checks.
        friends[0].onMenuItemClick(4);
        Intent open = shadowOf(contacts).getNextStartedActivity();
        assertEquals(LocalContactsActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(LocalContactsActivity.class, open).setup().get();
    }

    private static RecyclerView rows(LocalContactsActivity screen) {
        RecyclerView list = screen.findViewById(R.id.contacts_list_view);
        // Both the adapter and the DAO's filtered list must hold the two contacts before any rows
        // are read.
        ChatWorld.await("the matched contacts", () -> list.getAdapter().getItemCount() == 2
                && PhoneBookDao.getInstance().getFilterContactList().size() == 2);
        // A RecyclerView creates its child views only on layout, so it is measured and laid out at
        // 720 by 1280 here; otherwise getChildAt would have no rows to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    /**
     * Reads by child index, which matches adapter position here because the list is laid out from
     * the top and both rows fit.
     */
    private static String name(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.user_name_view)).getText().toString();
    }

    @Test
    public void thePhoneBookShowsRegisteredUsersFirstAndInvitesTheOthers() throws Exception {
        LocalContactsActivity screen = phoneBook();
        RecyclerView list = rows(screen);

        // Bob's number is registered: he comes first, known by his user id.
        assertEquals("Bob", name(list, 0));
        assertEquals("Dan", name(list, 1));
        List<ContactsInfo> kept = PhoneBookDao.getInstance().getFilterContactList();
        // Picks the two entries by name, so the checks hold whichever order the DAO returns them
        // in.
        ContactsInfo bob = kept.get(0).getName().equals("Bob") ? kept.get(0) : kept.get(1);
        ContactsInfo dan = bob == kept.get(0) ? kept.get(1) : kept.get(0);
        // Bob's entry is flagged 1 and carries the friend's user id as its contact id; Dan's is
        // flagged 0.
        assertEquals(1, bob.getRegisterFlag());
        assertEquals(world.friendId, bob.getContactId());
        assertEquals(0, dan.getRegisterFlag());

        // Dan is invited: the server's link goes into a text message to his number.
        list.getChildAt(1).findViewById(R.id.send_identify_view).performClick();
        // Waits until the confirm dialog is showing and its sure button exists before clicking it.
        ChatWorld.await("the invite link", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.sure_btn) != null);
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.sure_btn).performClick();
        Intent sms = shadowOf(screen).getNextStartedActivity();
        // The invite must be an SMS to Dan's number exactly as the address book gave it,
        // formatting included.
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+86 139-1111-2222", sms.getData().toString());
        // The message body must contain the download link carrying the user's own id.
        assertTrue(sms.getStringExtra("sms_body").contains("/im-download.html?action=user&shikuId=" + world.myId));

        // Dan's details.
        list.getChildAt(1).findViewById(R.id.middle_show_layout).performClick();
        // Starts the detail screen from the intent that the row click produced.
        LocalContactsDetailActivity detail = Robolectric.buildActivity(LocalContactsDetailActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals("Dan", ((TextView) detail.findViewById(R.id.user_name_view)).getText().toString());
        assertEquals("+86 139-1111-2222", ((TextView) detail.findViewById(R.id.user_phone)).getText().toString());
        // The detail screen's invite button must start the same kind of SMS intent to the same
        // number.
        detail.findViewById(R.id.invite_view).performClick();
        Intent invite = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, invite.getAction());
        assertEquals("smsto:+86 139-1111-2222", invite.getData().toString());
    }

    @Test
    public void aRegisteredContactIsAskedToBeAFriend() throws Exception {
        // Brings the friend's phone online so it can receive the request.
        world.friendOnline();
        LocalContactsActivity screen = phoneBook();
        RecyclerView list = rows(screen);

        // Row 0 is Bob, the registered contact; confirming the dialog after this tap sends the
        // request.
        list.getChildAt(0).findViewById(R.id.send_identify_view).performClick();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.sure_btn).performClick();

        // The friend's phone must get a 500 message from the user addressed to the friend, and the
        // app must keep the request in NewFriendDao.
        JSONObject asked = world.friendReceives(500);
        assertNotNull("Bob's phone was not asked", asked);
        assertEquals(world.myId, asked.getString("fromUserId"));
        assertEquals(world.friendId, asked.getString("toUserId"));
        ChatWorld.await("the request kept", () -> !NewFriendDao.getInstance().getAllNewFriendMsg(world.myId).isEmpty());
        assertEquals(world.friendId, NewFriendDao.getInstance().getAllNewFriendMsg(world.myId).get(0).getUserId());
    }

    @Test
    public void theContactServiceUploadsThePhoneBookAndKeepsTheMatches() {
        // Runs the service's work once with an empty intent, on a service instance created by the
        // controller.
        Robolectric.buildIntentService(UpdateLocalContactService.class, new Intent()).create().handleIntent();
        ChatWorld.await("the upload", () -> PhoneBookDao.getInstance().getFilterContactList().size() == 2);

        List<ContactsInfo> kept = PhoneBookDao.getInstance().getFilterContactList();
        // Bob is expected first in the kept list, flagged 1 with the friend's id, and Dan second,
        // flagged 0.
        assertEquals("Bob", kept.get(0).getName());
        assertEquals(1, kept.get(0).getRegisterFlag());
        assertEquals(world.friendId, kept.get(0).getContactId());
        assertEquals(0, kept.get(1).getRegisterFlag());
    }

    @Test
    public void aSecondStartOfTheContactServiceStillFlagsTheFriendsContact() {
        // Gives the local friend record the friend's phone number, so the service can match Bob's
        // address-book entry to a friend.
        Friend bob = FriendDao.getInstance().getFriend(world.myId, world.friendId);
        bob.setTelephone(ChatWorld.FRIEND_PHONE);
        FriendDao.getInstance().createOrUpdateFriend(bob);
        // The controller is kept so that both handleIntent calls below reach the same service
        // instance.
        IntentServiceController<UpdateLocalContactService> service =
                Robolectric.buildIntentService(UpdateLocalContactService.class, new Intent()).create();
        service.handleIntent();
        ChatWorld.await("the first upload", () -> PhoneBookDao.getInstance().getFilterContactList().size() == 2);
        // Empties the kept list so the second wait can only be met by the second run.
        PhoneBookDao.getInstance().clearData();

        // Started again while the same service is still alive.
        service.handleIntent();
        ChatWorld.await("the second upload", () -> !PhoneBookDao.getInstance().getFilterContactList().isEmpty());

        List<ContactsInfo> kept = PhoneBookDao.getInstance().getFilterContactList();
        assertEquals(2, kept.size());
        assertEquals("Bob", kept.get(0).getName());
        // After the second run, Bob must still be marked a friend and Dan must not.
        assertEquals(1, kept.get(0).getIsFriend());
        assertEquals(world.friendId, kept.get(0).getContactId());
        assertEquals(0, kept.get(1).getIsFriend());
    }
}
