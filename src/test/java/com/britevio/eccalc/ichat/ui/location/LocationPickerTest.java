/*
 * Checks that a place picked on the map screen a chat opens comes back to the chat as a location
 * message. setUp starts a local server, logs in, places the phone at fixed coordinates and makes
 * the shadowed Geocoder answer with one address. It also starts the map SDK by hand. One test
 * follows the chat, the picker, the result and the stored message; the other empties the
 * geocoder's answer and expects no message. The picker's result is handed back to the chat by hand
 * each time.
 */
package com.britevio.eccalc.ichat.ui.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.ui.message.ChatActivity;
import com.britevio.eccalc.ichat.ui.circle.view.MapPickerActivity;
import com.britevio.eccalc.ichat.ui.main.MainServer;
import com.britevio.eccalc.ichat.ui.nearby.NearbyUsers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import com.baidu.mapapi.SDKInitializer;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import replacement.api.ApiServer;

/** The place picked on the map a chat opens is sent into the chat as a location message. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationPickerTest.PlaceGeocoder.class)
public class LocationPickerTest {

    /**
     * Started in setUp and stopped in tearDown.
     */
    private ApiServer server;
    /**
     * Id of the logged-in user; owns the friend row and is the first party in the message search.
     */
    private String me;

    @Before
    public void setUp() throws Exception {
        NearbyUsers.freshProcess();
        server = MainServer.start();
        me = MainServer.logIn(server, "13800000251", "secret1", "Lea");
        // These coordinates are what the stored message must carry as location_x and location_y.
        NearbyUsers.placePhoneAt(31.2304, 121.4737);
        Address bund = new Address(Locale.CHINA);
        bund.setAddressLine(0, "1 Zhongshan East 1st Rd, Huangpu, Shanghai");
        bund.setSubLocality("The Bund");
        // The shadow reads this static list; setUp sets it before every test, and the second test
        // replaces it with an empty list.
        PlaceGeocoder.places = Collections.singletonList(bund);
        // The main screen starts the map SDK on the way to a chat (its refresh layout needs a
        // library the test class path lacks, so its one call is made here).
        SDKInitializer.initialize(MyApplication.getAppContext());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The phone's geocoding service: it knows one place. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Static, so every Geocoder instance in the test gets the same answer.
         */
        public static List<Address> places;

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoding service as present.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and maxResults and returns the whole list for any query.
            return places;
        }
    }

    @Test
    public void aPlacePickedInAChatIsSentAsALocationMessage() throws Exception {
        // A local friend row owned by me, so the chat opened by user id 90012 has someone to talk
        // to.
        Friend pal = new Friend();
        pal.setOwnerId(me);
        pal.setUserId("90012");
        pal.setNickName("Pal");
        pal.setStatus(2);
        FriendDao.getInstance().createOrUpdateFriend(pal);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(MyApplication.getAppContext(), ChatActivity.class).putExtra("friend_user_id", "90012")).setup().get();
        // Tapping location starts the map picker for a result, which is captured below.
        chat.clickLocation();
        ShadowActivity.IntentForResult open = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MapPickerActivity.class.getName(), open.intent.getComponent().getClassName());

        MapPickerActivity picker = Robolectric.buildActivity(MapPickerActivity.class, open.intent).setup().get();
        TextView address = picker.findViewById(R.id.map_dateils_tv);
        // The address text fills in after geocoding, and the name line shows the sub-locality.
        MainServer.await("the address", () -> address.getText().length() > 0);
        assertEquals("The Bund", ((TextView) picker.findViewById(R.id.map_name_tv)).getText().toString());
        picker.findViewById(R.id.map_send_data).performClick();
        // Sending from the picker must set RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Robolectric does not return results between built activities, so the picker's code and
        // intent are passed to the chat by hand.
        shadowOf(chat).receiveResult(open.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();

        // Exactly one message matches this pair with the given filter argument.
        List<ChatMessage> places = ChatMessageDao.getInstance().searchChatMessage(me, "90012", 4);
        assertEquals(1, places.size());
        assertEquals(31.2304, Double.parseDouble(places.get(0).getLocation_x()), 1e-6);
        assertEquals(121.4737, Double.parseDouble(places.get(0).getLocation_y()), 1e-6);
        // The address line of the geocoded place is stored in the message's objectId.
        assertEquals("1 Zhongshan East 1st Rd, Huangpu, Shanghai", places.get(0).getObjectId());
    }

    @Test
    public void withoutAnAddressNothingIsSent() throws Exception {
        // With no address known the picker has nothing to send; no friend row is made for 90013.
        PlaceGeocoder.places = Collections.emptyList();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(MyApplication.getAppContext(), ChatActivity.class).putExtra("friend_user_id", "90013")).setup().get();
        chat.clickLocation();
        ShadowActivity.IntentForResult open = shadowOf(chat).getNextStartedActivityForResult();
        MapPickerActivity picker = Robolectric.buildActivity(MapPickerActivity.class, open.intent).setup().get();
        ShadowLooper.idleMainLooper();
        picker.findViewById(R.id.map_send_data).performClick();
        // Whatever result the picker set is passed back, even if it set none.
        shadowOf(chat).receiveResult(open.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
        // No message is stored for this chat.
        assertEquals(0, ChatMessageDao.getInstance().searchChatMessage(me, "90013", 4).size());
    }
}
