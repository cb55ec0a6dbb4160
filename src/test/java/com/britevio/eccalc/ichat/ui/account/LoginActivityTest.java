/*
 * Drives the phone-and-password log-in against a local API server that holds one registered
 * account per test. Each test fills the phone, password and licence fields, taps log-in, and then
 * waits for something the UI shows: a started screen or a toast. The log-in reply arrives off the
 * main thread, so AccountServer.await polls for the result instead of asserting right after the
 * click. Once the reply is in, the tests check what the log-in saved in LoginPrefs and the user
 * table, and which screen it opened.
 */
package com.britevio.eccalc.ichat.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.UserDao;
import com.britevio.eccalc.ichat.session.LoginSession;
import com.britevio.eccalc.ichat.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import replacement.api.ApiServer;

/** Log in with phone and password, through LoginActivity against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * A new server for each test; tearDown stops it and resets the process, so one test's saved
     * log-in does not carry into the next.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start();
        // The one account every test uses; the refusal tests change only the password or the
        // phone.
        AccountServer.registerAccount(server, "13800000001", "secret1", "Ann");
    }

    @After
    public void tearDown() {
        server.stop();
        AccountServer.resetProcess();
    }

    private LoginActivity typeAndLogIn(String phone, String password, boolean agree) {
        // setup() takes the activity through create, start and resume, so its views exist and take
        // input before the fields are filled.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.phone_numer_edit)).setText(phone);
        ((EditText) activity.findViewById(R.id.password_edit)).setText(password);
        ((CheckBox) activity.findViewById(R.id.license_check_box)).setChecked(agree);
        // The click only sends the request, so callers must await whatever the reply changes.
        activity.findViewById(R.id.login_btn).performClick();
        return activity;
    }

    @Test
    public void logsInWithPhoneAndPasswordThenDownloadsDataAndOpensMain() {
        LoginActivity activity = typeAndLogIn("13800000001", "secret1", true);
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // returns it.
        AccountServer.await("the log-in reply", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DataDownloadActivity.class.getName(), next.getComponent().getClassName());
        LoginPrefs prefs = LoginPrefs.getInstance(activity);
        // The empty default makes an empty string mean that nothing was saved.
        String userId = prefs.getUserId("");
        assertFalse(userId.isEmpty());
        assertFalse(prefs.getAccessToken("").isEmpty());
        User saved = UserDao.getInstance().getUserByUserId(userId);
        assertEquals("Ann", saved.getNickName());
        assertTrue(LoginSession.isUserComplete(saved));
        // The saved XMPP host comes from the log-in reply, and the local server answers with the
        // loopback address.
        assertEquals("127.0.0.1", prefs.getXmppHost(""));

        // The data download opens the main screen, whatever the friend list gives.
        DataDownloadActivity download = Robolectric.buildActivity(DataDownloadActivity.class, next).setup().get();
        AccountServer.await("the main screen", () -> shadowOf(download).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(download).getNextStartedActivity().getComponent().getClassName());
        // The application's user id is checked only after the main screen has been started.
        assertEquals(userId, MyApplication.getApp().getUserId());
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoginActivity activity = typeAndLogIn("13800000001", "secret2", true);
        String refused = InternationalizationHelper.getString("Incorrect_account_or_password");
        // Waits for the exact localized refusal text, so a different toast does not end the wait.
        AccountServer.await("the refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A refused log-in leaves no access token saved.
        assertTrue(LoginPrefs.getInstance(activity).getAccessToken("").isEmpty());
    }

    @Test
    public void unknownAccountIsRefused() {
        LoginActivity activity = typeAndLogIn("13900000009", "secret1", true);
        String refused = InternationalizationHelper.getString("Account_does_not_exist");
        AccountServer.await("the refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyPhoneOrUnagreedLicenceSendsNothing() {
        // A phone of only spaces counts as empty: no device phone is saved and no toast appears.
        LoginActivity activity = typeAndLogIn("  ", "secret1", true);
        assertNull(LoginPrefs.getInstance(activity).getDevicePhone(null));
        assertNull(ShadowToast.getTextOfLatestToast());

        activity = typeAndLogIn("13800000001", "secret1", false);
        // Checked without await, so the agreement alert comes straight from the click and not from
        // a server reply.
        assertEquals(InternationalizationHelper.getString("agreement_Alert"), ShadowToast.getTextOfLatestToast());
        assertNull(LoginPrefs.getInstance(activity).getDevicePhone(null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void logInWorksOnTheLogInHistoryScreenToo() {
        // Saves the device phone first so that the history screen fills it in, as the next
        // assertion checks.
        LoginPrefs.getInstance(MyApplication.getAppContext()).setDevicePhone("13800000001");
        LoginHistoryActivity activity = Robolectric.buildActivity(LoginHistoryActivity.class).setup().get();
        assertEquals("13800000001", ((EditText) activity.findViewById(R.id.phone_numer_edit)).getText().toString());
        ((EditText) activity.findViewById(R.id.password_edit)).setText("secret1");
        ((CheckBox) activity.findViewById(R.id.license_check_box)).setChecked(true);
        activity.findViewById(R.id.login_btn).performClick();
        AccountServer.await("the log-in reply", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // From the history screen the log-in goes straight to MainActivity, while LoginActivity
        // goes through DataDownloadActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(LoginPrefs.getInstance(activity).getAccessToken(null));
    }
}
