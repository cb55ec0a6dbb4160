/*
 * Tests shaking: an accelerometer event on the shake screen sends the user's position to the
 * server, and users who shook at the same time are paired. Setup logs in Sam, gives the phone a
 * location, and registers a fake accelerometer so that the shake screen has a sensor to listen to.
 * The shake helper fires a single strong reading and follows the screen to its result screen. One
 * test pairs Sam with a second user who shakes at the same moment. The other test checks that a
 * lone shake finds nobody and that a much later shake does not pair with it.
 */
package com.britevio.eccalc.ichat.ui.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.Screens;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.main.MainServer;
import com.britevio.eccalc.ichat.ui.nearby.NearbyUsers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.TimeUnit;

import replacement.api.ApiServer;

/** Shake, from the shake screen's accelerometer to the users who shook at the same moment. */
@RunWith(RobolectricTestRunner.class)
public class ShakeTest {

    private ApiServer server;
    private Sensor accelerometer;

    @Before
    public void setUp() throws Exception {
        // Clears database state left by a previous test before this test's login.
        NearbyUsers.freshProcess();
        server = MainServer.start();
        MainServer.logIn(server, "13800000231", "secret1", "Sam");
        // The shake request carries the phone's position, so it is set before any shake.
        NearbyUsers.placePhoneAt(31.2304, 121.4737);
        SensorManager sensors = (SensorManager) MyApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Without a registered accelerometer, the shake screen's listener would never receive the
        // event.
        shadowOf(sensors).addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Shakes the phone on the shake screen and opens the screen it goes to. */
    private ShakeDailActivity shake() {
        ShakeActivity screen = Robolectric.buildActivity(ShakeActivity.class).setup().get();
        SensorManager sensors = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
        // One reading with a large x value (19) is enough for the screen to treat it as a shake.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{19f, 9.8f, 2f}).build());
        Intent[] next = new Intent[1];
        // Each poll runs 100 ms of delayed main-thread work, so the shake's later steps can start
        // the result screen.
        MainServer.await("the shake to end", () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            next[0] = shadowOf(screen).getNextStartedActivity();
            return next[0] != null;
        });
        assertEquals(ShakeDailActivity.class.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(ShakeDailActivity.class, next[0]).setup().get();
    }

    @Test
    public void twoShakesAtTheSameMomentPairTheUsers() throws Exception {
        String tina = NearbyUsers.otherUser(server, "13800000232", "Tina");
        JSONArray[] tinaSees = new JSONArray[1];
        // Tina's request must stay open until Sam's shake reaches the server, because its reply
        // contains Sam. Running it on its own thread keeps the test free to shake.
        Thread tinaShakes = new Thread(() -> {
            try {
                tinaSees[0] = MainServer.post(server, "/nearby/shake", "access_token=" + tina + "&lat=31.2310&lng=121.4740")
                        .getJSONArray("data");
            } catch (Exception e) {
                // A failure is thrown only on Tina's thread. The test then fails when it reads
                // tinaSees.
                throw new AssertionError(e);
            }
        });
        tinaShakes.start();

        ShakeDailActivity found = shake();
        RecyclerView list = found.findViewById(R.id.rv_showinfo);
        // The adapter is set only when the server answers, so both null and count are checked.
        MainServer.await("the shake partners", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertTrue(Screens.texts(found).toString(), Screens.texts(found).contains("Tina"));

        // Waits up to 10 s; the shake reply uses the key "nickname", not "nickName".
        tinaShakes.join(10000);
        assertEquals(1, tinaSees[0].size());
        assertEquals("Sam", tinaSees[0].getJSONObject(0).getString("nickname"));
    }

    @Test
    public void aShakeWithNobodyElseShakingFindsNoOne() throws Exception {
        String late = NearbyUsers.otherUser(server, "13800000233", "Late");
        ShakeDailActivity found = shake();
        MainServer.await("the empty answer", () ->
                Screens.texts(found).contains(InternationalizationHelper.getString("JX_no_shake_at_same_time")));
        // With no partner, the screen shows the empty-answer text instead of the list view.
        assertNull(found.findViewById(R.id.rv_showinfo));
        // A shake long after is another moment: it does not pair with this one.
        Thread.sleep(3200);
        // Late shakes at nearly Sam's spot, so only the time separates the two shakes.
        JSONArray lateSees = MainServer.post(server, "/nearby/shake", "access_token=" + late + "&lat=31.2310&lng=121.4740")
                .getJSONArray("data");
        assertEquals(0, lateSees.size());
    }
}
