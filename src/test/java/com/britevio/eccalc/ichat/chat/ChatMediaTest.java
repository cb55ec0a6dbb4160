/*
 * Sends and receives the chat's non-text messages under Robolectric: voice held on the talk
 * button, video, files, photos, locations, cards and a translate call, plus voice and files that
 * come from the friend. Before each test, setUp grants camera, microphone, storage and location
 * permissions, logs in and brings the friend online, so every test starts connected. tearDown
 * waits for background uploads before the world is stopped. Most tests start from tapMore, which
 * opens the bar's more panel and taps an entry by its text key. They then hand each started screen
 * its result through Robolectric's shadows and check what the friend's phone receives. fetch pulls
 * uploaded content back over HTTP so the bytes can be compared.
 */
package com.britevio.eccalc.ichat.chat;

import static com.britevio.eccalc.ichat.Screens.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Address;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.session.MultipartUploader;
import com.britevio.eccalc.ichat.ui.circle.view.GoogleMapPickerActivity;
import com.britevio.eccalc.ichat.ui.location.LocationPickerTest;
import com.britevio.eccalc.ichat.ui.message.ChatActivity;
import com.britevio.eccalc.ichat.ui.nearby.NearbyUsers;
import com.britevio.eccalc.ichat.ui.translate.AudioTranslateActivity;
import com.britevio.eccalc.ichat.util.DeviceIdHasher;
import com.britevio.eccalc.ichat.view.ChatBottomView;
import com.britevio.eccalc.ichat.view.ChatContentView;
import com.britevio.eccalc.ichat.xmpp.XmppServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Voice, video, file, location and card messages, each through the chat screen's own bar. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

    /**
     * Shared by every test of the class, started in startXmpp and stopped in stopXmpp.
     */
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
        // Granted up front so each media path (recorder, camera, storage file dialog, location
        // picker) can proceed without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Logging in and bringing the friend online here means every test may open the chat and
        // send at once.
        world.logInAndConnect();
        world.friendOnline();
    }

    @After
    public void tearDown() {
        // Uploads run on the app's executor: let them end before the world goes.
        ChatWorld.awaitBackgroundWork();
        world.stop();
    }

    private ChatActivity openChat() {
        Intent intent = new Intent(MyApplication.getAppContext(), ChatActivity.class);
        intent.putExtra("friend_user_id", world.friendId);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ChatWorld.await("the chat screen", () -> true);
        return chat;
    }

    /** Taps the entry of the bar's "more" panel that shows this text key. */
    private static void tapMore(ChatActivity chat, String key) {
        ChatBottomView bottom = chat.findViewById(R.id.chat_bottom_view);
        ViewGroup row = (ViewGroup) bottom.getmChatEdit().getParent();
        // Index 3 of the input row is the more button. The panel it opens is the bar's second
        // child, and each of its children is read as a TextView.
        row.getChildAt(3).performClick();
        ViewGroup panel = (ViewGroup) bottom.getChildAt(1);
        for (int i = 0; i < panel.getChildCount(); i++) {
            TextView item = (TextView) panel.getChildAt(i);
            // Entries are matched on their shown text as translated by InternationalizationHelper.
            // A key with no entry fails the test instead of tapping nothing.
            if (item.getText().toString().equals(InternationalizationHelper.getString(key))) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no entry " + key);
    }

    private byte[] fetch(String url) throws Exception {
        // Checks that the address is on the test API server and answers 200, then reads the whole
        // body in 8 KB chunks until read returns 0 or -1.
        assertTrue(url, url.startsWith(world.api.baseUrl()));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void aHeldVoiceRecordingIsUploadedAndTheFriendGetsIt() throws Exception {
        ChatActivity chat = openChat();
        ChatBottomView bottom = chat.findViewById(R.id.chat_bottom_view);
        ViewGroup row = (ViewGroup) bottom.getmChatEdit().getParent();
        row.getChildAt(0).performClick(); // to "hold to talk"
        Button talk = (Button) row.getChildAt(2);
        assertEquals(View.VISIBLE, talk.getVisibility());

        // The press starts recording. The bar makes its recorder and picks an output file at this
        // moment, and the test reads that file's path through reflection.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The microphone (Robolectric's recorder) writes into the file the bar chose.
        Field recorder = ChatBottomView.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        String out = shadowOf((MediaRecorder) recorder.get(bottom)).getOutputPath();
        // The bytes are written straight to that path, and the friend's upload must return exactly
        // these bytes.
        byte[] sound = "RIFF-voice-of-ann".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(out).toPath(), sound);
        // Three seconds between press and release give the timeLen of 3 checked below.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 3000, MotionEvent.ACTION_UP, 10, 10, 0));

        JSONObject got = world.friendReceives(3);
        assertNotNull("the friend got no voice", got);
        assertEquals(3, got.getIntValue("timeLen"));
        assertArrayEquals(sound, fetch(got.getString("content")));
    }

    @Test
    public void aFriendsVoiceMessageTranslatedShowsTheWordsSaidAndTheirTranslation() throws Exception {
        ChatActivity chat = openChat();
        // The friend's phone uploads what was said, in English, and sends it as a voice message.
        JSONObject login = world.post("/user/login", "areaCode=86&telephone=" + ChatWorld.FRIEND_PHONE
                + "&password=" + DeviceIdHasher.hash(ChatWorld.PASSWORD));
        // Uploads with the friend's own login token through the same endpoint the app uses. The
        // oUrl of the first entry of data.others is the address the voice message carries.
        JSONObject upload = JSON.parseObject(new MultipartUploader().postMultipartForm(world.api.baseUrl() + "/upload/file",
                Collections.singletonMap("access_token", login.getJSONObject("data").getString("access_token")),
                Collections.singletonList(new File(getClass().getResource("/i-love-you.amr").toURI()).getPath())));
        JSONObject voice = world.body(3, upload.getJSONObject("data").getJSONArray("others").getJSONObject(0)
                .getString("oUrl"), "p-voice");
        // timeLen and clang give the length and spoken language. The row is expected to read as
        // the length mark with the recognised words under it.
        voice.put("timeLen", 2);
        voice.put("clang", "en-US");
        world.friendSends(voice);
        ChatContentView list = chat.findViewById(R.id.chat_content_view);
        ChatWorld.await("the friend's voice", () -> list.getChatContentAdapter().getCount() == 1);

        // Its Translate entry opens the language list for this message as a voice (type 3); Chinese is picked.
        ForwardTest.chooseFromMenu(chat, "LANG_TRANSLATE");
        ChatActivityTest.chooseLanguage(shadowOf(chat).getNextStartedActivity(), "zh");

        ChatActivityTest.awaitTranslationShown(chat, "▶ 2\"\ni love you", "我爱你");
    }

    @Test
    public void twoFilesOfTheSameNameFromAFriendEachOpenWithTheirOwnContent() throws Exception {
        ChatActivity chat = openChat();
        JSONObject login = world.post("/user/login", "areaCode=86&telephone=" + ChatWorld.FRIEND_PHONE
                + "&password=" + DeviceIdHasher.hash(ChatWorld.PASSWORD));
        Map<String, String> texts = new HashMap<>(); // by the file's address; the two may arrive in either order
        for (String text : new String[]{"minutes of Monday", "minutes of Friday"}) { // each one uploaded as minutes.txt
            // The same file name is rewritten for each upload, so only the returned address tells
            // the two apart; texts maps each address to the words it must open with.
            File doc = new File(chat.getCacheDir(), "minutes.txt");
            Files.write(doc.toPath(), text.getBytes(StandardCharsets.UTF_8));
            JSONObject upload = JSON.parseObject(new MultipartUploader().postMultipartForm(world.api.baseUrl() + "/upload/file",
                    Collections.singletonMap("access_token", login.getJSONObject("data").getString("access_token")),
                    Collections.singletonList(doc.getPath())));
            String url = upload.getJSONObject("data").getJSONArray("others").getJSONObject(0).getString("oUrl");
            texts.put(url, text);
            // Each text gets its own packetId, built from its hash.
            world.friendSends(world.body(9, url, "p-" + text.hashCode()));
        }
        ChatContentView.ChatContentAdapter list = ((ChatContentView) chat.findViewById(R.id.chat_content_view)).getChatContentAdapter();
        ChatWorld.await("both files", () -> list.getCount() == 2);
        // Drains every started activity, so the next one taken after a click is the file viewer.
        while (shadowOf(chat).getNextStartedActivity() != null) {
            // the data download screen the login starts
        }

        for (int i = 0; i < 2; i++) {
            // Builds row i's view and clicks its long-clickable part, which opens the file. The
            // row's message content is its address, which looks up the text that must be shown.
            ForwardTest.longClickable(list.getView(i, null, new ListView(chat))).performClick();
            ChatWorld.await("the file opened", () -> shadowOf(chat).peekNextStartedActivity() != null);
            Intent view = shadowOf(chat).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            try (InputStream in = chat.getContentResolver().openInputStream(view.getData())) {
                assertEquals(texts.get(((ChatMessage) list.getItem(i)).getContent()), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    @Config(shadows = LocationPickerTest.PlaceGeocoder.class)
    public void aVideoFileAndLocationPickedFromTheMorePanelReachTheFriend() throws Exception {
        ChatActivity chat = openChat();
        ShadowActivity screen = shadowOf(chat);

        // Video: the media picker opens the system's chooser; the clip chosen there comes back.
        File clip = new File(chat.getCacheDir(), "clip.mp4");
        byte[] video = "ftyp-mp4-clip".getBytes(StandardCharsets.UTF_8);
        Files.write(clip.toPath(), video);
        tapMore(chat, "JX_Video");
        // The chat starts the media picker for a result. That intent builds a real
        // MediaPickerActivity, whose own chooser gets the clip's file URI back, and the picker's
        // result is then handed to the chat.
        Intent toPicker = screen.getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(
                vn.soltarix.mediapicker.activities.MediaPickerActivity.class, toPicker).setup().get();
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        screen.receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        JSONObject gotVideo = world.friendReceives(6);
        assertNotNull("the friend got no video", gotVideo);
        // fileSize must equal the clip's byte count.
        assertEquals(video.length, gotVideo.getIntValue("fileSize"));
        assertArrayEquals(video, fetch(gotVideo.getString("content")));

        // File: a tap on a file of the storage in the file dialog sends it.
        File doc = new File(Environment.getExternalStorageDirectory(), "minutes.txt");
        byte[] text = "minutes of the meeting".getBytes(StandardCharsets.UTF_8);
        Files.write(doc.toPath(), text);
        tapMore(chat, "JX_File");
        // The file dialog is the latest dialog shown. Its list holds plain names, so minutes.txt
        // is found by equality.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView files = find(dialog.getWindow().getDecorView(), ListView.class);
        int row = -1;
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if ("minutes.txt".equals(files.getAdapter().getItem(i))) {
                row = i;
            }
        }
        assertTrue("the file is not listed", row >= 0);
        // The row index also serves as the item id; no row view is needed for the click.
        files.performItemClick(null, row, row);
        JSONObject gotFile = world.friendReceives(9);
        assertNotNull("the friend got no file", gotFile);
        assertArrayEquals(text, fetch(gotFile.getString("content")));

        // Location, the phone in Paris: the Google map picker sends its place; the chat shows its address.
        NearbyUsers.placePhoneAt(48.8584, 2.2945);
        Address place = new Address(Locale.FRANCE);
        place.setAddressLine(0, "Champ de Mars, Paris");
        LocationPickerTest.PlaceGeocoder.places = Collections.singletonList(place);
        tapMore(chat, "JX_Location");
        Intent toMap = screen.getNextStartedActivityForResult().intent;
        assertEquals(GoogleMapPickerActivity.class.getName(), toMap.getComponent().getClassName());
        Activity map = Robolectric.buildActivity(GoogleMapPickerActivity.class, toMap).setup().get();
        // The map screen's send button sets its result, which is then delivered to the chat as on
        // return from that screen.
        map.findViewById(R.id.map_send_data).performClick();
        screen.receiveResult(toMap, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        JSONObject gotPlace = world.friendReceives(4);
        assertNotNull("the friend got no location", gotPlace);
        // Coordinates arrive as strings in location_x and location_y, and the address arrives in
        // objectId.
        assertEquals("48.8584", gotPlace.getString("location_x"));
        assertEquals("2.2945", gotPlace.getString("location_y"));
        assertEquals("Champ de Mars, Paris", gotPlace.getString("objectId"));
        ChatContentView.ChatContentAdapter list = ((ChatContentView) chat.findViewById(R.id.chat_content_view)).getChatContentAdapter();
        // The last row is the sent location, shown as a pin followed by its address.
        View last = list.getView(list.getCount() - 1, null, null);
        assertEquals("📍 Champ de Mars, Paris", find(last, TextView.class).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decoded for real: an empty one fails
    public void aPhotoTakenAfterACancelledOneIsSentFromItsOwnFile() throws Exception {
        ChatActivity chat = openChat();
        ShadowActivity screen = shadowOf(chat);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Registers a camera activity for ACTION_IMAGE_CAPTURE so the chat finds one to start.
        shadowOf(chat.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(chat.getPackageManager()).addIntentFilterForActivity(camera, capture);

        // The camera is closed without a picture: the empty file fails to compress, quietly.
        tapMore(chat, "JX_Camera");
        Intent cancelled = screen.getNextStartedActivityForResult().intent;
        screen.receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        // The next photo, within the same second, goes to a file of its own.
        tapMore(chat, "JX_Camera");
        Intent taken = screen.getNextStartedActivityForResult().intent;
        Uri out = taken.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Each capture must be given its own output URI, so the second photo is not read from the
        // cancelled one's empty file.
        assertNotEquals(cancelled.getParcelableExtra(MediaStore.EXTRA_OUTPUT), out);
        java.io.ByteArrayOutputStream photo = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        // The photo bytes are written through the content resolver to the URI the chat gave the
        // camera, as a camera would.
        try (java.io.OutputStream to = chat.getContentResolver().openOutputStream(out)) {
            to.write(photo.toByteArray());
        }
        // RESULT_OK with null data: the chat has to read the photo from its own output URI.
        screen.receiveResult(taken, Activity.RESULT_OK, null);

        JSONObject got = world.friendReceives(2);
        assertNotNull("the friend got no photo", got);
        assertArrayEquals(photo.toByteArray(), fetch(got.getString("content")));
    }

    @Test
    public void aCancelledTranslateCallIsShownInAChatThatWasEmpty() throws Exception {
        ChatActivity chat = openChat();
        ChatContentView list = chat.findViewById(R.id.chat_content_view);
        assertEquals(0, list.getChatContentAdapter().getCount());
        // The call screen plays its dial tone (assets/dial.mp3).
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(600000, 0));

        tapMore(chat, "JX_AudioTranslate");
        Activity call = Robolectric.buildActivity(AudioTranslateActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        ChatWorld.await("the core service", () -> true);
        call.findViewById(R.id.view_call_incall_audio_imageButton_call).performClick();
        // Pressing call sends the friend a type 130 invitation. Hanging up before an answer must
        // leave exactly one row, of type 133, in the chat that was empty.
        assertNotNull("the friend got no invitation", world.friendReceives(130));
        call.findViewById(R.id.view_call_incall_audio_imageButton_hang).performClick();

        ChatWorld.await("the cancelled call in the chat", () -> list.getChatContentAdapter().getCount() == 1);
        assertEquals(133, ((ChatMessage) list.getChatContentAdapter().getItem(0)).getType());
    }

    @Test
    public void aFriendsCardChosenInTheCardListIsSent() throws Exception {
        ChatActivity chat = openChat();

        tapMore(chat, "JX_Card");
        // The card list opens as a popup window. The third user is chosen by checking the row
        // whose item equals that name.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView friends = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < friends.getAdapter().getCount(); i++) {
            if ("Cat".equals(friends.getAdapter().getItem(i))) {
                friends.setItemChecked(i, true);
            }
        }
        // The popup's third child is its button bar, and that bar's second child confirms.
        ViewGroup bar = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(2);
        bar.getChildAt(1).performClick(); // confirm

        JSONObject card = world.friendReceives(8);
        assertNotNull("the friend got no card", card);
        // The card names the chosen user in objectId and content.
        assertEquals(world.thirdId, card.getString("objectId"));
        assertEquals("Cat", card.getString("content"));
    }

    @Test
    public void aFileWhoseUploadFailsIsNotSentAndIsMarkedFailed() throws Exception {
        ChatActivity chat = openChat();
        File doc = new File(Environment.getExternalStorageDirectory(), "report.txt");
        Files.write(doc.toPath(), "numbers".getBytes(StandardCharsets.UTF_8));
        world.api.stop(); // the upload server is gone

        tapMore(chat, "JX_File");
        ListView files = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if ("report.txt".equals(files.getAdapter().getItem(i))) {
                files.performItemClick(null, i, i);
            }
        }

        // The last row must be a type 9 message marked STATE_FAILED, and the friend must get no
        // type 9 body at all.
        ChatWorld.await("the failed mark", () -> {
            ChatMessage m = ChatMessageDao.getInstance().getLastChatMessage(world.myId, world.friendId);
            return m != null && m.getType() == 9 && m.getMessageState() == ChatMessage.STATE_FAILED;
        });
        assertNull("a file that was not uploaded went out", world.friendReceives(9));
    }
}
