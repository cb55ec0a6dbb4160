/*
 * Robolectric tests of tag/alias requests on a PushConnection that runs on the main looper. Each
 * test sends a request, advances the looper clock with ShadowLooper, then counts the request's
 * frames in PushProtocol.sentFrames and looks for a failure broadcast carrying its id. Together
 * they pin down the timing: within 9.8 s the request is sent a second time, and within 19.6 s a
 * failure is broadcast, unless a CommandResponse with the same id arrives first. A busy flag or a
 * closed connection stops sending but not the timeout.
 */
package cn.jpush.android.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.service.PushConnection;
import cn.jpush.android.service.PushProtocol;
import cn.jpush.android.service.PushState;
import cn.jpush.proto.common.command.CommandResponse;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Tag/alias requests go through RequestQueueManager: sent, answered, retried, timed out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestQueueTest {

    private Application app;
    private PushConnection push;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // sentFrames and busy are static and shared by all tests, so they are reset before each
        // test.
        PushProtocol.sentFrames.clear();
        PushState.busy.set(false);
        push = new PushConnection(app, Looper.getMainLooper());
        push.open(11, 200, 42, 7, 1);
    }

    @After
    public void tearDown() {
        push.close();
        // busy is cleared again so that a test which set it does not affect the next one.
        PushState.busy.set(false);
    }

    /**
     * Finds the failure broadcast for a request: category is the app's package name and the long
     * extra equals the request id. Returns null when none was sent.
     */
    private Intent failure(long requestId) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.hasCategory(app.getPackageName()) && i.getLongExtra("", -1) == requestId) {
                return i;
            }
        }
        return null;
    }

    /**
     * Counts the frames that start with prefix. For example, "TagAlias 102" counts the first send
     * and each resend.
     */
    private long count(String prefix) {
        return PushProtocol.sentFrames.stream().filter(f -> f.startsWith(prefix)).count();
    }

    @Test
    public void aTagAliasRequestIsSentAndItsAnswerEndsIt() {
        push.setTagAlias(101, "{\"alias\":\"me\"}");
        // The frame text is the command name, then the id, then the JSON exactly as given.
        assertEquals("TagAlias 101 {\"alias\":\"me\"}", PushProtocol.sentFrames.get(0));

        push.receive(new CommandResponse(101, 0));
        // 40 s is longer than both the resend and the timeout windows, so a single send and no
        // failure show that the answer ended the request.
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);

        assertEquals(1, count("TagAlias 101"));
        assertNull(failure(101));
    }

    @Test
    public void anUnansweredRequestIsSentOnceMoreThenReportedAsTimedOut() {
        push.setTagAlias(102, "{}");
        // At 9.8 s the resend has already happened, but the timeout has not.
        ShadowLooper.idleMainLooper(9800, TimeUnit.MILLISECONDS);
        assertEquals(2, count("TagAlias 102"));
        assertNull(failure(102));

        // After 9.8 s more there is still no third send, and now the failure broadcast exists.
        ShadowLooper.idleMainLooper(9800, TimeUnit.MILLISECONDS);
        assertEquals(2, count("TagAlias 102"));
        // the timeout code and the request id go under the same (blanked) extra name: the id stays
        assertNotNull(failure(102));
    }

    @Test
    public void whileBusyARequestWaitsAndStillTimesOut() {
        // While busy, nothing is sent, yet the request still times out.
        PushState.busy.set(true);
        push.setTagAlias(103, "{}");
        assertEquals(0, count("TagAlias 103"));

        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(0, count("TagAlias 103"));
        assertNotNull(failure(103));
    }

    @Test
    public void aLateAnswerAfterTheRetryStillEndsTheRequest() {
        push.setTagAlias(104, "{}");
        ShadowLooper.idleMainLooper(9800, TimeUnit.MILLISECONDS);
        // The answer arrives after the resend, and no failure is reported during the next 30 s.
        push.receive(new CommandResponse(104, 0));
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(2, count("TagAlias 104"));
        assertNull(failure(104));
    }

    @Test
    public void withoutAConnectionTheRequestIsNotSentButStillTimesOut() {
        // With the connection closed first, setTagAlias sends no frame but the timeout still
        // fires.
        push.close();
        push.setTagAlias(105, "{}");
        assertTrue(PushProtocol.sentFrames.isEmpty());
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertNotNull(failure(105));
    }
}
