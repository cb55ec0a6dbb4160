/*
 * Checks the main screen's home tab against a local server: the expert block filled from the
 * server's home data, the online counter, the pages its tiles open, and the banner turning on its
 * own. The login id is put in a system property, and tearDown clears it after stopping the server.
 */
package com.britevio.eccalc.ichat.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.ui.MainActivity;
import com.britevio.eccalc.ichat.ui.circle.BusinessCircleActivity;
import com.britevio.eccalc.ichat.ui.home.MasterColumnActivity;
import com.britevio.eccalc.ichat.ui.tool.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import replacement.api.ApiServer;

/** The home tab's data from the server, its banner, and the pages its tiles open. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private ApiServer server;
    private String userId;

    @Before
    public void setUp() throws Exception {
        server = MainServer.start();
        userId = MainServer.logIn(server, "13800000072", "secret1", "Ada");
        // The server's home data names this user as its expert.
        System.setProperty("api.experts", userId);
    }

    @After
    public void tearDown() {
        server.stop();
        // System properties are JVM-wide, so clearing it keeps this expert out of later tests.
        System.clearProperty("api.experts");
    }

    /**
     * Reads the text of the TextView with the given id on the main screen.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void theHomeTabShowsTheServersDataAndItsTilesOpenTheirPages() throws Exception {
        // The description is set before the main screen starts so the home data carries it; the
        // "+" is a form-encoded space, giving "Tax adviser".
        MainServer.post(server, "/user/update", "access_token="
                + LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken("") + "&description=Tax+adviser");
        MainActivity main = MainActivityTest.startMain();
        // The expert's name on screen is taken as the sign that the home data has loaded.
        MainServer.await("the home data", () -> "Ada".equals(text(main, R.id.tv_master_first_name)));
        // The line under the expert's name is her description.
        assertEquals("Tax adviser", text(main, R.id.tv_master_first_school));
        assertEquals("0", text(main, R.id.tv_online_machine));

        main.findViewById(R.id.ll_air_status).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The web page's URL must start with the server's base URL, the shelves path with
        // navid=13, and a token parameter; the URL is the failure message.
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").startsWith(server.baseUrl() + "/nav/shelves?navid=13&token="));

        main.findViewById(R.id.ll_master_more).performClick();
        assertEquals(MasterColumnActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The first expert's picture opens her moments page with her id and nickname.
        main.findViewById(R.id.iv_master_first).performClick();
        Intent circle = shadowOf(main).getNextStartedActivity();
        assertEquals(BusinessCircleActivity.class.getName(), circle.getComponent().getClassName());
        assertEquals(userId, circle.getStringExtra("userId"));
        assertEquals("Ada", circle.getStringExtra("nickName"));
    }

    @Test
    public void theBannerShowsFourPicturesAndTurnsItself() {
        MainActivity main = MainActivityTest.startMain();
        ViewGroup banner = main.findViewById(R.id.home_banner);
        ViewPager pager = banner.findViewById(R.id.viewPager);
        // One indicator child for each banner picture, so 4 children mean four pictures.
        assertEquals(4, ((ViewGroup) banner.findViewById(R.id.lineIndicator)).getChildCount());
        int first = pager.getCurrentItem();
        // Moving the looper clock 6 seconds runs the banner's delayed turn, so the current page
        // must change.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNotEquals(first, pager.getCurrentItem());
    }
}
