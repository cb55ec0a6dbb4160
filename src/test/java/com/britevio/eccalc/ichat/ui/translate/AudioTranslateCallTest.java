/*
 * Drives a two-sided audio-translate call through Robolectric, with one XMPP server for the whole
 * class and a fresh ChatWorld per test that logs in and brings the friend online. An outgoing call
 * runs from ChatActivity to AudioTranslateActivity, where pick sets both languages through
 * SelectFlagActivity. Once the friend sends an acceptance, the call moves on to
 * NewAudioTranslateDetailActivity. The Microphone shadow supplies the recorded bytes and a
 * loud-then-quiet amplitude pattern. listen advances the main looper and the wall clock together
 * so the recorder's polling sees both. The tests pick out what the friend receives by message type
 * number and fetch uploaded audio over HTTP to compare it byte for byte.
 */
package com.britevio.eccalc.ichat.ui.translate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaRecorder;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.Screens;
import com.britevio.eccalc.ichat.bean.LangBean;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.chat.ChatWorld;
import com.britevio.eccalc.ichat.session.MultipartUploader;
import com.britevio.eccalc.ichat.ui.MainActivity;
import com.britevio.eccalc.ichat.ui.message.ChatActivity;
import com.britevio.eccalc.ichat.ui.tool.SelectFlagActivity;
import com.britevio.eccalc.ichat.util.DesCryptoUtils;
import com.britevio.eccalc.ichat.util.DeviceIdHasher;
import com.britevio.eccalc.ichat.util.SharedPrefsUtils;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * An audio-translate call between "me" (the app, logged in on its log-in screen) and the friend's
 * phone (a plain XMPP client on prosody). The invitation, ringing and acceptance go over XMPP; what is
 * said is recorded (Robolectric's recorder shadow, which here hears "i love you") and uploaded to the
 * API replacement's /translate/audio; the recording goes to the other side in a type-30 message with the
 * words recognised and their translation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTranslateCallTest.Microphone.class)
public class AudioTranslateCallTest {

    /** The phone's microphone: the first second of listening is speech ("i love you", AMR-NB), then it is quiet. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Loaded once when the class initialises, and every stop writes these same bytes, so each
         * test can compare what reached the friend against Microphone.SAID exactly.
         */
        static final byte[] SAID = said();
        /**
         * Counts amplitude polls. It is static and shared by every recorder, so setUp resets it to
         * 0 and a test can set it to 10 to start in silence.
         */
        static int ticks;

        private static byte[] said() {
            try (InputStream in = Microphone.class.getResourceAsStream("/i-love-you.amr")) {
                return in.readAllBytes();
            } catch (IOException e) {
                // A static initialiser cannot throw a checked exception, so the IOException is
                // wrapped in an unchecked error.
                throw new AssertionError(e);
            }
        }

        @Implementation
        protected int getMaxAmplitude() {
            // The post-increment compares the count before adding one. Polls 0 to 9 answer 20000
            // and every later poll answers 10, which at one poll per 100 ms is the one loud
            // second.
            return ticks++ < 10 ? 20000 : 10;
        }

        @Implementation
        @Override
        protected void stop() {
            // Writes SAID to the path the app set as its output before the recorder's own stop
            // runs. The file is therefore complete by the time stop returns to the app.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(SAID);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            super.stop();
        }
    }

    /**
     * Shared by all tests and started and stopped by the class hooks, while world is rebuilt for
     * each test.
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
        // Granting RECORD_AUDIO and CAMERA up front lets the screens' permission checks pass
        // without any dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        // The phone plays its dial tone (assets/dial.mp3).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // ticks outlives a test because it is static, so it is reset here before the next call
        // listens.
        Microphone.ticks = 0;
        world.logInAndConnect();
        world.friendOnline();
        // The screens the log-in opened.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drained
        }
    }

    @After
    public void tearDown() {
        // Only the per-test world is stopped here; the XMPP server keeps running until stopXmpp.
        world.stop();
    }

    /** Picks the language of this name for one side of the call. */
    private static void pick(AudioTranslateActivity calling, int side, String name) {
        // Clicking a side's language view starts the picker. Its Intent is taken and used to build
        // SelectFlagActivity, and the picker's result is then handed back to the calling screen.
        calling.findViewById(side).performClick();
        Intent open = shadowOf(calling).getNextStartedActivity();
        SelectFlagActivity picker = Robolectric.buildActivity(SelectFlagActivity.class, open).setup().get();
        ListView flags = picker.findViewById(R.id.flag_list_view);
        for (int i = 0; i < flags.getAdapter().getCount(); i++) {
            // The loop does not break, so every row whose getLang equals the name gets clicked.
            if (name.equals(((LangBean) flags.getAdapter().getItem(i)).getLang())) {
                flags.performItemClick(null, i, i);
            }
        }
        picker.findViewById(R.id.tv_title_right).performClick();
        // Passing the same Intent that was started lets Robolectric match the result to the
        // request that opened the picker.
        shadowOf(calling).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Calls the friend from the chat's audio-translate button, from English into Chinese; the friend's phone accepts. */
    private NewAudioTranslateDetailActivity callAndGetAccepted() throws Exception {
        Intent open = new Intent(MyApplication.getAppContext(), ChatActivity.class);
        open.putExtra("friend_user_id", world.friendId);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        chat.clickAudioTranslate();
        Intent started = shadowOf(chat).getNextStartedActivity();
        assertEquals(AudioTranslateActivity.class.getName(), started.getComponent().getClassName());
        AudioTranslateActivity calling = Robolectric.buildActivity(AudioTranslateActivity.class, started).setup().get();
        ChatWorld.await("the core service", () -> true);
        pick(calling, R.id.localLanguage_view, "English");
        pick(calling, R.id.remoteLanguage_view, "Chinese");
        calling.findViewById(R.id.view_call_incall_audio_imageButton_call).performClick();
        // Type 130 is the invitation, and it carries the codes of the two picked languages: en for
        // English in clang and zh for Chinese in textlang.
        JSONObject invite = world.friendReceives(130);
        assertNotNull("the friend's phone got no audio-translate invitation", invite);
        assertEquals("en", invite.getString("clang"));
        assertEquals("zh", invite.getString("textlang"));

        // A type-132 body stands for the friend's phone accepting the call.
        world.friendSends(world.body(132, "accepted", "p-accept"));

        // peekNextStartedActivity does not consume the Intent, so the getNextStartedActivity call
        // right after still returns it.
        ChatWorld.await("the talking screen", () -> shadowOf(calling).peekNextStartedActivity() != null);
        Intent talking = shadowOf(calling).getNextStartedActivity();
        assertEquals(NewAudioTranslateDetailActivity.class.getName(), talking.getComponent().getClassName());
        // The calling screen finishes itself once it hands over to the talking screen.
        assertTrue(calling.isFinishing());
        NewAudioTranslateDetailActivity screen = Robolectric.buildActivity(NewAudioTranslateDetailActivity.class,
                talking).setup().get();
        ChatWorld.await("the core service", () -> true);
        return screen;
    }

    /** Lets the microphone be listened to for this long (the recorder looks at it every 100 ms, by the wall clock). */
    private static void listen(long millis) throws InterruptedException {
        // Each round idles the main looper 100 ms of virtual time and then sleeps 100 ms of real
        // time, so both clocks move together. For example, listen(2500) makes 25 rounds.
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    private static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies 4096-byte chunks until read stops returning a positive count, which happens
            // at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void whatIsSaidReachesTheFriendWithItsWordsAndTheirTranslation() throws Exception {
        NewAudioTranslateDetailActivity screen = callAndGetAccepted();

        // 2500 ms covers the ten loud polls and about fifteen quiet ones after them.
        listen(2500);

        // The server keeps the recording as it was said and hears its words: the friend gets both.
        JSONObject said = world.friendReceives(30);
        assertNotNull("the friend got nothing of what was said", said);
        assertEquals("i love you", said.getString("originalText"));
        assertEquals("我爱你", said.getString("targetText"));
        // content holds the address of the uploaded recording, and the bytes served there must
        // equal the bytes the Microphone shadow wrote.
        assertArrayEquals("the friend cannot hear what was said", Microphone.SAID, fetch(said.getString("content")));
        ChatContentView list = screen.findViewById(R.id.chat_content_view);
        // The first row of the talking screen's list is the message this side sent.
        assertTrue("my words stand on the friend's side", ((ChatMessage) list.getChatContentAdapter().getItem(0)).isMySend());

        // A type-134 body is the friend hanging up.
        world.friendSends(world.body(134, "hung up", "p-hang-up"));
        ChatWorld.await("the friend's hang-up closing the screen", screen::isFinishing);
    }

    @Test
    public void whatIsSaidWithEncryptionOnReachesTheFriendReadableWithTheMessageKey() throws Exception {
        // The user has turned encryption on.
        SharedPrefsUtils.putString(MyApplication.getAppContext(), "isEncrypt", "true");
        NewAudioTranslateDetailActivity screen = callAndGetAccepted();

        listen(2500);

        JSONObject said = world.friendReceives(30);
        assertNotNull("the friend got nothing of what was said", said);
        // With encryption on, the message is flagged with 1, and its content is the audio address
        // DES-encrypted with DesCryptoUtils.MESSAGE_KEY.
        assertEquals(1, said.getIntValue("isEncrypt"));
        String address = DesCryptoUtils.decryptDes(said.getString("content"), DesCryptoUtils.MESSAGE_KEY);
        assertArrayEquals("the friend cannot hear what was said", Microphone.SAID, fetch(address));

        world.friendSends(world.body(134, "hung up", "p-hang-up"));
        ChatWorld.await("the friend's hang-up closing the screen", screen::isFinishing);
    }

    @Test
    public void hangingUpBeforeCallingClosesTheScreen() throws Exception {
        Intent open = new Intent(MyApplication.getAppContext(), ChatActivity.class);
        open.putExtra("friend_user_id", world.friendId);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        chat.clickAudioTranslate();
        AudioTranslateActivity calling = Robolectric.buildActivity(AudioTranslateActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        ChatWorld.await("the core service", () -> true);
        // Hanging up before the call button is pressed sends nothing to the friend and only closes
        // the calling screen.
        calling.findViewById(R.id.view_call_incall_audio_imageButton_hang).performClick();
        assertTrue(calling.isFinishing());
    }

    @Test
    public void theFriendLeavingByBackClosesTheScreen() throws Exception {
        NewAudioTranslateDetailActivity screen = callAndGetAccepted();
        // The friend's talking screen sends 133 when the friend leaves it by Back.
        world.friendSends(world.body(133, "left", "p-back"));
        ChatWorld.await("the friend's leaving closing the screen", screen::isFinishing);
    }

    @Test
    public void anIncomingCallNobodyAnswersStopsRingingAfterThirtySeconds() throws Exception {
        // The controller is kept, not just the activity, so the screen can be destroyed at the
        // end.
        ActivityController<AudioTranslateReceiveActivity> ring = Robolectric.buildActivity(
                AudioTranslateReceiveActivity.class, ringingFor("p-unanswered")).setup();

        // The ring times out by the wall clock.
        Thread.sleep(29000);
        // After 29 real seconds the screen must still be open. The await that follows then waits
        // past the 30-second mark for it to close.
        assertFalse("the screen closed before its time", ring.get().isFinishing());
        ChatWorld.await("the unanswered screen to close", ring.get()::isFinishing);
        ring.destroy();
    }

    /** On the main screen, the friend invites me to an audio-translate call (English to Chinese): my phone rings. */
    private Intent ringingFor(String packetId) throws Exception {
        // The incoming invitation is sent while the main screen is set up, and the ring screen is
        // then read from the application's started activities.
        Robolectric.buildActivity(MainActivity.class).setup();
        ChatWorld.await("the main screen", () -> true);
        JSONObject invite = world.body(130, "invite", packetId);
        invite.put("clang", "en");
        invite.put("textlang", "zh");
        world.friendSends(invite);

        // Type 131 is the ringing notice the app sends back to the friend.
        assertNotNull("the friend's phone heard no ringing", world.friendReceives(131));
        Intent ringing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no incoming-call screen", ringing);
        assertEquals(AudioTranslateReceiveActivity.class.getName(), ringing.getComponent().getClassName());
        return ringing;
    }

    @Test
    public void anIncomingCallShowsTheFriendsRecording() throws Exception {
        // Starting the counter at 10 makes every poll answer the quiet amplitude.
        Microphone.ticks = 10; // "me" says nothing here
        Intent ringing = ringingFor("p-invite");
        AudioTranslateReceiveActivity ring = Robolectric.buildActivity(AudioTranslateReceiveActivity.class, ringing)
                .setup().get();
        ChatWorld.await("the core service", () -> true);
        ring.findViewById(R.id.view_call_trying_imageButton_pick).performClick();
        assertNotNull("the friend's phone got no acceptance", world.friendReceives(132));
        NewAudioTranslateDetailActivity screen = Robolectric.buildActivity(NewAudioTranslateDetailActivity.class,
                shadowOf(ring).getNextStartedActivity()).setup().get();
        ChatWorld.await("the core service", () -> true);

        // The friend's app uploads what the friend said and sends its address.
        JSONObject login = world.post("/user/login", "areaCode=86&telephone=" + ChatWorld.FRIEND_PHONE
                + "&password=" + DeviceIdHasher.hash(ChatWorld.PASSWORD));
        // Plays the friend's app: it writes SAID to a temporary file and gets an access token by
        // logging in as the friend with the hashed password. It then uploads the file as a
        // multipart form with en and zh to translateAudioUrl. The address, the recognised text and
        // the translation from the response become a type-30 message.
        File recording = File.createTempFile("said", ".amr");
        Files.write(recording.toPath(), Microphone.SAID);
        Map<String, String> form = new HashMap<>();
        form.put("access_token", login.getJSONObject("data").getString("access_token"));
        form.put("origLanguageCode", "en");
        form.put("destLanguageCode", "zh");
        JSONObject upload = JSON.parseObject(new MultipartUploader().postMultipartForm(
                MyApplication.getInstance().getConfig().translateAudioUrl, form,
                Collections.singletonList(recording.getPath())));
        String address = upload.getJSONObject("data").getString("audioUrl");
        JSONObject translated = world.body(30, address, "p-said");
        translated.put("originalText", upload.getJSONObject("data").getString("origText"));
        translated.put("targetText", upload.getJSONObject("data").getString("destText"));
        world.friendSends(translated);

        ChatContentView list = screen.findViewById(R.id.chat_content_view);
        // The condition waits for exactly one row whose ChatMessage has a local file path; the
        // bytes at that path are then compared with SAID.
        ChatWorld.await("the friend's recording on the screen", () -> list.getChatContentAdapter().getCount() == 1
                && ((ChatMessage) list.getChatContentAdapter().getItem(0)).getFilePath() != null);
        ChatMessage shown = (ChatMessage) list.getChatContentAdapter().getItem(0);
        assertEquals(address, shown.getContent());
        assertEquals(world.friendId, shown.getFromUserId());
        assertArrayEquals(Microphone.SAID, Files.readAllBytes(new File(shown.getFilePath()).toPath()));
        // The list is measured and laid out so its rows exist as views before their texts are
        // read.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        // The row shows the recognised words and their translation on separate lines with a dash
        // line between them.
        assertTrue(Screens.texts(screen).toString(), Screens.texts(screen).contains("i love you\n—\n我爱你"));

        // The hang-up button closes the screen at once and sends the friend a type-134 message.
        screen.findViewById(R.id.calloffbtn).performClick();
        assertTrue(screen.isFinishing());
        assertNotNull("the friend's phone got no hang-up", world.friendReceives(134));
    }
}
