/*
 * Tests the face-to-face group screen. In setUp the friend joins party 1234 directly through the
 * server with his own token. Each test then types four digits on the screen's keypad and reads the
 * user ids shown in the member grid. Matching digits must show the friend and then the user; other
 * digits must show the user alone.
 */
package com.britevio.eccalc.ichat.groupchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.GridView;

import com.alibaba.fastjson.JSONArray;
import com.britevio.eccalc.ichat.chat.ChatWorld;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.FaceFriendBean;
import com.britevio.eccalc.ichat.ui.groupchat.FaceToFaceCreateGroupActivity;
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

import java.util.ArrayList;
import java.util.List;

/** Face-to-face groups: the same four digits bring people together, other digits do not. */
@RunWith(RobolectricTestRunner.class)
public class FaceToFaceGroupTest {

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
        // Grants both location permissions before the screen starts, so its permission checks
        // pass.
        shadowOf(MyApplication.getApp()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Bob, in the same room, has entered 1234 on his phone.
        String bobToken = world.post("/user/login", "areaCode=86&telephone=" + ChatWorld.FRIEND_PHONE
                + "&password=" + DeviceIdHasher.hash(ChatWorld.PASSWORD)).getJSONObject("data").getString("access_token");
        // The friend's join must answer a list of one entry before the user has entered anything.
        JSONArray bobSees = world.post("/room/face/join", "access_token=" + bobToken + "&partyId=1234").getJSONArray("data");
        assertEquals(1, bobSees.size());
    }

    @After
    public void tearDown() {
        world.stop();
    }

    /** Enters the digits on the screen's keypad and answers who the member grid shows. */
    private List<String> enter(int... keys) {
        FaceToFaceCreateGroupActivity face = Robolectric.buildActivity(FaceToFaceCreateGroupActivity.class).setup().get();
        // Taps each key in order; the await after each tap lets the main thread run before the
        // next tap.
        for (int key : keys) {
            face.findViewById(key).performClick();
            // The keypad ignores a second tap until the main thread has run (its debounce).
            ChatWorld.await("the key", () -> true);
        }
        List<String> shown = new ArrayList<>();
        // Returns false until the grid has an adapter with at least one entry, then copies each
        // entry's user id in adapter order.
        ChatWorld.await("the member grid", () -> {
            GridView grid = face.findViewById(R.id.gridview);
            if (grid == null || grid.getAdapter() == null || grid.getAdapter().getCount() == 0) {
                return false;
            }
            // Emptied before filling, so the list only ever holds a single copy of the grid.
            shown.clear();
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                shown.add(((FaceFriendBean) grid.getAdapter().getItem(i)).getUserId());
            }
            return true;
        });
        return shown;
    }

    @Test
    public void theSameFourDigitsShowTheOtherMember() {
        List<String> shown = enter(R.id.one_key_view, R.id.two_key_view, R.id.three_key_view, R.id.four_key_view);

        // Two members: the friend first, the user second.
        assertEquals(2, shown.size());
        assertEquals(world.friendId, shown.get(0));
        assertEquals(world.myId, shown.get(1));
    }

    @Test
    public void aWrongCodeFindsNoGroup() {
        // The friend's party was made with 1234, so 5678 must not find it.
        List<String> shown = enter(R.id.five_key_view, R.id.six_key_view, R.id.seven_key_view, R.id.eight_key_view);

        // Only a party of my own: Bob's group is not found.
        assertEquals(1, shown.size());
        assertEquals(world.myId, shown.get(0));
    }
}
