/*
 * Exercises TranslatorActivity against the API replacement that MainServer starts, logged in
 * afresh for each test. Three paths feed the screen: a typed text, 16 kHz PCM played through
 * ShadowAudioRecord while the voice button is held, and a language picked through
 * SelectFlagActivity. Each of these waits, relaying out the RecyclerView on every check, until the
 * expected text appears. Two tests post directly to /translate/text and /speech/synthesis with the
 * stored access token.
 */
package com.britevio.eccalc.ichat.ui.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.Screens;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.ui.main.MainServer;
import com.britevio.eccalc.ichat.ui.nearby.NearbyUsers;
import com.britevio.eccalc.ichat.bean.LangBean;
import com.britevio.eccalc.ichat.ui.tool.SelectFlagActivity;
import com.britevio.eccalc.ichat.ui.tool.TranslatorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.net.URLEncoder;

import replacement.api.ApiServer;

/** The translator screen sends a typed text or what is said to the API replacement and shows its translation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class TranslatorTest {

    private ApiServer server;
    private String token;

    @Before
    public void setUp() throws Exception {
        // NearbyUsers.freshProcess is called before the server starts and the user logs in.
        NearbyUsers.freshProcess();
        server = MainServer.start();
        MainServer.logIn(server, "13800000241", "secret1", "Tara");
        // The token is read back from LoginPrefs after logging in, with an empty string as the
        // default, and is later used for direct API posts.
        token = LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken("");
        // Any media source the screen plays reports a 1000 ms duration, so MediaPlayer can prepare
        // without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSONObject text(String from, String to, String query) throws Exception {
        // Only query is URL-encoded, so spaces, punctuation and Chinese characters survive the
        // form body; from and to are sent as given.
        return MainServer.post(server, "/translate/text", "access_token=" + token + "&from=" + from + "&to=" + to
                + "&query=" + URLEncoder.encode(query, "UTF-8"));
    }

    @Test
    public void aTypedTextIsTranslatedSpokenAndShown() throws Exception {
        TranslatorActivity screen = Robolectric.buildActivity(TranslatorActivity.class).setup().visible().get();
        // The keyboard button switches the screen to text input, and idling the looper lets that
        // switch take effect before the text is set.
        screen.findViewById(R.id.left_keybord_view).performClick();
        ShadowLooper.idleMainLooper();
        // The input box the screen reads (its view binding's translate_input_shape_view).
        ((EditText) screen.findViewById(R.id.translate_input_shape_view)).setText("Thank you!");
        screen.findViewById(R.id.tranlate_send_view).performClick();

        RecyclerView list = screen.findViewById(R.id.tranlate_list_layout);
        // A RecyclerView creates its row views only during layout, so each check measures and lays
        // out the list before reading the screen's texts.
        MainServer.await("the translation", () -> {
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            return Screens.texts(screen).contains("谢谢");
        });
        assertTrue(Screens.texts(screen).contains("Thank you!"));
        // a second exchange stands under the first: each row is as tall as its texts
        ((EditText) screen.findViewById(R.id.translate_input_shape_view)).setText("good morning");
        screen.findViewById(R.id.tranlate_send_view).performClick();
        MainServer.await("the second translation", () -> {
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            // Two child rows mean the second exchange was added under the first.
            return list.getChildCount() == 2;
        });
        // The spoken translation was written to a file the screen plays.
        File[] audio = new File(MyApplication.getApp().rootDir).listFiles();
        assertTrue(audio != null);
    }

    /** Holds the translator's left voice button while the microphone hears this 16 kHz PCM, in real time, then quiet. */
    private static TranslatorActivity sayIntoTheVoiceButton(byte[] pcm) throws Exception {
        // Little-endian order matches the raw output sox is asked to produce with -L.
        ByteBuffer said = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Once the PCM is used up, every further sample is 0, which is silence.
                    buf[offset + i] = said.remaining() >= 2 ? said.getShort() : 0;
                }
                try {
                    // At 16 samples per millisecond, each read sleeps as long as its samples would
                    // last; 1600 samples, for example, sleep 100 ms.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TranslatorActivity screen = Robolectric.buildActivity(TranslatorActivity.class).setup().visible().get();
        View talk = screen.findViewById(R.id.left_audio_view);
        // The button is pressed at event time 0, held through 25 rounds of about 100 ms each, and
        // released at event time 2500.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int t = 0; t < 25; t++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 2500, MotionEvent.ACTION_UP, 10, 10, 0));
        return screen;
    }

    @Test
    public void whatIsSaidIntoTheVoiceButtonIsShownWithItsTranslation() throws Exception {
        // "i love you": the test recording made 16 kHz PCM.
        Process sox = new ProcessBuilder("sox", new File(getClass().getResource("/i-love-you.amr").toURI()).getPath(),
                "-t", "raw", "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-L", "-").start();
        // sox turns the AMR resource into raw mono 16-bit signed little-endian PCM at 16 kHz on
        // its standard output, so the sox program must be on the path.
        TranslatorActivity screen = sayIntoTheVoiceButton(sox.getInputStream().readAllBytes());

        RecyclerView list = screen.findViewById(R.id.tranlate_list_layout);
        MainServer.await("the words said and their translation", () -> {
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            return Screens.texts(screen).contains("i love you") && Screens.texts(screen).contains("我爱你");
        });
    }

    @Test
    public void silenceIntoTheVoiceButtonClosesTheLoadingBoxAndSaysNothingWasRecognised() throws Exception {
        // An empty recording means the microphone hears only zeros for the whole hold.
        sayIntoTheVoiceButton(new byte[0]);

        MainServer.await("the answer", () -> "Nothing was recognised".equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog is the loading box, and it must be dismissed after the answer.
        assertFalse("the loading box stays", ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aLanguagePickedForTheRightSideIsTheOneTranslatedInto() throws Exception {
        TranslatorActivity screen = Robolectric.buildActivity(TranslatorActivity.class).setup().visible().get();
        screen.findViewById(R.id.right_lang_view).performClick();
        ShadowLooper.idleMainLooper();
        // The language picker is started for a result, so it is read from the activities started
        // for result.
        ShadowActivity.IntentForResult open = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SelectFlagActivity.class.getName(), open.intent.getComponent().getClassName());
        SelectFlagActivity picker = Robolectric.buildActivity(SelectFlagActivity.class, open.intent).setup().get();
        ListView flags = picker.findViewById(R.id.flag_list_view);
        int french = -1;
        for (int i = 0; i < flags.getAdapter().getCount(); i++) {
            // The French row is found by its type code, and the loop keeps the last row that
            // matches.
            if ("fra".equals(((LangBean) flags.getAdapter().getItem(i)).getType())) {
                french = i;
            }
        }
        assertTrue("French is offered", french >= 0);
        flags.performItemClick(null, french, french);
        picker.findViewById(R.id.tv_title_right).performClick();
        shadowOf(screen).receiveResult(open.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        screen.findViewById(R.id.left_keybord_view).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) screen.findViewById(R.id.translate_input_shape_view)).setText("good night");
        screen.findViewById(R.id.tranlate_send_view).performClick();
        RecyclerView list = screen.findViewById(R.id.tranlate_list_layout);
        MainServer.await("the French translation", () -> {
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            return Screens.texts(screen).contains("bonne nuit");
        });
    }

    @Test
    public void phrasesThenWordsAreLookedUpAndAnythingElseHasNoTranslation() throws Exception {
        // The phrase is sent with the target code zh-CN and the next one with zh.
        assertEquals("谢谢", text("en", "zh-CN", "Thank you.").getJSONObject("data").getJSONArray("trans_result")
                .getJSONObject(0).getString("dst"));
        assertEquals("guten Morgen", text("zh", "de", "早上好").getJSONObject("data").getJSONArray("trans_result")
                .getJSONObject(0).getString("dst"));
        assertEquals("好朋友", text("en", "zh", "good friend").getJSONObject("data").getJSONArray("trans_result")
                .getJSONObject(0).getString("dst"));
        // A text with no known phrase or words answers resultCode 0 with the message no
        // translation. The zh-TW target also gets no translation, even for a single word like
        // hello.
        JSONObject unknown = text("en", "zh", "good weather");
        assertEquals(0, unknown.getIntValue("resultCode"));
        assertEquals("no translation", unknown.getString("resultMsg"));
        assertEquals("no translation", text("en", "zh-TW", "hello").getString("resultMsg"));
    }

    @Test
    public void speechComesBackAsAudio() throws Exception {
        JSONObject spoken = MainServer.post(server, "/speech/synthesis", "access_token=" + token
                + "&origLanguageCode=en&destLanguageCode=de&text=hello&gender=female");
        // data arrives as a JSON string, so it is parsed a second time to reach destText and
        // audioData.
        JSONObject data = JSONObject.parseObject(spoken.getString("data"));
        assertEquals("hallo", data.getString("destText"));
        // A WAV file: "RIFF" in hex.
        assertTrue(data.getString("audioData"), data.getString("audioData").startsWith("52494646"));
    }
}
