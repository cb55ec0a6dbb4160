/*
 * Turns incoming FCM data messages into chat notifications: onMessageReceived copies the data keys
 * into a ChatMessage, and when timeSend and type both parse as numbers, showNotification picks the
 * text by type, builds a tap target and posts the notification tagged with the sender's ID. Any
 * non-empty data payload also schedules the MyJobService job, and a notification payload is only
 * logged. The NotificationManager is looked up on first use and kept in a field for later
 * messages.
 */
package com.britevio.eccalc.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.call.ChatMessageEvent;
import com.britevio.eccalc.ichat.ui.MainActivity;
import com.britevio.eccalc.ichat.ui.message.ChatActivity;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Fcm message receive service
 *
 *
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

  private NotificationManager notificationManager;
  /**
   * Every notification here uses this one ID, and notify tags it with the sender ID, so each
   * sender has one slot: a second message from user A replaces A's first notification while user
   * B's stays.
   */
  private int notificationId = 1003020303;
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

    // getData gives an empty map for a notification-only push, so each get below then yields null.
    Map<String,String> mapData = remoteMessage.getData();

    ChatMessage message = new ChatMessage();
    message.setContent(mapData.get("message"));
    message.setFromUserId(mapData.get("fromUserId"));
    message.setFromUserName(mapData.get("fromUserName"));
    try {
      // Both fields must parse before showNotification runs; a missing key means
      // Long.parseLong(null), which throws NumberFormatException, not NullPointerException, so it
      // lands in the catch.
      message.setTimeSend(Long.parseLong(mapData.get("timeSend")));
      message.setType(Integer.parseInt(mapData.get("type")));
      showNotification(message,this);
    } catch (NumberFormatException e) {
      // Not a chat message (a notification-only push, or data without timeSend and type): no chat notification.
    }

    // Check if message contains a data payload.
    if (remoteMessage.getData().size() > 0) {
      Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
      // Runs for any data payload, including one that failed parsing above; the job it schedules
      // only logs and reports itself finished.
      scheduleJob();
      }

    // Check if message contains a notification payload.
    if (remoteMessage.getNotification() != null) {
      Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
    }
  }

  private  void scheduleJob() {
    FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
    dispatcher.schedule(dispatcher.newJobBuilder()
        .setService(MyJobService.class)
        .setTag("my-job-tag")
        .build());
  }



  /**
   * Shows a notification for the message. Text messages show their content, other
   * media types a short description, types 100/110/130 the sender's name.
   * Unknown types are ignored.
   *
   * @param message        Message to show
   * @param context        Context used for the main screen intent
   */
  public void showNotification(ChatMessage message, Context context) {
    NotificationCompat.Builder builder = null;
    String content = "";
    // Example: type 2 sets the image text and gets the chat intent; types 6, 9, 10 and 22 leave
    // content empty but still post a notification; an unlisted type such as 7 returns before
    // anything is posted.
    switch (message.getType()) {
      case 1:
        content = message.getContent();
        break;
      case 2:
        content = "收到一张新图片";
        break;
      case 3:
        content = "收到一断新的语音";
        break;
      case 4:
        content = "收到一个地址";
        break;
      case 5:
        content = "收到一个动画表情";
        break;
      case 6:
        break;
      case 8:
        content = "收到一张名片";
        break;
      case 9:
        break;
      case 10:
        break;
      case 22:
        break;
      case 100:
        content = message.getFromUserName() + "";
        break;
      case 110:
        content = message.getFromUserName() + "";
        break;
      case 130:
        content = message.getFromUserName() + "";
        break;
      default:
        return;
    }
    if (notificationManager == null) {
      notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }
    // From Android 8 a notification is shown only on a channel (the one the Umeng handler uses too).
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      // Creating a channel whose ID already exists adds no second channel, so this can run for
      // every message.
      notificationManager.createNotificationChannel(new NotificationChannel("channel_id", "channel_name", NotificationManager.IMPORTANCE_HIGH));
    }
    builder = new NotificationCompat.Builder(this, "channel_id");
    PendingIntent pendingIntent;
    // Only types 100 and 110 open MainActivity; type 130, though its text is the sender name,
    // opens the chat with that sender.
    if (message.getType() == 100 ||message.getType() == 110 ) {
      pendingIntent = getMainPendingIntent(context, message);
    } else {
      pendingIntent = getChatPendingIntent(message);
    }
    if (pendingIntent == null) {
      return;
    }
    builder.setContentIntent(pendingIntent);
    builder.setContentTitle(message == null ? "" : message.getFromUserName()).
        setContentText(content).
        setTicker(content).
        setWhen(System.currentTimeMillis()).
        setPriority(NotificationCompat.PRIORITY_DEFAULT).
        setAutoCancel(true).
        setOngoing(false).
        setDefaults(NotificationCompat.DEFAULT_VIBRATE).
        setDefaults(NotificationCompat.DEFAULT_SOUND).
        setSmallIcon(R.drawable.notification_contacts);
    notificationManager.notify(message.getFromUserId(), notificationId, builder.build());
  }

  public PendingIntent getMainPendingIntent(Context context, ChatMessage chatMessage) {
    Intent xmppNotification = new Intent(context.getApplicationContext(), MainActivity.class);
    // The event is posted to EventBus subscribers when the notification is built, not when the
    // user taps it.
    EventBus.getDefault().post(new ChatMessageEvent(8989, null, chatMessage));
    return PendingIntent.getActivity(context.getApplicationContext(), 0, xmppNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Get chat window
   *
   * @return pendingIntent 
   */
  public PendingIntent getChatPendingIntent(ChatMessage message) {
    Intent xmppNotification = new Intent(getApplicationContext(), ChatActivity.class);
    xmppNotification.putExtra("friend_user_id", message.getFromUserId());
    // Extras do not count when PendingIntents are matched, so with request code 0 and
    // FLAG_UPDATE_CURRENT each new chat notification rewrites friend_user_id in the one
    // PendingIntent that earlier chat notifications also hold.
    return PendingIntent.getActivity(getApplicationContext(), 0, xmppNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

}
