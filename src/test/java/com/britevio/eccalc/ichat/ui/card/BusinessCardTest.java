/*
 * Runs the business-card screens end to end against a local MainServer: filling in and editing my
 * card, another user collecting, listing and uncollecting it, scanning a paper card, rejecting a
 * card with no email, and checking where labels sit. Each test starts a fresh server, logs a user
 * in through MainServer.logIn and then builds activities with Robolectric. Screen results are
 * checked both on the views and, through the token() and myCard() helpers, on what the server
 * stored. Helper methods find views by type or text and compare on-screen positions. The
 * CardCamera shadow feeds a generated PNG in place of a camera picture.
 */
package com.britevio.eccalc.ichat.ui.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.Screens;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.QRcodeActivity;
import com.britevio.eccalc.ichat.ui.circle.BusinessCircleActivity;
import com.britevio.eccalc.ichat.ui.main.MainServer;
import com.britevio.eccalc.ichat.ui.me.BusinessCardDetailActivity;
import com.britevio.eccalc.ichat.ui.me.BusinessCardListActivity;
import com.britevio.eccalc.ichat.ui.me.MyCardActivity;
import com.britevio.eccalc.ichat.ui.service.ContactActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import replacement.api.ApiServer;

/** My card is added and edited; another user collects it, finds it in his card clip and uncollects it; a paper card is scanned. */
@RunWith(RobolectricTestRunner.class)
public class BusinessCardTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, stopped in tearDown, so cards saved by one test are not seen
        // by the next.
        server = MainServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String token() {
        // The access token the last MainServer.logIn stored; each request to the server carries
        // it, so it belongs to whoever logged in last.
        return LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken("");
    }

    private JSONObject myCard() throws IOException {
        // Returns the "data" object of the reply; the test for a card without email relies on it
        // being null when the user has no card.
        return MainServer.post(server, "/card/get", "access_token=" + token()).getJSONObject("data");
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Picks the first industry in the picker the industry field opens. */
    private static void pickIndustry(MyCardActivity card) {
        // Clicking the field opens a popup, which the await below waits for before the popup's two
        // lists are read.
        card.findViewById(R.id.industry_edit).performClick();
        MainServer.await("the industry picker", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's content holds the top-level list first and the second-level list after it.
        ViewGroup root = (ViewGroup) picker.getContentView();
        ListView left = (ListView) root.getChildAt(0);
        ListView right = (ListView) root.getChildAt(1);
        // Gives the left list a size before its first row's view is built and clicked.
        left.measure(1000, 1000);
        left.layout(0, 0, 1000, 1000);
        left.performItemClick(left.getAdapter().getView(0, null, left), 0, 0);
        // If the popup is still open after the left pick, the choice is not complete yet, so the
        // first entry on the right is picked too.
        if (picker.isShowing()) {
            right.performItemClick(right.getAdapter().getView(0, null, right), 0, 0);
        }
        // Runs the work the picks posted, so the industry field is set before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** "My card" opened from the card screen of my own, which sends me to fill it in when I have none. */
    private static MyCardActivity openMyCardForm() {
        // Opened with "myself", the detail screen starts the card form by itself when the user has
        // no card yet.
        BusinessCardDetailActivity mine = Robolectric.buildActivity(BusinessCardDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BusinessCardDetailActivity.class).putExtra("myself", true))
                .setup().get();
        // A one-slot array, because the lambda cannot assign a local variable but must keep the
        // intent it found.
        Intent[] next = new Intent[1];
        MainServer.await("the card form", () -> (next[0] = shadowOf(mine).getNextStartedActivity()) != null);
        assertEquals(MyCardActivity.class.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(MyCardActivity.class, next[0]).setup().get();
    }

    @Test
    public void aCardIsAddedEditedCollectedListedAndUncollected() throws Exception {
        // logIn returns the new user's id, used later as "carduserid" to open this card as another
        // user.
        String owner = MainServer.logIn(server, "13800000131", "secret1", "Carla");
        MyCardActivity form = openMyCardForm();
        type(form, R.id.name_edit, "Carla Reyes");
        type(form, R.id.title_edit, "Engineer");
        type(form, R.id.email_edit, "carla@example.org");
        type(form, R.id.phone_edit, "13800000131");
        type(form, R.id.company_edit, "Heatworks");
        pickIndustry(form);
        // Saving finishes the form, which the next line waits for before the server is asked for
        // the card.
        form.findViewById(R.id.next_step_btn).performClick();
        MainServer.await("the card to be saved", form::isFinishing);
        JSONObject card = myCard();
        assertEquals("Carla Reyes", card.getString("name"));
        assertEquals("Heatworks", card.getString("company"));

        // Edit: the form opens filled with the saved card, and a change is saved to it.
        MyCardActivity edit = Robolectric.buildActivity(MyCardActivity.class).setup().get();
        MainServer.await("the card to load", () -> "Carla Reyes".equals(((TextView) edit.findViewById(R.id.name_edit)).getText().toString()));
        type(edit, R.id.title_edit, "Lead engineer");
        edit.findViewById(R.id.next_step_btn).performClick();
        MainServer.await("the change to be saved", edit::isFinishing);
        assertEquals("Lead engineer", myCard().getString("title"));
        // Editing keeps the card's id, so the change updated the first card rather than adding a
        // second one.
        assertEquals(card.getString("id"), myCard().getString("id"));

        // Another user collects the card from its detail screen.
        MainServer.logIn(server, "13800000132", "secret1", "Colin");
        BusinessCardDetailActivity detail = Robolectric.buildActivity(BusinessCardDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BusinessCardDetailActivity.class).putExtra("carduserid", owner))
                .setup().get();
        Button collect = detail.findViewById(R.id.next_step_btn);
        // The button shows only once the card has loaded, so its text is read after this wait.
        MainServer.await("the collect button", () -> collect.getVisibility() == View.VISIBLE);
        assertEquals(InternationalizationHelper.getString("CARD_CARDCOLLECT"), collect.getText().toString());
        assertEquals("Lead engineer", ((TextView) detail.findViewById(R.id.job_content_view)).getText().toString());
        besideItsLabelOnScreen(detail, R.id.phonetext, R.id.phoneContentView, "13800000131");
        detail.findViewById(R.id.phoneContentView).performClick();
        // The dialled number is the one shown, with +86 put before it.
        assertEquals("tel:+8613800000131", shadowOf(detail).getNextStartedActivity().getDataString()); // dials the number shown
        besideItsLabelOnScreen(detail, R.id.emailtext, R.id.emailtextContenView, "carla@example.org");
        collect.performClick();
        MainServer.await("the card to be collected", detail::isFinishing);

        // It is in his card clip, opened from the contacts' add menu.
        BusinessCardListActivity clip = Robolectric.buildActivity(BusinessCardListActivity.class, openCardClipFromContacts()).setup().get();
        ListView list = findList(clip.getWindow().getDecorView());
        // Waits until exactly one row holds a real item; realRows leaves out positions whose item
        // is null.
        MainServer.await("the clip to list the card", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && realRows(list) == 1);
        JSONArray collected = MainServer.post(server, "/card/list", "access_token=" + token() + "&pageIndex=0&pageSize=100")
                .getJSONArray("data");
        assertEquals(1, collected.size());

        // Opened from the clip (as its rows open it), the card shows as collected and is uncollected.
        JSONObject row = collected.getJSONObject(0);
        // The same extras a clip row passes, so the screen opens in its collected state and offers
        // to cancel.
        BusinessCardDetailActivity again = Robolectric.buildActivity(BusinessCardDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BusinessCardDetailActivity.class)
                        .putExtra("cardid", row.getString("cardId")).putExtra("isdetail", true)
                        .putExtra("carduserid", row.getString("cardUserId"))).setup().get();
        Button cancel = again.findViewById(R.id.next_step_btn);
        MainServer.await("the uncollect button", () -> InternationalizationHelper.getString("CARD_CARDCANCEL").equals(cancel.getText().toString()));
        cancel.performClick();
        MainServer.await("the card to be uncollected", again::isFinishing);
        assertTrue(MainServer.post(server, "/card/list", "access_token=" + token() + "&pageIndex=0&pageSize=100")
                .getJSONArray("data").isEmpty());
    }

    /** A card's value reads right of its label on the label's row, on screen once the screen is scrolled to it. */
    private static void besideItsLabelOnScreen(Activity a, int labelId, int valueId, String text) {
        // Checks text, then geometry: for example, a label at x=16 and 80 wide needs its value to
        // start at x 96 or more, with both tops at the same y.
        View label = a.findViewById(labelId);
        TextView value = a.findViewById(valueId);
        assertTrue(value.getText().toString().contains(text));
        ScrollView scroll = Screens.find(a.getWindow().getDecorView(), ScrollView.class);
        // Scrolls so the value's row is at the top of the view when the screen has a ScrollView;
        // without it a value far down could fail the visibility check below.
        if (scroll != null) {
            scroll.scrollTo(0, ((View) value.getParent()).getTop());
        }
        int[] l = new int[2];
        int[] v = new int[2];
        label.getLocationInWindow(l);
        value.getLocationInWindow(v);
        assertTrue("a value not right of its label on its row", l[1] == v[1] && l[0] + label.getWidth() <= v[0]);
        Rect seen = new Rect();
        // The visible rect must be as tall as the view, so a value only partly shown also fails.
        assertTrue("a value off screen", value.getGlobalVisibleRect(seen) && seen.height() == value.getHeight());
    }

    private static Intent openCardClipFromContacts() {
        // Made visible so the screen is laid out and the popup menu has a window to show against.
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        contacts.findViewById(R.id.iv_common_add).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The menu item is found by its localized label, because its view is reached by text
        // rather than by id.
        String label = InternationalizationHelper.getString("BUSINESSCARDCLIP");
        TextView item = findText(menu.getContentView(), label);
        assertNotNull("the card clip item", item);
        item.performClick();
        Intent next = shadowOf(contacts).getNextStartedActivity();
        assertEquals(BusinessCardListActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Depth first, children in order: the first matching TextView is returned, or null if none
     * matches.
     */
    private static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Counts the positions whose item is not null, so rows without an item are not taken as cards.
     */
    private static int realRows(ListView list) {
        int rows = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) != null) {
                rows++;
            }
        }
        return rows;
    }

    /**
     * Depth first, children in order: returns the first ListView found, or null if there is none.
     */
    private static ListView findList(View root) {
        if (root instanceof ListView) {
            return (ListView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The phone's camera: a picture taken is this photo. */
    @Implements(Camera.class)
    public static class CardCamera extends ShadowCamera {
        /**
         * Static, as Robolectric creates the shadow instances itself; a test sets it before the
         * picture is taken.
         */
        static byte[] photo;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Hands the photo straight to the JPEG callback with no camera; the shutter and raw
            // callbacks are never called.
            jpeg.onPictureTaken(photo, null);
        }
    }

    /** A photo of a paper card: a PNG whose text layer reads this text. */
    private static byte[] cardPhoto(String text) throws IOException {
        // A 40 by 24 black PNG with a tEXt chunk holding the text under the keyword "Comment".
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 24, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] b = png.toByteArray();
        // Chunk type and data; the CRC is computed over these bytes, as the PNG format requires.
        byte[] chunk = ("tEXtComment\0" + text).getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(chunk);
        // The 8-byte signature and the 25-byte IHDR chunk fill the first 33 bytes, so the chunk
        // goes in right after IHDR; its length field counts the data only, chunk.length minus the
        // 4 type bytes, and the buffer grows by that length field plus the 4-byte CRC.
        return ByteBuffer.allocate(b.length + chunk.length + 8).put(b, 0, 33).putInt(chunk.length - 4).put(chunk)
                .putInt((int) crc.getValue()).put(b, 33, b.length - 33).array();
    }

    @Test
    @Config(shadows = CardCamera.class)
    public void aScannedCardWithFieldsMissingIsSavedAndShown() throws Exception {
        MainServer.logIn(server, "13800000134", "secret1", "Bea");
        // Lines the scan is expected to read as name and title, plus an email; there is no
        // business line.
        CardCamera.photo = cardPhoto("Name: Bea Stone\nTitle: Beekeeper\nbea@example.org");
        AddCardScanActivity scan = Robolectric.buildActivity(AddCardScanActivity.class).setup().get();
        // Called by hand so the activity sets up its camera on the preview's holder, as it would
        // when the surface appears.
        scan.surfaceCreated(((SurfaceView) scan.findViewById(R.id.cardscan_surface_preview)).getHolder());
        scan.findViewById(R.id.cardscan_takephoto).performClick();
        scan.findViewById(R.id.tv_title_right).performClick(); // Confirm
        // Once saved, the scan screen starts another screen, which is the sign the card is on the
        // server.
        MainServer.await("the card to be saved", () -> shadowOf(scan).getNextStartedActivity() != null);
        JSONObject card = myCard();
        assertEquals("Bea Stone", card.getString("name"));
        assertEquals("", card.getString("business")); // a field the scan does not send reads empty

        BusinessCardDetailActivity mine = Robolectric.buildActivity(BusinessCardDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BusinessCardDetailActivity.class).putExtra("myself", true))
                .setup().get();
        TextView job = mine.findViewById(R.id.job_content_view);
        // My own card screen shows the title the scan read.
        MainServer.await("my card", () -> "Beekeeper".equals(job.getText().toString()));
    }

    @Test
    public void aCardWithoutEmailIsNotSaved() throws Exception {
        MainServer.logIn(server, "13800000133", "secret1", "Nora");
        MyCardActivity form = openMyCardForm();
        type(form, R.id.name_edit, "Nora");
        type(form, R.id.phone_edit, "13800000133");
        // The email field is left empty, so saving must stop with an error on that field.
        form.findViewById(R.id.next_step_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(((EditText) form.findViewById(R.id.email_edit)).getError());
        assertFalse(form.isFinishing());
        // The server holds no card for Nora at all.
        assertNull(myCard());
    }

    /** A finger put down and lifted on the middle of a view, as the screen hands it on. */
    private static void tap(Activity a, View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Aims at the view's centre in window coordinates, for example a 200 by 40 view at (100,
        // 300) is tapped at (200, 320).
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Sent through the decor view, so the touch reaches the view by hit-testing as a real one
        // would, not by calling its click listener directly.
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Lifted 50 ms after going down, a short press rather than a long one.
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click the view posts when the finger is lifted.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aTapOnACardsQrCodeOrMomentsLabelOpensItsScreen() throws Exception {
        String owner = MainServer.logIn(server, "13800000135", "secret1", "Dora");
        // The card is stored through the API with only a name and an email, with no form in
        // between.
        MainServer.post(server, "/card/add", "access_token=" + token() + "&name=Dora&email=dora@example.org");
        MainServer.logIn(server, "13800000136", "secret1", "Eli");
        BusinessCardDetailActivity detail = Robolectric.buildActivity(BusinessCardDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BusinessCardDetailActivity.class).putExtra("carduserid", owner))
                .setup().visible().get();
        TextView title = detail.findViewById(R.id.tv_title_center);
        // The title shows the owner's name once the card has loaded.
        MainServer.await("the card's owner", () -> "Dora".equals(title.getText().toString()));

        tap(detail, detail.findViewById(R.id.codetext));
        Intent code = shadowOf(detail).getNextStartedActivity();
        assertNotNull("QR code opened nothing", code);
        assertEquals(QRcodeActivity.class.getName(), code.getComponent().getClassName());
        // The QR screen takes the owner's id under "userid"; the Moments screen below takes it
        // under "userId".
        assertEquals(owner, code.getStringExtra("userid"));

        tap(detail, detail.findViewById(R.id.friendtext));
        Intent moments = shadowOf(detail).getNextStartedActivity();
        assertNotNull("Moments opened nothing", moments);
        assertEquals(BusinessCircleActivity.class.getName(), moments.getComponent().getClassName());
        assertEquals(owner, moments.getStringExtra("userId"));
    }

    @Test
    public void eachLabelOfMyCardStandsBesideItsFieldAboveDone() throws Exception {
        MainServer.logIn(server, "13800000134", "secret1", "Lena");
        MyCardActivity form = openMyCardForm();
        ShadowLooper.idleMainLooper();
        // Parallel arrays: the label at index i belongs to the field at the same index.
        int[] labels = {R.id.industry_text_view, R.id.name_text, R.id.title_text, R.id.depart_text, R.id.email_text,
                R.id.phone_text, R.id.call_text, R.id.company_text, R.id.address_text, R.id.net_address_text};
        int[] fields = {R.id.industry_edit, R.id.name_edit, R.id.title_edit, R.id.depart_edit, R.id.email_edit,
                R.id.phone_edit, R.id.call_edit, R.id.company_edit, R.id.address_edit, R.id.net_address_edit};
        int[] label = new int[2];
        int[] field = new int[2];
        int[] done = new int[2];
        form.findViewById(R.id.next_step_btn).getLocationInWindow(done);
        form.findViewById(R.id.content_2u).getLocationInWindow(label);
        // The id line must also sit above the Done button.
        assertTrue("the id line below Done", label[1] < done[1]);
        for (int i = 0; i < labels.length; i++) {
            View l = form.findViewById(labels[i]);
            View f = form.findViewById(fields[i]);
            l.getLocationInWindow(label);
            f.getLocationInWindow(field);
            assertTrue("a label not left of its field", label[0] + l.getWidth() <= field[0]);
            // The two vertical ranges overlap: a label from y 100 to 140 shares a row with a field
            // from 110 to 160, but not with one from 150 to 190.
            assertTrue("a label not on its field's row", label[1] < field[1] + f.getHeight() && field[1] < label[1] + l.getHeight());
            assertTrue("a label below Done", label[1] < done[1]);
        }
    }
}
