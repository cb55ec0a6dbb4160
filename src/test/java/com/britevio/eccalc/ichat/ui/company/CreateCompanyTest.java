/*
 * Drives company creation through Robolectric against a local API server. Each test starts the
 * server, logs a new account in and clears the stored user's company id. It then walks from the
 * settings screen through the organisation manager to the create screen. The tests check that a
 * padded name reaches the server trimmed and the reopened manager lists the company, that a blank
 * name raises a toast and sends nothing, and that a second company is refused with the server's
 * message while the screen stays open.
 */
package com.britevio.eccalc.ichat.ui.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.Screens;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.UserDao;
import com.britevio.eccalc.ichat.ui.main.MainServer;
import com.britevio.eccalc.ichat.ui.me.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import replacement.api.ApiServer;

/** A company is created from the settings' organisation page. */
@RunWith(RobolectricTestRunner.class)
public class CreateCompanyTest {

    /**
     * Started in setUp and stopped in tearDown, so each test talks to a server of its own.
     */
    private ApiServer server;
    /**
     * Id returned by the login; compared with the company's creator and used to read the local
     * user row.
     */
    private String userId;
    /**
     * Token of this account, passed by hand in the posts the tests send straight to the server.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        server = MainServer.start();
        userId = MainServer.logIn(server, "13800000074", "secret1", "Cora");
        token = LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken("");
        // The device's user table outlives a test's app; this account (a new one at the server) has no company.
        User user = MyApplication.getApp().getLoginUser();
        // Both the stored row and the in-memory login user are reset, so the manager screen opened
        // in openCreate sees no company and its no-company assertion holds.
        user.setCompanyId(null);
        UserDao.getInstance().saveUserLogin(user, null);
        MyApplication.getApp().saveLoginUser(user);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given text; Buttons
     * are TextViews, so a button's label matches too. Returns null when nothing matches, so a
     * missing label makes the performClick calls in openCreate throw NullPointerException.
     */
    private static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Robolectric records the activities a screen starts but does not launch them, so each step
     * captures the started intent and builds the next activity from it by hand: settings, then the
     * manager, then the create screen.
     */
    private CreateCompany openCreate() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        withText(setting.getWindow().getDecorView(), InternationalizationHelper.getString("OrgaVC_Organization")).performClick();
        Intent manage = shadowOf(setting).getNextStartedActivity();
        ManagerCompany manager = Robolectric.buildActivity(ManagerCompany.class, manage).setup().get();
        assertTrue(withText(manager.getWindow().getDecorView(), InternationalizationHelper.getString("OrgaVC_NoCompany")) != null);
        withText(manager.getWindow().getDecorView(), InternationalizationHelper.getString("OrgaVC_CreateCompany")).performClick();
        Intent create = shadowOf(manager).getNextStartedActivity();
        return Robolectric.buildActivity(CreateCompany.class, create).setup().get();
    }

    @Test
    public void aCompanyIsCreatedAtTheServerAndTheTeamPageShowsIt() throws Exception {
        CreateCompany create = openCreate();
        ((EditText) create.findViewById(R.id.company_edit)).setText("  Acme Air  ");
        // The name has spaces around it; the assertions below expect the server to have stored it
        // trimmed.
        create.findViewById(R.id.create_company_btn).performClick();
        // The create screen finishing is taken as the sign that the server has answered.
        MainServer.await("the company", () -> create.isFinishing());

        // Reading back from the server, not the screen, proves the request was sent; "  Acme Air
        // " must come back as "Acme Air".
        JSONObject company = MainServer.post(server, "/company/get", "access_token=" + token).getJSONObject("data");
        assertEquals("Acme Air", company.getString("companyName"));
        assertEquals(userId, company.getString("createUserId"));
        // The local user row must carry the new company id as well.
        assertEquals(company.getString("id"), UserDao.getInstance().getUserByUserId(userId).getCompanyId());

        // On success the create screen starts the manager again; rebuilding it from that intent
        // checks the page shows, for example, the localized company label, a space, then the new
        // id.
        Intent back = shadowOf(create).getNextStartedActivity();
        assertEquals(ManagerCompany.class.getName(), back.getComponent().getClassName());
        ManagerCompany manager = Robolectric.buildActivity(ManagerCompany.class, back).setup().get();
        String shown = InternationalizationHelper.getString("OrgaVC_Company") + " " + company.getString("id");
        assertTrue(Screens.texts(manager).toString(), Screens.texts(manager).contains(shown));
    }

    @Test
    public void aBlankNameIsNotSent() throws Exception {
        CreateCompany create = openCreate();
        ((EditText) create.findViewById(R.id.company_edit)).setText("   ");
        create.findViewById(R.id.create_company_btn).performClick();
        // The blank check needs no server, so idling the main looper is enough to get its toast
        // shown.
        ShadowLooper.idleMainLooper();
        assertEquals(InternationalizationHelper.getString("JX_ContentEmpty"), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        // Treats resultCode 1 as a company being found; any other code shows none was created.
        assertFalse(MainServer.post(server, "/company/get", "access_token=" + token).getIntValue("resultCode") == 1);
    }

    @Test
    public void aSecondCompanyIsRefusedWithTheServersMessageAndTheScreenStays() throws Exception {
        // A first company is made straight at the server, so the screen's request is the second
        // one.
        MainServer.post(server, "/company/create", "access_token=" + token + "&companyName=First&createUserId=" + userId);
        CreateCompany create = openCreate();
        ((EditText) create.findViewById(R.id.company_edit)).setText("Second");
        create.findViewById(R.id.create_company_btn).performClick();
        // Waits for any toast, then checks its text is the server's refusal.
        MainServer.await("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You have already created a company", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        // The server still holds the first name, so the refused request changed nothing.
        assertEquals("First", MainServer.post(server, "/company/get", "access_token=" + token).getJSONObject("data").getString("companyName"));
    }
}
