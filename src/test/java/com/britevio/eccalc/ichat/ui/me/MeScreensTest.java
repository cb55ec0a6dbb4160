/*
 * Exercises the me tab and its settings screens under Robolectric against the local API
 * replacement. Each test logs in a fresh account, keeps its access token, and checks saved changes
 * by posting straight to the server's /user/get and /user/settings with that token. Views are
 * found by their text with rowWithText or by type with Screens.find, then clicked.
 * MainServer.await runs the main looper until the server or the screen shows the change. Some
 * tests stop the server to force failures, and the last tests scan view trees and the source tree
 * for labels that are raw view ids or text keys without a translation.
 */
package com.britevio.eccalc.ichat.ui.me;

import static com.britevio.eccalc.ichat.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.Screens;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.module.knowledge.activity.WriteIdeaActivity;
import com.britevio.eccalc.ichat.module.live.activity.LiveServiceActivity;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.ui.MainActivity;
import com.britevio.eccalc.ichat.ui.main.MainServer;
import com.britevio.eccalc.ichat.util.SharedPrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import replacement.api.ApiServer;

/** The "me" tab and its settings screens save what is changed at the server and read it back. */
@RunWith(RobolectricTestRunner.class)
public class MeScreensTest {

    private ApiServer server;
    /**
     * Read from the log-in prefs after logIn, for the test's own queries to the server.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        server = MainServer.start();
        MainServer.logIn(server, "13800000073", "secret1", "Meg");
        token = LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken("");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the data object of the settings reply, read from the server rather than from the
     * app.
     */
    private JSONObject settings() throws IOException {
        return MainServer.post(server, "/user/settings", "access_token=" + token).getJSONObject("data");
    }

    /**
     * A depth-first search that returns the first TextView whose whole text equals the given text,
     * or null when none does. Callers click the returned label's parent, its row.
     */
    private static View rowWithText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = rowWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theMeTabOpensTheProfileWhereANewNicknameIsSavedAtTheServer() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Built straight from a launcher intent, skipping the welcome screen, because the log-in
        // state is already saved.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
        main.findViewById(R.id.ll_menu_me).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Meg", ((TextView) main.findViewById(R.id.tv_user_name)).getText().toString());

        main.findViewById(R.id.avatar_img).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(BasicInfoEditActivity.class.getName(), edit.getComponent().getClassName());
        BasicInfoEditActivity profile = Robolectric.buildActivity(BasicInfoEditActivity.class, edit).setup().get();
        // The label that shows the current nickname is found by its text, and its parent row is
        // clicked to open the edit dialog.
        View nickRow = (View) rowWithText(profile.getWindow().getDecorView(), "Meg").getParent();
        nickRow.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's text field and button are found by type.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Megan");
        find(dialog.getWindow().getDecorView(), Button.class).performClick();

        MainServer.await("the nickname at the server", () -> {
            // The server is asked again on each poll. A BooleanSupplier cannot throw checked
            // exceptions, so an IOException becomes an AssertionError.
            try {
                return "Megan".equals(MainServer.post(server, "/user/get", "access_token=" + token).getJSONObject("data").getString("nickName"));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // The app's in-memory user also carries the new nickname.
        assertEquals("Megan", MyApplication.getApp().getLoginUser().getNickName());
    }

    @Test
    public void theSignatureFromMySignatureIsSavedAtTheServer() throws Exception {
        ActivityController<BasicInfoEditActivity> controller = Robolectric.buildActivity(BasicInfoEditActivity.class).setup();
        BasicInfoEditActivity profile = controller.get();
        ((View) rowWithText(profile.getWindow().getDecorView(), InternationalizationHelper.getString("PERSONALIZED_SIGNATURE")).getParent()).performClick();
        // The signature screen is started for a result; the test builds it from the same intent.
        Intent open = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(MySignatureActivity.class.getName(), open.getComponent().getClassName());
        MySignatureActivity signature = Robolectric.buildActivity(MySignatureActivity.class, open).setup().get();
        ((EditText) signature.findViewById(R.id.edit_frame_view)).setText("Hello there");
        signature.findViewById(R.id.positive_view).performClick();
        // Delivers the signature screen's result to the profile screen, as the system would on
        // return; only then is the signature sent to the server.
        shadowOf(profile).receiveResult(open, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());

        MainServer.await("the signature at the server", () -> {
            try {
                return "Hello there".equals(settings().getString("description"));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void privacyFlagsAreReadFromTheServerAndSavedBack() throws Exception {
        PrivacySettingActivity privacy = Robolectric.buildActivity(PrivacySettingActivity.class).setup().get();
        CompoundButton verify = privacy.findViewById(R.id.mSbVerify);
        CompoundButton attention = privacy.findViewById(R.id.mSbAttention);
        // The flags arrive asynchronously. A new account reads back with the attention flag on and
        // the verify flag off.
        MainServer.await("the privacy settings", () -> attention.isChecked());
        assertFalse(verify.isChecked());

        verify.setChecked(true);
        attention.setChecked(false);
        privacy.findViewById(R.id.saveBtn).performClick();
        MainServer.await("the saved settings", () -> {
            try {
                return settings().getIntValue("friendsVerify") == 1;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // The attention flag is saved in the same request, so it is checked once the verify flag
        // has landed.
        assertEquals(0, settings().getIntValue("allowAtt"));

        // A second visit reads the saved flags back.
        PrivacySettingActivity again = Robolectric.buildActivity(PrivacySettingActivity.class).setup().get();
        CompoundButton verifyAgain = again.findViewById(R.id.mSbVerify);
        MainServer.await("the settings read back", () -> verifyAgain.isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.mSbAttention)).isChecked());
    }

    @Test
    public void thePrivacyScreenClosesWhenItsSettingsCannotBeLoaded() {
        // The server is stopped before the screen starts, so its settings load fails.
        server.stop();
        PrivacySettingActivity privacy = Robolectric.buildActivity(PrivacySettingActivity.class).setup().get();
        MainServer.await("the screen to close", privacy::isFinishing);
    }

    @Test
    public void aChosenSkinIsKeptAndSentToTheServer() throws Exception {
        SkinStore skins = Robolectric.buildActivity(SkinStore.class).setup().visible().get();
        ListView list = skins.findViewById(R.id.lg_lv);
        // Row 3 is picked and its confirmation accepted. The server then has to hold skin 3.
        shadowOf(list).performItemClick(3);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();

        MainServer.await("the skin at the server", () -> {
            try {
                return settings().getIntValue("skin") == 3;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // The chosen skin is also kept locally under Current_Skin; the 2 passed here is returned
        // only when nothing is stored.
        assertEquals(3, SharedPrefsUtils.getInt(skins, "Current_Skin", 2));
        assertTrue(skins.isFinishing());
    }

    @Test
    public void aChosenLanguageIsSentToTheServerAndTheMainScreenRestarts() throws Exception {
        // A new account has no language set, so the later "zh" can only come from this screen.
        assertNull(settings().getString("lang"));
        SwitchLanguage languages = Robolectric.buildActivity(SwitchLanguage.class).setup().visible().get();
        shadowOf((ListView) languages.findViewById(R.id.lg_lv)).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();

        MainServer.await("the language at the server", () -> {
            try {
                return "zh".equals(settings().getString("lang"));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(MainActivity.class.getName(), shadowOf(languages).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSettingsScreenListsTheMeScreensAndOpensEach() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (String text : Screens.texts(setting)) {
            // Text shaped like word_word (for example JX_About) is a text key shown without its
            // translation.
            assertFalse("a key instead of its text: " + text, text.matches("\\w+_\\w+"));
        }
        // keys[i] labels the row that opens screens[i].
        String[] keys = {"JX_PrivacySettings", "JX_SkinStore", "JX_SwitchLanguage", "JX_ChatBackground", "JX_BackgroundRun", "JX_About"};
        Class<?>[] screens = {PrivacySettingActivity.class, SkinStore.class, SwitchLanguage.class, ChangeChatBackActivity.class,
                BackgroundRunSettingActivity.class, AboutActivity.class};
        for (int i = 0; i < keys.length; i++) {
            rowWithText(setting.getWindow().getDecorView(), InternationalizationHelper.getString(keys[i])).performClick();
            Intent next = shadowOf(setting).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Each screen opens without falling over.
            assertFalse(Robolectric.buildActivity((Class<? extends android.app.Activity>) screens[i], next).setup().get().isFinishing());
        }
    }

    /** A picture picked as the chat background: its upload starts. */
    private static void pickBackground(ChangeChatBackActivity screen) throws IOException {
        // Three bytes are enough: only the file's path is handed over as the picked picture.
        Path picture = Files.write(screen.getCacheDir().toPath().resolve("back.jpg"), new byte[]{1, 2, 3});
        screen.findViewById(R.id.over).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        ArrayList<String> picked = new ArrayList<>();
        picked.add(picture.toString());
        // Returns the path list under select_result with RESULT_OK, as the picture picker would,
        // which starts the upload.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
    }

    @Test
    public void aChatBackgroundThatCannotBeUploadedIsToldAndTheScreenStays() throws Exception {
        ChangeChatBackActivity screen = Robolectric.buildActivity(ChangeChatBackActivity.class).setup().get();
        // Stopped after the screen is set up, so only the upload meets the missing server.
        server.stop(); // no network
        pickBackground(screen);

        MainServer.await("the failed upload", () -> InternationalizationHelper.getString("JX_UploadFailed")
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aChatBackgroundStillUploadingWhenTheScreenIsDestroyedDoesNotCrashIt() throws Exception {
        ActivityController<ChangeChatBackActivity> controller = Robolectric.buildActivity(ChangeChatBackActivity.class).setup();
        pickBackground(controller.get());
        controller.pause().stop().destroy(); // e.g. turned while the upload runs

        // The upload has ended once the progress dialog no longer shows; the test fails if ending
        // it on a destroyed screen throws.
        MainServer.await("the upload to end", () -> !DialogUtils.isProgressShowing());
    }

    @Test
    public void confirmingTheChatBackgroundWithoutANewPictureKeepsTheSavedOne() {
        // The saved background is stored per user, under the user id followed by ChangeChat.
        String key = MyApplication.getApp().getUserId() + "ChangeChat";
        SharedPrefsUtils.putString(MyApplication.getAppContext(), key, server.baseUrl() + "/upload/files/bg.jpg");
        ChangeChatBackActivity screen = Robolectric.buildActivity(ChangeChatBackActivity.class).setup().get();
        // Confirming without picking a picture has to leave the stored URL unchanged and close the
        // screen.
        screen.findViewById(R.id.sure).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(server.baseUrl() + "/upload/files/bg.jpg", SharedPrefsUtils.getStringOrNull(screen, key));
    }

    @Test
    public void aConfirmationClosesItselfAndNotTheDialogShownOverIt() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        DialogUtils.showConfirm(setting, "Tip", "Sure?", null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        DialogUtils.showInputDialog(setting, "Name", "", 2, 2, new InputFilter[0], null);
        Dialog input = ShadowDialog.getLatestDialog();

        // Confirming the first dialog closes it, while the input dialog opened after it stays up.
        confirm.findViewById(R.id.sure_btn).performClick();
        assertFalse(confirm.isShowing());
        assertTrue(input.isShowing());
    }

    @Test
    public void theBackgroundRunGuideShowsItsLockScreenRowOnXiaomiAlone() {
        String caption = InternationalizationHelper.getString("Lock_screen_display");
        BackgroundRunSettingActivity other = Robolectric.buildActivity(BackgroundRunSettingActivity.class).setup().get();
        // With the default brand, the lock-screen caption is not among the screen's shown texts.
        assertFalse(Screens.texts(other).contains(caption));

        // The brand is set only before the second screen is built.
        ShadowBuild.setBrand("Xiaomi");
        BackgroundRunSettingActivity xiaomi = Robolectric.buildActivity(BackgroundRunSettingActivity.class).setup().get();
        View row = xiaomi.findViewById(R.id.lock_screen_layout);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertNotNull(rowWithText(row, caption));
    }

    /** A view's id as words, less its kind ("tv_write_idea_send": "write idea send"); null without an id. */
    private static String idWords(View view) {
        // The rows checked by the caller may have no id; null then never equals a label's text.
        if (view.getId() == View.NO_ID) {
            return null;
        }
        // Splits camel case into underscores and drops one leading kind prefix. For example,
        // "mSbVerify" becomes "m_Sb_Verify", then "m_sb_verify", then "sb verify".
        String name = view.getResources().getResourceEntryName(view.getId()).replaceAll("([a-z0-9])([A-Z])", "$1_$2");
        return name.toLowerCase().replaceFirst("^(tv|ll|rl|et|m)_", "").replace('_', ' ');
    }

    /** Fails on a shown label that is its view's id, or its row's, spelled out. */
    private static void assertNoIdLabels(View view) {
        // Hidden views and everything under them are skipped, since their text is never shown.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim().toLowerCase();
            assertNotEquals("a label spells out its view id", text, idWords(view));
            // A label is also compared against its parent's id, which catches rows whose caption
            // repeats the row id.
            assertNotEquals("a label spells out its row id", text, idWords((View) view.getParent()));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            assertNoIdLabels(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void theMeScreensLabelsAreWordsNotViewIds() {
        // Each screen is started with an empty intent and its whole view tree is checked.
        Class<?>[] screens = {PrivacySettingActivity.class, WriteIdeaActivity.class, LiveServiceActivity.class};
        for (Class<?> screen : screens) {
            assertNoIdLabels(Robolectric.buildActivity((Class<? extends android.app.Activity>) screen).setup().get()
                    .getWindow().getDecorView());
        }
    }

    @Test
    public void everyTextKeyTheCodeLooksUpHasARow() throws IOException {
        // Literal keys handed to InternationalizationHelper.getString, or to the screens' helpers around it.
        Pattern key = Pattern.compile("(?:InternationalizationHelper\\s*\\.\\s*getString\\(\\s*\\(?|\\b(?:text|label)\\(|addRow\\(list,\\s*)\"(\\w+)\"");
        // The path is relative to the working directory, so the test expects to run from the
        // module's directory.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher m = key.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (m.find()) {
                    // getString handing back the key itself means no text row exists for it, and
                    // the failure names the file.
                    assertNotEquals(file + " shows a key", m.group(1), InternationalizationHelper.getString(m.group(1)));
                }
            }
        }
    }
}
