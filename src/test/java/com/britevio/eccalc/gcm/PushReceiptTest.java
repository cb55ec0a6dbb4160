/*
 * Drives pushes through the app's entry points under Robolectric and checks the outcome on the
 * shadow NotificationManager, started activities and services, toasts and the Umeng tracker.
 * Firebase data messages go through a real service start and a wait for the service to stop
 * itself. Umeng messages go through PushAgent.onMessageArrived after the app's process importance
 * is set. Vendor-channel clicks start ReceiveUMPushActivity, and the registration feedback goes
 * through sendBroadcast. Most paths end by idling the main looper, since work posted there would
 * not otherwise run before the assertions.
 */
package com.britevio.eccalc.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.britevio.eccalc.ichat.MeizuTestReceiver;
import com.britevio.eccalc.ichat.ui.MainActivity;
import com.britevio.eccalc.ichat.ui.ReceiveUMPushActivity;
import com.britevio.eccalc.ichat.ui.message.ChatActivity;
import com.firebase.jobdispatcher.JobService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A push handed to each push channel ends as the app's notification, and a chat message as the way into the chat. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiptTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // setUp takes the test application and its NotificationManager afresh for each test; most
        // assertions read the shadow of that manager.
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Hands a data message to the app's Firebase service as the system does, and waits for its worker. */
    private ServiceController<MyFirebaseMessagingService> pushThroughFirebase(String type, String content) {
        // The extras mirror a data message's fields: fromUserId 10086 later serves as the
        // notification tag, and type selects the handling (1 chat, 2 picture, 100 call, 7 nothing
        // shown).
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("from", "sender-1")
                .putExtra("message", content)
                .putExtra("fromUserId", "10086")
                .putExtra("fromUserName", "Ann")
                .putExtra("timeSend", "1700000000")
                .putExtra("type", type);
        ServiceController<MyFirebaseMessagingService> service =
                Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        // The service stops itself once the message has been handled; the loop gives up after 10
        // seconds rather than hang the test.
        while (!shadowOf(service.get()).isStoppedBySelf()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the Firebase worker did not finish");
            }
            Thread.yield();
        }
        // Anything the handler posted to the main looper runs here, before the caller's
        // assertions.
        ShadowLooper.idleMainLooper();
        return service;
    }

    private static Intent savedIntent(Notification n) {
        // A notification's contentIntent is a PendingIntent; the shadow exposes the Intent it
        // wraps, so a test can check which screen a tap would open.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void aChatMessagePushedThroughFirebaseShowsItsNotificationThatOpensTheChat() {
        pushThroughFirebase("1", "hello there");

        // The lookup uses the fromUserId extra, 10086, as tag, with the same fixed id the call and
        // picture tests also use.
        Notification n = shadowOf(notifications).getNotification("10086", 1003020303);
        assertNotNull(n);
        assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello there", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Shown only on a channel that exists (Android 8 and later drop the rest).
        assertNotNull(notifications.getNotificationChannel(n.getChannelId()));
        Intent open = savedIntent(n);
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("10086", open.getStringExtra("friend_user_id"));

        // The data message also schedules the job, which runs in MyJobService and is done at once.
        Intent job = shadowOf(app).getNextStartedService();
        // Started services queue up; entries for other services are skipped until MyJobService
        // turns up. A null job ends the loop and makes the next line fail.
        while (job != null && !MyJobService.class.getName().equals(job.getComponent().getClassName())) {
            job = shadowOf(app).getNextStartedService();
        }
        assertEquals(MyJobService.class.getName(), job.getComponent().getClassName());
        assertEquals(JobService.ACTION_EXECUTE, job.getAction());
        MyJobService jobService = Robolectric.buildService(MyJobService.class, job).create().startCommand(0, 1).get();
        // Started with the dispatcher's execute intent, the service stops itself within
        // startCommand, which shows the job finished at once.
        assertTrue(shadowOf(jobService).isStoppedBySelf());
    }

    @Test
    public void aCallPushShowsTheCallerAndOpensTheMainScreen() {
        // An empty message is fine here, because a call notification shows the caller's name as
        // its text rather than the content.
        pushThroughFirebase("100", "");

        Notification n = shadowOf(notifications).getNotification("10086", 1003020303);
        assertEquals("Ann", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), savedIntent(n).getComponent().getClassName());
    }

    @Test
    public void aPictureShowsItsDescriptionAndAnUnknownTypeNoNotification() {
        pushThroughFirebase("2", "ignored");
        // Picture messages get a fixed text, so the pushed content "ignored" never appears.
        assertEquals("收到一张新图片", shadowOf(notifications).getNotification("10086", 1003020303)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Clearing first means the count below reflects only the type-7 push.
        notifications.cancelAll();
        pushThroughFirebase("7", "whatever");
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aPushWithoutAChatMessageShowsNoChatNotification() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Bundle push = new Bundle();
        push.putString("from", "sender-1");
        push.putString("gcm.notification.body", "Half price today");
        // The service is called directly, without a service start; the message carries only a
        // notification body and none of the chat fields, and nothing is posted.
        service.onMessageReceived(new RemoteMessage(push));
        assertEquals(0, shadowOf(notifications).size());
    }

    private static UMessage umengMessage(String id, String title, String text) throws Exception {
        // msg_id is the id that the tests later look for in UTrack's shown and clicked lists.
        return new UMessage(new JSONObject().put("msg_id", id).put("display_type", "notification")
                .put("body", new JSONObject().put("title", title).put("text", text).put("after_open", "go_app")));
    }

    private void appInBackground(boolean background) {
        // Installs a single running-process entry for this package and pid. Code that reads
        // ActivityManager's running processes then sees the app as cached (background) or
        // foreground.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        info.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    @Test
    public void aUmengPushShowsTheAppsOwnNotificationWhileTheAppIsInTheBackground() throws Exception {
        appInBackground(true);
        PushAgent.getInstance(app).onMessageArrived(umengMessage("u-1", "Offer", "Half price today"));
        ShadowLooper.idleMainLooper();

        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        // The app's getNotification builds it on its own channel.
        assertEquals("channel_id", n.getChannelId());
        assertEquals("Offer", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // UTrack records the message id as shown.
        assertTrue(UTrack.getInstance(app).getShownMessageIds().contains("u-1"));
    }

    @Test
    public void whileTheAppIsInTheForegroundAUmengPushShowsNoNotificationAndOnlyFiveStay() throws Exception {
        appInBackground(false);
        PushAgent.getInstance(app).onMessageArrived(umengMessage("u-2", "Hidden", "not shown"));
        ShadowLooper.idleMainLooper();
        // In the foreground the push posts nothing.
        assertEquals(0, shadowOf(notifications).size());

        appInBackground(true);
        // Seven pushes, N0 to N6, arrive but only five notifications stay: the first, N0, is gone
        // and the newest, N6, remains.
        for (int i = 0; i < 7; i++) {
            PushAgent.getInstance(app).onMessageArrived(umengMessage("u-n" + i, "N" + i, "text " + i));
        }
        ShadowLooper.idleMainLooper();
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        assertEquals(5, titles.size());
        assertFalse(titles.contains("N0"));
        assertTrue(titles.contains("N6"));
    }

    @Test
    public void aCustomUmengMessageShowsItsContentAsAToastAndNoNotification() throws Exception {
        appInBackground(true);
        // display_type custom carries its payload in body.custom instead of a title and text.
        UMessage custom = new UMessage(new JSONObject().put("msg_id", "c-1").put("display_type", "custom")
                .put("body", new JSONObject().put("custom", "your order has shipped")));
        PushAgent.getInstance(app).onMessageArrived(custom);
        ShadowLooper.idleMainLooper();

        assertEquals("your order has shipped", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(notifications).size());
        // UTrack counts a custom message as clicked rather than shown.
        assertTrue(UTrack.getInstance(app).getClickedMessageIds().contains("c-1"));
    }

    @Test
    public void aVendorChannelClickOpensTheMainScreenAndCountsTheClick() throws Exception {
        // The click intent carries the whole raw message JSON as its body extra, which the
        // activity reads to open the main screen and count the click.
        Intent click = new Intent(app, ReceiveUMPushActivity.class)
                .putExtra("body", umengMessage("v-1", "Hi", "from the vendor channel").getRaw().toString());
        ReceiveUMPushActivity screen = Robolectric.buildActivity(ReceiveUMPushActivity.class, click).setup().get();

        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(UTrack.getInstance(app).getClickedMessageIds().contains("v-1"));
    }

    @Test
    public void theMeizuChannelsRegistrationReachesTheAppsReceiver() {
        // The feedback broadcast carries the id in registerId; idling the main looper delivers it,
        // and the receiver keeps the id for getPushId.
        app.sendBroadcast(new Intent("com.meizu.flyme.push.intent.REGISTER.FEEDBACK").putExtra("registerId", "mz-42"));
        ShadowLooper.idleMainLooper();
        assertEquals("mz-42", MeizuTestReceiver.getPushId());
    }
}
