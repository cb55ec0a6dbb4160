/*
 * Robolectric tests that feed ControlPacket and MessagePacket objects to a PushConnection and
 * check the effects. They observe the ServiceState stopped flag, notifications posted through
 * NotificationManager, broadcasts to the app, response frames in PushProtocol.sentFrames, and the
 * session fields in JPushConfig. Message content is built as app, sender and JSON separated by
 * newlines. Each packet takes a fresh id from a static counter, so a packet repeats only when a
 * test deliberately delivers the same one twice.
 */
package cn.jpush.android.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.Constants;
import cn.jpush.android.JPushConfig;
import cn.jpush.android.service.PushConnection;
import cn.jpush.android.service.PushProtocol;
import cn.jpush.android.service.ServiceState;
import cn.jpush.core.protocol.packet.ControlPacket;
import cn.jpush.core.protocol.packet.MessagePacket;
import cn.jpush.core.protocol.packet.Packet;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Push messages and control commands as the connection receives them. The library's strings
 * are blanked, so a command's JSON key and the app broadcast's action and extras are "".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerCommandTest {

    /**
     * Static, so ids keep rising across tests and no test sends an id used earlier in the run.
     */
    private static long nextId = 1000;

    private Application app;
    private PushConnection push;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PushProtocol.sentFrames.clear();
        push = new PushConnection(app, Looper.getMainLooper());
        push.open(21, 300, 42, 7, 1);
    }

    @After
    public void tearDown() {
        push.close();
        // The stopped flag is stored per app context, so it is cleared for the next test.
        ServiceState.setStopped(app, false);
    }

    private void control(String json) {
        long id = nextId++;
        // The packet head and the command carry the same id.
        push.receive(new ControlPacket(new Packet.Head(id, 7), id, json));
    }

    /**
     * Returns the id so that a test can look for the matching MsgResponse frame.
     */
    private long message(int type, String content) {
        long id = nextId++;
        push.receive(new MessagePacket(new Packet.Head(id, 7), type, id, content));
        return id;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String notification(String title) {
        // A message with n_type 1 and the given title. In these tests it produces a notification,
        // whereas n_type 0 produces a broadcast.
        return "app1\nsender\n{\"m_content\":{\"n_type\":1,\"n_title\":\"" + title + "\",\"n_content\":\"body\"}}";
    }

    @Test
    public void stopResumeAndANotification() {
        // The command with value 4 sets the stopped flag, and while stopped the next message posts
        // no notification.
        control("{\"\":4}");
        assertTrue(ServiceState.isStopped(app));
        message(0, notification("while stopped"));
        assertTrue(notifications().isEmpty());

        // The value 9 clears the flag, and a notification is shown again.
        control("{\"\":9}");
        assertFalse(ServiceState.isStopped(app));
        long id = message(0, notification("Hello"));

        assertEquals(1, notifications().size());
        assertEquals("Hello", shadowOf(notifications().get(0)).getContentTitle());
        // The message is acknowledged with a MsgResponse frame that carries its id.
        assertTrue(PushProtocol.sentFrames.contains("MsgResponse " + id));
    }

    @Test
    public void aCustomMessageGoesToTheAppAsAnOrderedBroadcast() {
        // n_type 0 with n_extras is delivered to the app as a broadcast in category app1, not as a
        // notification.
        long id = message(0, "app1\nsender\n{\"m_content\":{\"n_type\":0,\"message\":\"hi\",\"n_extras\":{\"k\":\"v\"}}}");
        Intent sent = null;
        // If several broadcasts match, the last one is kept.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.hasCategory("app1")) {
                sent = i;
            }
        }
        assertTrue(sent != null);
        // The extras arrive as their JSON text.
        assertEquals("{\"k\":\"v\"}", sent.getStringExtra(""));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aMessageSentTwiceIsShownOnce() {
        long id = nextId++;
        MessagePacket p = new MessagePacket(new Packet.Head(id, 7), 0, id, notification("twice"));
        push.receive(p);
        // The same packet delivered twice still gives only one notification.
        push.receive(p);
        assertEquals(1, notifications().size());
    }

    @Test
    public void aCommandIsNotCarriedOutWhenItsAnswerCannotBeSent() {
        // With the connection closed, the stop command is not applied.
        push.close();
        control("{\"\":4}");
        assertFalse(ServiceState.isStopped(app));
    }

    @Test
    public void aCommandThatIsNotJsonChangesNothing() {
        control("not json");
        assertFalse(ServiceState.isStopped(app));
        // Content that is not JSON changes no state but is still answered with a CtrlResponse
        // frame.
        assertTrue(PushProtocol.sentFrames.get(0).startsWith("CtrlResponse"));
    }

    @Test
    public void anAckRequestIsAnsweredAndAnnounced() {
        // Type 20 with 77 in its JSON is answered with MsgResponse 77 and announced by a broadcast
        // in Constants.INTENT_CATEGORY whose long extra is 77.
        message(20, "app1\nsender\n{\"\":77}");
        // Runs the work queued on the main looper so that the response and the broadcast exist
        // before the checks.
        ShadowLooper.idleMainLooper();
        assertTrue(PushProtocol.sentFrames.contains("MsgResponse 77"));
        boolean announced = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            announced |= i.hasCategory(Constants.INTENT_CATEGORY) && i.getLongExtra("", 0) == 77;
        }
        assertTrue(announced);
    }

    @Test
    public void aReconnectCommandDropsTheSession() {
        // Type 5 resets both the session id and the status to 0, even though its content "{}x" is
        // not valid JSON.
        message(5, "app1\nsender\n{}x");
        assertEquals(0, JPushConfig.getSessionId());
        assertEquals(0, JPushConfig.getStatus());
    }
}
