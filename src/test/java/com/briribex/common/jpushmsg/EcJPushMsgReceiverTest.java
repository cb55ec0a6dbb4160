/*
 * Feeds JPush broadcast intents straight into EcJPushMsgReceiver.onReceive and reads the last type
 * and extras that the registered PushExample handler got. A custom message's JSON extra is
 * unpacked into separate keys beside the message. A notification id keeps its int type. An unknown
 * action still arrives, as Type_Default.
 */
package com.briribex.common.jpushmsg;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.briribex.example.PushExample;
import com.britevio.eccalc.ichat.MyApplication;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** EcJPushMsgReceiver hands JPush's broadcasts to the app's registered handler (the example). */
@RunWith(RobolectricTestRunner.class)
public class EcJPushMsgReceiverTest {

    @Test
    public void customMessageReachesTheHandlerWithEachExtraField() {
        // register returns the handler so the test can read what it received.
        PushExample handler = PushExample.register(MyApplication.getAppContext());
        Intent broadcast = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .putExtra(JPushInterface.EXTRA_MESSAGE, "boiler pressure low")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"room\":\"B2\",\"bar\":\"0.8\"}");
        // onReceive is called directly, with no broadcast dispatch, so the handling runs on the
        // test thread before the checks.
        new EcJPushMsgReceiver().onReceive(MyApplication.getAppContext(), broadcast);

        assertEquals(PushMessageType.Type_MessageReceived, handler.lastType);
        assertEquals("boiler pressure low", handler.lastExtras.get(JPushInterface.EXTRA_MESSAGE));
        assertEquals("B2", handler.lastExtras.get("room"));
        assertEquals("0.8", handler.lastExtras.get("bar"));
    }

    @Test
    public void notificationIdStaysANumberAndAnUnknownActionStillReachesTheHandler() {
        PushExample handler = PushExample.register(MyApplication.getAppContext());
        new EcJPushMsgReceiver().onReceive(MyApplication.getAppContext(),
                new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7));
        assertEquals(PushMessageType.Type_NotificationReceived, handler.lastType);
        // Compared with the int 7 and not "7", so the value was not turned into a string.
        assertEquals(7, handler.lastExtras.get(JPushInterface.EXTRA_NOTIFICATION_ID));

        new EcJPushMsgReceiver().onReceive(MyApplication.getAppContext(), new Intent("other.action").putExtra("k", "v"));
        assertEquals(PushMessageType.Type_Default, handler.lastType);
    }
}
