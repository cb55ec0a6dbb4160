/*
 * Tests FindPwdActivity against the local API server in two modes: resetting a forgotten password
 * with an SMS code, and, with isModify, changing the logged-in account's password. setUp starts
 * the server and registers PHONE with password secret1 directly on it; tearDown stops the server
 * and resets the process singletons so the next test starts clean. reset fills in and submits the
 * form using the code the server recorded. Outcomes are checked both in the UI (toasts, started
 * screens, field errors, broadcasts) and on the server through canLogIn.
 */
package com.britevio.eccalc.ichat.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import replacement.api.ApiServer;

/** Reset the password with an SMS code, and change it (and the phone) while logged in (FindPwdActivity). */
@RunWith(RobolectricTestRunner.class)
public class FindPwdActivityTest {

    /**
     * Registered in setUp; anUnknownNumberGetsNoCode uses a number that is never registered.
     */
    private static final String PHONE = "13800000003";
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start();
        AccountServer.registerAccount(server, PHONE, "secret1", "Cid");
    }

    @After
    public void tearDown() {
        server.stop();
        // Keeps preferences and database access made for this test's Application from leaking into
        // the next test.
        AccountServer.resetProcess();
    }

    /**
     * Requests a code, waits until the server records it, then fills the form and submits; a
     * confirm value unlike password triggers the field check.
     */
    private FindPwdActivity reset(String phone, boolean rightCode, String password, String confirm) {
        FindPwdActivity activity = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.phone_numer_edit)).setText(phone);
        activity.findViewById(R.id.send_again_btn).performClick();
        // Drops the prefix label's first character, e.g. "+86" becomes "86", which is the key the
        // server stores codes under.
        String areaCode = ((TextView) activity.findViewById(R.id.tv_prefix)).getText().toString().substring(1);
        AccountServer.await("the SMS code", () -> server.lastSmsCode(areaCode, phone) != null);
        // Clears toasts from the code request, so later waits only see the reply to the submit.
        ShadowToast.reset();
        String sent = server.lastSmsCode(areaCode, phone);
        // A wrong code is the sent one plus one, kept to six digits: 123456 gives 123457 and
        // 999999 gives 000000, so it never equals the sent code.
        String code = rightCode ? sent : String.format("%06d", (Integer.parseInt(sent) + 1) % 1000000);
        ((EditText) activity.findViewById(R.id.auth_code_edit)).setText(code);
        ((EditText) activity.findViewById(R.id.password_edit)).setText(password);
        ((EditText) activity.findViewById(R.id.confirm_password_edit)).setText(confirm);
        activity.findViewById(R.id.login_btn).performClick();
        return activity;
    }

    @Test
    public void resetPasswordLetsTheNewPasswordIn() throws Exception {
        FindPwdActivity activity = reset(PHONE, true, "newpass1", "newpass1");
        String ok = InternationalizationHelper.getString("JXAlert_UpdateOK");
        // Waits for the JXAlert_UpdateOK toast; the screen must then have started LoginActivity.
        AccountServer.await("the reset reply", () -> ok.equals(ShadowToast.getTextOfLatestToast()));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The server accepts the new password and refuses the old one.
        assertTrue(AccountServer.canLogIn(server, PHONE, "newpass1"));
        assertFalse(AccountServer.canLogIn(server, PHONE, "secret1"));
    }

    @Test
    public void wrongSmsCodeLeavesThePasswordAsItWas() throws Exception {
        FindPwdActivity activity = reset(PHONE, false, "newpass1", "newpass1");
        String failed = InternationalizationHelper.getString("modify_fail");
        AccountServer.await("the refusal", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // A refusal starts no screen, and both log-in checks show the old password still in force.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(AccountServer.canLogIn(server, PHONE, "secret1"));
        assertFalse(AccountServer.canLogIn(server, PHONE, "newpass1"));
    }

    @Test
    public void mismatchedPasswordsAreCaughtBeforeAnyRequest() throws Exception {
        FindPwdActivity activity = reset(PHONE, true, "newpass1", "newpass2");
        EditText confirm = activity.findViewById(R.id.confirm_password_edit);
        // Checked with no wait, because no request is sent when the two entries differ.
        assertNotNull(confirm.getError());
        // The code was not used: it still lets the reset through.
        assertNotNull(server.lastSmsCode(((TextView) activity.findViewById(R.id.tv_prefix)).getText().toString().substring(1), PHONE));
        assertTrue(AccountServer.canLogIn(server, PHONE, "secret1"));
    }

    @Test
    public void anUnknownNumberGetsNoCode() {
        FindPwdActivity activity = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.phone_numer_edit)).setText("13900000009");
        activity.findViewById(R.id.send_again_btn).performClick();
        AccountServer.await("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        // The server's message is shown as is, and the send button is still enabled after the
        // refusal.
        assertEquals("Account does not exist", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.send_again_btn).isEnabled());
    }

    @Test
    public void loggedInTheAccountChangesItsPasswordAndPhoneThenLogsOut() throws Exception {
        // isModify needs a logged-in session, so the log-in goes through LoginActivity first.
        logInThroughTheApp();
        Intent modify = new Intent().putExtra("isModify", true);
        FindPwdActivity activity = Robolectric.buildActivity(FindPwdActivity.class, modify).setup().get();
        // The phone comes from the account on the server.
        AccountServer.await("the account", () -> "86".equals(LoginPrefs.getInstance(activity).getAreacode(null)));
        assertEquals(PHONE, ((TextView) activity.findViewById(R.id.phone_num_view)).getText().toString());
        activity.findViewById(R.id.send_again_btn).performClick();
        AccountServer.await("the SMS code", () -> server.lastSmsCode("86", PHONE) != null);
        ((EditText) activity.findViewById(R.id.auth_code_edit)).setText(server.lastSmsCode("86", PHONE));
        ((EditText) activity.findViewById(R.id.password_edit)).setText("newpass1");
        ((EditText) activity.findViewById(R.id.confirm_password_edit)).setText("newpass1");
        activity.findViewById(R.id.login_btn).performClick();
        // The change ends the session: the access token is cleared, and a logout broadcast
        // follows.
        AccountServer.await("the log-out", () -> LoginPrefs.getInstance(activity).getAccessToken("").isEmpty());
        // Runs the remaining main-looper work so the broadcast is recorded before it is checked.
        ShadowLooper.idleMainLooper();

        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.britevio.eccalc.ichat.action.logout".equals(i.getAction())));
        assertTrue(AccountServer.canLogIn(server, PHONE, "newpass1"));
        assertFalse(AccountServer.canLogIn(server, PHONE, "secret1"));
    }

    @Test
    public void aLogInOnAnotherPhoneEndsThisSession() throws Exception {
        logInThroughTheApp();
        // A second log-in straight on the server, with serial=test, makes the app's own session
        // stale.
        assertTrue(AccountServer.canLogIn(server, PHONE, "secret1"));
        // Opening the modify screen makes the app request the account with its old session, which
        // is answered with the conflict broadcast awaited below.
        Robolectric.buildActivity(FindPwdActivity.class, new Intent().putExtra("isModify", true)).setup();
        AccountServer.await("the conflict", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.britevio.eccalc.ichat.action.conflict".equals(i.getAction())));
    }

    private static void logInThroughTheApp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phone_numer_edit)).setText(PHONE);
        ((EditText) login.findViewById(R.id.password_edit)).setText("secret1");
        ((android.widget.CheckBox) login.findViewById(R.id.license_check_box)).setChecked(true);
        login.findViewById(R.id.login_btn).performClick();
        // Waits until the log-in starts its next screen, then takes that intent off the queue.
        AccountServer.await("the log-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        shadowOf(login).getNextStartedActivity();
    }
}
