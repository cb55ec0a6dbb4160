/*
 * Walks the sign-up through three screens and a two-level region picker against a local API
 * server. askForCode enters the phone, waits for the SMS code step, and types the code the server
 * recorded or a changed one. finish then fills the password, name, e-mail and region, passing each
 * picker's result back by hand, and taps the final button that sends the register request. Tests
 * await the toast that reply produces: success saves an id and token and makes the password work,
 * while a wrong code leaves neither. A number that is already registered never reaches the code
 * step.
 */
package com.britevio.eccalc.ichat.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.tool.SelectConstantSectionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import replacement.api.ApiServer;

/** Register with an SMS code (RegisterActivity -> RegisterUserBasicInfoActivity -> RegisterUserInfoActivity) and a region from the region picker. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private static final String PHONE = "13800000002";
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
        AccountServer.resetProcess();
    }

    /** Phone check and SMS code on RegisterActivity; returns the intent of the next step. */
    private Intent askForCode(boolean wrongCode) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.phone_numer_edit)).setText(PHONE);
        // The phone check is a server call, so the code layout becomes visible only after the
        // reply, hence the await.
        activity.findViewById(R.id.next_step_btn).performClick();
        View codeLayout = activity.findViewById(R.id.register_code_layout);
        AccountServer.await("the SMS code step", () -> codeLayout.getVisibility() == View.VISIBLE);
        // Drops the first character of the prefix shown, leaving the area code the server stores
        // codes under.
        String prefix = ((android.widget.TextView) activity.findViewById(R.id.tv_prefix)).getText().toString().substring(1);
        String sent = server.lastSmsCode(prefix, PHONE);
        assertNotNull("the server sent a code", sent);
        // A wrong code: any other six digits than the one the phone shows.
        String typed = wrongCode ? String.format("%06d", (Integer.parseInt(sent) + 1) % 1000000) : sent;
        ((EditText) activity.findViewById(R.id.auth_code_edit)).setText(typed);
        // The code is not checked here: the next screen starts straight away, and a wrong code is
        // refused only by the register request at the end.
        activity.findViewById(R.id.register_code_next_btn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterUserBasicInfoActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Taps the row of this name in a region picker; the next picker it opens, if any. */
    private static Intent tap(SelectConstantSectionActivity picker, String name) {
        // Each row is built fresh through the adapter and read as a TextView; every row whose text
        // matches is clicked.
        ListView list = picker.findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row).getText().toString())) {
                list.performItemClick(row, i, i);
            }
        }
        // Null if the tap started nothing, such as a header row or a last-level choice that sets a
        // result instead.
        return shadowOf(picker).getNextStartedActivity();
    }

    /** Password step, then name, e-mail and region (a province, then a district of its city), then the register request. */
    private RegisterUserInfoActivity finish(Intent basicInfo) {
        RegisterUserBasicInfoActivity basic = Robolectric.buildActivity(RegisterUserBasicInfoActivity.class, basicInfo).setup().get();
        ((EditText) basic.findViewById(R.id.password_edit)).setText("secret1");
        ((EditText) basic.findViewById(R.id.confirm_password_edit)).setText("secret1");
        basic.findViewById(R.id.next_step_btn).performClick();
        Intent userInfo = shadowOf(basic).getNextStartedActivity();
        assertEquals(RegisterUserInfoActivity.class.getName(), userInfo.getComponent().getClassName());

        RegisterUserInfoActivity info = Robolectric.buildActivity(RegisterUserInfoActivity.class, userInfo).setup().get();
        ((EditText) info.findViewById(R.id.name_edit)).setText("Bob");
        ((EditText) info.findViewById(R.id.email_edit_view)).setText("bob@example.org");
        info.findViewById(R.id.area_edit_view).performClick();
        Intent open = shadowOf(info).getNextStartedActivity();
        SelectConstantSectionActivity provinces = Robolectric.buildActivity(SelectConstantSectionActivity.class, open).setup().get();
        assertNull("a country is a header, not a choice", tap(provinces, "中国"));
        Intent deeper = tap(provinces, "北京");
        SelectConstantSectionActivity districts = Robolectric.buildActivity(SelectConstantSectionActivity.class, deeper).setup().get();
        // Districts are the last level: tapping one sets a result and opens no further picker.
        assertNull(tap(districts, "海淀区"));
        // Robolectric does not pass results between activities, so each result is delivered by
        // hand, innermost first: the district goes to the province picker, whose own result then
        // goes to the info screen.
        shadowOf(provinces).receiveResult(deeper, shadowOf(districts).getResultCode(), shadowOf(districts).getResultIntent());
        shadowOf(info).receiveResult(open, shadowOf(provinces).getResultCode(), shadowOf(provinces).getResultIntent());
        assertEquals("海淀区", ((EditText) info.findViewById(R.id.area_edit_view)).getText().toString());
        // Sends the register request; callers await its reply.
        info.findViewById(R.id.next_step_btn).performClick();
        return info;
    }

    @Test
    public void registersWithTheSmsCodeThenLogsInWithThePassword() throws Exception {
        RegisterUserInfoActivity info = finish(askForCode(false));
        String ok = InternationalizationHelper.getString("JX_RegOK");
        AccountServer.await("the register reply", () -> ok.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(info.isFinishing());
        assertFalse(LoginPrefs.getInstance(info).getUserId("").isEmpty());
        assertFalse(LoginPrefs.getInstance(info).getAccessToken("").isEmpty());
        // The server stored the area id of the chosen district with the new account.
        assertEquals("110102", AccountServer.post(server, "/user/get", "access_token="
                + LoginPrefs.getInstance(info).getAccessToken("")).getJSONObject("data").getString("areaId"));
        // Only the password set during sign-up logs in.
        assertTrue(AccountServer.canLogIn(server, PHONE, "secret1"));
        assertFalse(AccountServer.canLogIn(server, PHONE, "secret2"));
    }

    @Test
    public void wrongSmsCodeIsRefused() throws Exception {
        RegisterUserInfoActivity info = finish(askForCode(true));
        // Any toast that mentions SMS counts as the refusal.
        AccountServer.await("the refusal", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("SMS"));
        // After the refusal the info screen stays open.
        assertFalse(info.isFinishing());
        assertTrue(LoginPrefs.getInstance(info).getAccessToken("").isEmpty());
        assertFalse(AccountServer.canLogIn(server, PHONE, "secret1"));
    }

    @Test
    public void aRegisteredNumberGetsNoCode() throws Exception {
        // Registered before the check, so the phone check refuses the number.
        AccountServer.registerAccount(server, PHONE, "secret1", "Ann");
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.phone_numer_edit)).setText(PHONE);
        activity.findViewById(R.id.next_step_btn).performClick();
        AccountServer.await("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("already registered"));
        // The code step never appears, and no next screen is started.
        assertEquals(View.GONE, activity.findViewById(R.id.register_code_layout).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
