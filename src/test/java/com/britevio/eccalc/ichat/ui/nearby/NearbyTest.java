/*
 * Tests the server's nearby-user search through the nearby screen and direct API calls, against a
 * local API server started before each test and stopped after it. Each test logs in Nina as the
 * phone's user, registers other accounts, and gives those accounts positions by having them call
 * the nearby request themselves. The tests check that the screen lists a user about 70 m away,
 * that the server sorts by distance and leaves out far users, and that it rejects a missing place
 * or an unknown token.
 */
package com.britevio.eccalc.ichat.ui.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.ui.main.MainServer;
import com.britevio.eccalc.ichat.ui.me.NearPersonActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import replacement.api.ApiServer;

/** People nearby, from the "nearby" screen of a logged-in user, against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before the server starts, so database state left by the previous test cannot leak
        // into this test's login.
        NearbyUsers.freshProcess();
        server = MainServer.start();
        // Stores Nina's access token in LoginPrefs; later tests read it back as the phone user's
        // token.
        MainServer.logIn(server, "13800000221", "secret1", "Nina");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Asks for the first page of up to 20 users near the given place; only the reply's data array
     * is returned.
     */
    private static JSONArray near(ApiServer server, String token, double lat, double lng) throws Exception {
        return MainServer.post(server, "/nearby/user", "access_token=" + token + "&latitude=" + lat + "&longitude=" + lng
                + "&pageIndex=0&pageSize=20").getJSONArray("data");
    }

    @Test
    public void twoUsersWithPositionsSeeEachOtherNearby() throws Exception {
        String omar = NearbyUsers.otherUser(server, "13800000222", "Omar");
        // The reply is ignored; the call only gives the server Omar's position so that others can
        // find him.
        near(server, omar, 31.2310, 121.4740);
        // Must come before the screen starts, so the screen finds this location when it asks the
        // server.
        NearbyUsers.placePhoneAt(31.2304, 121.4737);

        NearPersonActivity screen = Robolectric.buildActivity(NearPersonActivity.class).setup().visible().get();
        RecyclerView list = screen.findViewById(R.id.fragment_list_recyview);
        // The list fills only when the screen's server request returns, so the test polls instead
        // of reading it at once.
        MainServer.await("the nearby users", () -> list.getAdapter().getItemCount() == 1);
        // Without measure and layout the RecyclerView binds no rows, and getChildAt(0) would be
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        TextView name = list.getChildAt(0).findViewById(R.id.tv_nearby_name);
        assertEquals("Omar", name.getText().toString());
        TextView distance = list.getChildAt(0).findViewById(R.id.tv_nearby_distance);
        // Omar is about 0.0006° north and 0.0003° east, roughly 70 m away, so only a plain whole
        // number of metres is accepted.
        assertTrue(distance.getText().toString(), distance.getText().toString().matches("\\d+m"));

        // And Omar, asking from his place, sees this phone's user.
        JSONArray seen = near(server, omar, 31.2310, 121.4740);
        // Nina never posted a place herself, so the server must have stored her position from the
        // screen's request.
        assertEquals(1, seen.size());
        assertEquals("Nina", seen.getJSONObject(0).getString("nickName"));
    }

    @Test
    public void usersFarAwayAreNotNearAndTheNearestComesFirst() throws Exception {
        String me = LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken("");
        String far = NearbyUsers.otherUser(server, "13800000223", "Far");
        String close = NearbyUsers.otherUser(server, "13800000224", "Close");
        String closer = NearbyUsers.otherUser(server, "13800000225", "Closer");
        near(server, far, 39.9042, 116.4074);      // Beijing, about 1070 km away
        near(server, close, 31.2600, 121.4737);    // about 3 km
        near(server, closer, 31.2350, 121.4737);   // about 500 m
        JSONArray seen = near(server, me, 31.2304, 121.4737);
        // Only two users come back: Far is left out, and the asker does not appear in her own
        // results.
        assertEquals(2, seen.size());
        assertEquals("Closer", seen.getJSONObject(0).getString("nickName"));
        assertEquals("Close", seen.getJSONObject(1).getString("nickName"));
    }

    @Test
    public void aPlaceIsRequiredAndAStrangerIsRefused() throws Exception {
        String me = LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken("");
        // Zero latitude and longitude count as no place. This request also leaves out the paging
        // fields.
        JSONObject noPlace = MainServer.post(server, "/nearby/user", "access_token=" + me + "&latitude=0.0&longitude=0.0");
        assertEquals(1010101, noPlace.getIntValue("resultCode"));
        // An unknown token must be refused with its own result code, which differs from the
        // no-place code.
        JSONObject stranger = MainServer.post(server, "/nearby/user", "access_token=nope&latitude=31.2&longitude=121.4");
        assertEquals(1030102, stranger.getIntValue("resultCode"));
    }
}
