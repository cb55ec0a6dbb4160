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
import com.britevio.eccalc.ichat.ui.MainActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import replacement.api.ApiServer;

/** J23: the map picker a chat opens returns the picked place and its address. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationPickerTest.PlaceGeocoder.class)
public class LocationPickerTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = MainServer.start();
        MainServer.logIn(server, "13800000251", "secret1", "Lea");
        NearbyUsers.placePhoneAt(31.2304, 121.4737);
        Address bund = new Address(Locale.CHINA);
        bund.setAddressLine(0, "1 Zhongshan East 1st Rd, Huangpu, Shanghai");
        bund.setSubLocality("The Bund");
        PlaceGeocoder.places = Collections.singletonList(bund);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The phone's geocoding service: it knows one place. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        static List<Address> places;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return places;
        }
    }

    @Test
    public void thePickedPlaceIsReturnedWithItsAddress() {
        // The main screen starts the map SDK, as on the way to a chat.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MapPickerActivity picker = Robolectric.buildActivity(MapPickerActivity.class).setup().get();
        TextView address = picker.findViewById(R.id.map_dateils_tv);
        MainServer.await("the address", () -> address.getText().length() > 0);
        assertEquals("The Bund", ((TextView) picker.findViewById(R.id.map_name_tv)).getText().toString());
        picker.findViewById(R.id.map_send_data).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(31.2304, picked.getDoubleExtra("latitude", 0), 1e-6);
        assertEquals(121.4737, picked.getDoubleExtra("longitude", 0), 1e-6);
        assertEquals("1 Zhongshan East 1st Rd, Huangpu, Shanghai", picked.getStringExtra("address"));
    }
}
