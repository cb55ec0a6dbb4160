/*
 * Runs the XMPP connection for the logged-in user as an Android bound service, and turns incoming
 * chat messages into system notifications while the app is in the background. onCreate builds the
 * connection manager, registers the call, read-receipt and network receivers, and adds the chat
 * listener. onStartCommand logs in whenever the connection is broken.
 * connectionListener.onAuthenticated then creates or restarts the receipt, one-to-one and group
 * managers that the send methods depend on. Until those managers exist, outgoing messages go to
 * XmppManager instead; onDestroy unregisters everything and drops the connection.
 */
package com.britevio.eccalc.ichat.xmpp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.GroupSyncEvent;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.bean.message.NewFriendMessage;
import com.britevio.eccalc.ichat.call.AVActivity;
import com.britevio.eccalc.ichat.call.AVActivityForPersonal;
import com.britevio.eccalc.ichat.call.CallSession;
import com.britevio.eccalc.ichat.call.CallTypeEvent;
import com.britevio.eccalc.ichat.call.ChatMessageEvent;
import com.britevio.eccalc.ichat.call.ChuangKouService;
import com.britevio.eccalc.ichat.call.ChuangKouServiceFormeeting;
import com.britevio.eccalc.ichat.call.VoicemeetingActivity;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.session.LoginSession;
import com.britevio.eccalc.ichat.ui.MainActivity;
import com.britevio.eccalc.ichat.ui.message.ChatActivity;
import com.britevio.eccalc.ichat.ui.message.MucChatActivity;
import com.britevio.eccalc.ichat.ui.translate.AudioTranslateReceiveActivity;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.xmpp.listener.ChatMessageListener;

import java.util.UUID;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession;
import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jxmpp.util.XmppStringUtils;

/**
 * Clients reach the running instance through LocalBinder. Connection state is shared between the
 * start, authentication and send paths through the manager fields below.
 */
public class CoreService extends Service {

	/**
	 * Built once in the static initializer, and getComponentIntent hands out this same instance,
	 * so anything a caller puts on it is seen by every later caller.
	 */
	private static final Intent componentIntent = new Intent();
	static {
		componentIntent.setComponent(new ComponentName("com.britevio.eccalc.ichat",
				"com.britevio.eccalc.ichat.xmpp.CoreService"));
	}

	public static Intent getComponentIntent() {
		return componentIntent;
	}

	/**
	 * These three extra keys must match the ones onStartCommand reads back.
	 */
	public static Intent getIntent(Context context, String userId, String password, String nickName) {
		Intent intent = new Intent(context, CoreService.class);
		intent.putExtra("login_user_id", userId);
		intent.putExtra("login_password", password);
		intent.putExtra("login_nick_name", nickName);
		return intent;
	}

	/**
	 * Created in onCreate and returned unchanged by every onBind call.
	 */
	private LocalBinder binder;
	/**
	 * Set from the application in onCreate and again at each start, then replaced by the start
	 * intent's extra. onAuthenticated compares it with the account the server actually
	 * authenticated.
	 */
	private String loginUserId;
	private ConnectivityManager connectivityManager;

	
	/**
	 * Null until initConnection runs and again after releaseConnection; nearly every public method
	 * checks it before use.
	 */
	private XmppConnectionManager connectionManager;
	/**
	 * These three managers are created lazily in initManagers after authentication, restarted on
	 * later authentications, and set to null by releaseConnection.
	 */
	private ReceiptManager receiptManager;
	private XChatManager xChatManager;
	private XMucChatManager xMucChatManager;

	/**
	 * Fetched lazily on the first background notification, so it stays null until one is shown.
	 */
	private NotificationManager notificationManager;
	/**
	 * Recorded for every background message before its type is checked, including types that then
	 * show nothing. cancelNotification compares against it.
	 */
	private ChatMessage lastMessage;

	// ===========================================聊天消息接收=================================================
	ChatMessageListener chatListener = null;

	private long expiryTime = 4070880000L;

	/**
	 * Paired with the sender id as a tag, so each sender has one notification slot and a newer
	 * message replaces the older one.
	 */
	private int notificationId = 1003020303;

	/**
	 * Steps run in a fixed order: user id, binder, connection manager, read receivers, call
	 * receiver, chat listener, network receiver. onDestroy undoes each registration.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.loginUserId = MyApplication.getApp().getUserId();

		// Smack 4.1 sets itself up for Android on first use (smack-android's AndroidSmackInitializer).
		binder = new LocalBinder();
		Log.d("Background+++", "执行CoreService的OnCreate");

		Intent it = new Intent(getApplicationContext(), MainActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Log.e("Background+++", "CorService:OnCreate中调用initConnection");
		initConnection();

		registerReadReceivers();
		// Must be set before the receiver is registered, because onReceive starts call activities
		// through this reference.
		callStateReceiver.service = this;
		IntentFilter callFilter = new IntentFilter(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		if (Build.VERSION.SDK_INT >= 26) {
			registerReceiver(callStateReceiver, callFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(callStateReceiver, callFilter);
		}
		// Both branches do the same thing except for the isGroup flag passed to showNotification,
		// which picks the group chat screen. The content is rebuilt from the incoming sender name
		// before that name is replaced. Example: name "Bob", content "hi" gives "Bob:hi", after
		// which the name becomes the friend's nickname, or "" when no friend record exists. A
		// friend or room entry with offlineNoPushMsg == 1 suppresses the notification, and
		// messages from the current user are never shown. The listener returns false on every
		// path.
		chatListener = new ChatMessageListener() {

			@Override
			public boolean onChatMessage(String users, ChatMessage message, boolean isGroup) {
				String msguserid = MyApplication.getApp().getUserId();
				Friend friend = FriendDao.getInstance().getFriend(msguserid, users);
				if (!isGroup) {
					System.out.println("============================");
					System.out.println("=                          =");
					System.out.println("============================");
					message.setFromUserId(users);
					String content = message.getFromUserName() + ":"
							+ message.getContent();
					message.setTimeSend(message.getTimeSend());
					message.setContent(content);
					if (null != friend) {
						if (friend.getOfflineNoPushMsg() == 1) {
							return false;
						}
						message.setFromUserName(friend.getNickName());
					} else {
						message.setFromUserName("");
					}
				
					if (message != null && !TextUtils.equals(message.getFromUserId(), msguserid)) {
						showNotification(message,false);
					}
					return false;
				} else { // 群聊
					System.out.println("============================");
					System.out.println("=                          =");
					System.out.println("============================");
					message.setFromUserId(users);
					String content = message.getFromUserName() + ":"
							+ message.getContent();
					message.setTimeSend(message.getTimeSend());
					message.setContent(content);
					if (null != friend) {
						if (friend.getOfflineNoPushMsg() == 1) {
							return false;
						}
						message.setFromUserName(friend.getNickName());
					} else {
						message.setFromUserName("");
					}
				
					if (message != null && !TextUtils.equals(message.getFromUserId(), msguserid)) {
						showNotification(message,true);
					}
					return false;
				}
			}

			@Override
			public void onMessageStatus(int param, ChatMessage message) {
			}
		};
		// This same reference is removed in onDestroy, so the field must not be reassigned.
		XmppManager.getInstance().addListener(chatListener);
		registerNetworkReceiver();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("Background+++", "CoreService onBind");
		return binder;
	}

	/**
	 * Each call builds a new manager bound to connectionListener. onStartCommand calls this only
	 * when the field is null.
	 */
	private void initConnection() {
				Log.e("Background+++", "CorService:initConnection");
				connectionManager = new XmppConnectionManager(this,
						connectionListener);
	}

	@Override
	public void onDestroy() {
		// The three receivers unregistered here are exactly those registered in onCreate;
		// unregistering one that was never registered would throw.
		super.onDestroy();
		unregisterReceiver(callStateReceiver);
		unregisterReceiver(readReceiver);
		unregisterReceiver(networkReceiver);
		XmppManager.getInstance().removeChatMessageListener(chatListener);

		releaseConnection();
		Log.d("Background+++", "CoreService onDestroy");
	}

	/**
	 * Dropping the managers makes the next initManagers build new ones on the new connection
	 * instead of restarting ones tied to the old connection.
	 */
	private void releaseConnection() {
		if (connectionManager != null) {
			connectionManager.disconnect();
			connectionManager = null;
		}
		receiptManager = null;
		xChatManager = null;
		xMucChatManager = null;
	}

	/**
	 * With a non-null intent, all three extras replace the application's values, and an extra that
	 * is missing yields null.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("Background+++", "CoreService onStartCommand:" + flags);

		loginUserId = MyApplication.getApp().getUserId();
		String password = MyApplication.getApp().getPassword();
		String nickname = MyApplication.getApp().getLoginUser().getNickName();
		if(null!=intent) {
			loginUserId = intent.getStringExtra("login_user_id");
			password = intent.getStringExtra("login_password");
			nickname = intent.getStringExtra("login_nick_name");
		}

		if (connectionManager != null) {
			// A manager with no host or a port of 0 is discarded, and the next step builds a fresh
			// one.
			if (connectionManager.getHost() == null || connectionManager.getPort() == 0 ) {
				releaseConnection();
				Log.e("Background+++","重新创建ConnectionManager");
			}
		}

		if (this.connectionManager == null ) {
			Log.e("Background+++","CorService:onStartCommond中调用initConnection，" +
					"此时mConnectionManager为空");
			initConnection();
		}

		// Login happens only when the connection reports broken, so repeated starts while
		// connected do nothing.
		if (this.connectionManager != null && this.connectionManager.isConnectionBroken()) {
			Log.e("Background+++", "CoreService:onStartCommand执行，判断xmpp未连接，开始调用XmppConnectionManager的login方法");

			this.connectionManager.login(loginUserId,password,true);
		}

		// START_NOT_STICKY: if the process is killed, the system does not restart the service on
		// its own.
		return START_NOT_STICKY;

	}

	/**
	 * 判断xmpp是否已认证
	 */
	public boolean isAuthenticated() {
		// Despite the name, this checks only that a manager exists and reports connected.
		boolean auth = this.connectionManager !=null && this.connectionManager.isConnected();
		System.out.println("coreservice.auth:"+auth);
		return auth;
	}

	public void logout() {
		Log.e("Background+++", "CoreService：Xmpp登出");
		if (connectionManager != null) {
			connectionManager.goOffline();
		}
		// Stopping leads to onDestroy, which disconnects and releases the connection, once no
		// client is still bound.
		stopSelf();


	}

	/**
	 * 此方法用于xmpp登出但不销毁CoreService服务
	 */
	public void logoutKeepService() {
		Log.e("Background+++", "Xmpp登出但不销毁服务");
		if (connectionManager != null) {
			// The manager object is kept, so a later onStartCommand finds it broken and logs in
			// again.
			connectionManager.goOffline();
		}
	}
	
	/**
	 * Runs from onAuthenticated. The first time, it creates the three managers on the current
	 * connection; on later calls it restarts the existing ones with start(). Offline messages are
	 * requested, and group sync is announced, only after all three are in place.
	 */
	private void initManagers() {

		if (!isAuthenticated()) {
			return;
		}

		if (receiptManager == null) {
			receiptManager = new ReceiptManager(connectionManager.getConnection());
		} else {
			receiptManager.start();
		}

		if (xChatManager == null) {
			xChatManager = new XChatManager(this, this.connectionManager.getConnection());

		} else {
			xChatManager.start();
		}

		if (xMucChatManager == null) {
			Log.e("Background+++", "CoreService:xmucchatmanager为空，初始化xmucchatmanager");
			xMucChatManager = new XMucChatManager(this, this.connectionManager.getConnection());

		} else {
			Log.e("Background+++", "CoreService:xmucchatmanager不为空，调用rest方法");
			xMucChatManager.start();
		}

		connectionManager.requestOfflineMessages();

		Log.e("Background+++", "CoreService:开始执行同步群和同步群消息的操作");
		EventBus.getDefault().post(new GroupSyncEvent(true));
	}



	public void sendChatMessage(String jid, ChatMessage message) {
		Log.e("xuan", "sendChatMessage: ");
		if (xChatManager == null){
			Log.e("xuan", "mXChatManager null: ");
			Log.e("Background+++","mXChatManager==null");
		}
		if (!isAuthenticated()){
			Log.e("xuan", "isAuthenticated false: ");
			Log.e("Background+++","isAuthenticated==false");
		}
		if (receiptManager==null){
			Log.e("xuan", "mReceiptManager null: ");
			Log.e("Background+++","mReceiptManager==null");
		}
		// If any of the three is missing, the message is handed to XmppManager with the current
		// user id and mode 2, bypassing receipt tracking.
		if (xChatManager == null || !isAuthenticated() || receiptManager == null) {
			String userId = MyApplication.getApp().getUserId();
			XmppManager.getInstance().sendChatMessage(userId ,jid, message, 2);
			return;
		}

		// The message is registered with the receipt tracker under its own content before it is
		// sent.
		receiptManager.trackMessage(jid, message,
				ReceiptManager.ReceiptType.NORMAL, message.getContent());
		xChatManager.sendMessage(jid, message);

	}

	public void sendNewFriendMessage(String jid, NewFriendMessage message) {
		// The fallback here passes no user id, unlike the chat and group send paths.
		if (xChatManager == null || !isAuthenticated() || receiptManager == null) {
			XmppManager.getInstance().sendNewFriendMessage(jid, message, 2);
			return;
		}

		receiptManager.trackMessage(jid, message,
				ReceiptManager.ReceiptType.PUSH_NEW_FRIEND, message.getContent());
		xChatManager.sendMessage(jid, message);
	}

	/**
	 * Returns null before the first initConnection and after releaseConnection.
	 */
	public XmppConnectionManager getConnectionManager() {
		return this.connectionManager;
	}

	public void joinMucChat(String mucJid, String nickName, long when) {
		// Calls made before authentication are dropped, not queued. The GroupSyncEvent posted by
		// initManagers marks the point where joining can work.
		if (!isMucReady()) {
			return;
		}
		Log.e("Background+++","CoreService：CoreService中的joinMucChat执行，开始调用mXMucChatManager的joinMucChatWithThread");
		xMucChatManager.joinRoom(mucJid, nickName, when);
	}

	public void leaveMucChat(String mucJid) {
		if (!isMucReady()) {
			return;
		}
		xMucChatManager.leaveRoom(mucJid);
	}

	public boolean isMucReady() {
		return isAuthenticated() && xMucChatManager != null;
	}

	/**
	 * Returns null whenever the group manager or the connection is not ready.
	 */
	public String getMucRoomInfo(String toId, String roomName) {
		return isMucReady() ? xMucChatManager.getRoomInfo(toId, roomName)
				: null;
	}

	public void sendMucMessage(String jid, ChatMessage message) {

		if (xMucChatManager == null)
			Log.d("Background+++","mXMucChatManager==null");
		if (!isAuthenticated())
			Log.d("Background+++","isAuthenticated==false");
		if (receiptManager == null)
			Log.d("Background+++","mReceiptManager==null");
		// The group fallback uses XmppManager's chat send, the same call as the one-to-one
		// fallback.
		if (xMucChatManager == null || !isAuthenticated()
				|| receiptManager == null) {
			XmppManager.getInstance().sendChatMessage(MyApplication.getApp().getUserId(),jid, message, 2);
			return;
		}
		receiptManager.trackMessage(jid, message,
				ReceiptManager.ReceiptType.NORMAL, message.getContent());
		xMucChatManager.sendMessage(jid, message);
	}

	/**
	 * Reacts to SIP invite broadcasts. A missing event payload or an unknown session id makes it
	 * ignore the broadcast, and every other broadcast shows a toast with the call state.
	 */
	public class CallStateReceiver extends BroadcastReceiver {
		/**
		 * Assigned in onCreate before registration.
		 */
		CoreService service;

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
				Log.d("Background+++","CallStateReceiver NgnInviteEventArgs.ACTION_INVITE_EVENT");
				NgnInviteEventArgs args = intent
						.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				if (args == null) {
					Log.d("Background+++","Invalid event args");
					return;
				}
				final NgnAVSession mSession = NgnAVSession
						.getSession(args.getSessionId());
				if (mSession == null) {
					return;
				}

				final NgnInviteSession.InviteState callState = mSession
						.getState();
				Log.d("Background+++","Service:" + mSession.getMediaType());
				final NgnEngine engine = NgnEngine.getInstance();
				ToastUtils.showToast(context,"当前电话状态： "+callState);
				switch (callState) {
					case NONE:
						Log.e("Background+++", "callstate:none");
						break;
					case INCOMING:
						// A new call screen opens only when no call activity or floating call
						// window is already active, so a second incoming call does not stack
						// another screen.
						if (!AVActivity.isActive
								&& !VoicemeetingActivity.isRunning
								&& !AVActivityForPersonal.tryingVisible
								&& !ChuangKouService.isActive
								&& !ChuangKouServiceFormeeting.isActive) {
							Log.e("Background+++", "" + mSession.getMediaType());
							if (mSession.getMediaType() == NgnMediaType.Audio) {
								Log.e("Background+++", "INCOMINGAUdio");
								Intent callIntent = new Intent(context, AVActivityForPersonal.class);
								// NEW_TASK is required to start an activity from a service
								// context.
								callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
								callIntent.putExtra("id", mSession.getId() + "");
								// The friend id is taken from the remote URI. Example:
								// "sip:1234@host" splits on ":" into "1234@host", then on "@" into
								// "1234".
								String targeid = mSession.getRemotePartyUri().split(":")[1].split("@")[0];
								callIntent.putExtra("user_object", FriendDao.getInstance().getFriend(MyApplication.getApp().getUserId(), targeid));
								// Only the audio path stores the session, id and peer in
								// CallSessionHolder before the screen opens; the video path passes
								// only extras.
								CallSession.CallSessionHolder.localAddress = mSession.getId()+"";
								CallSession.CallSessionHolder.peerFriend = FriendDao.getInstance().getFriend(MyApplication.getApp().getUserId(),targeid);
								CallSession.CallSessionHolder.videoSession = mSession;
								service.startActivity(callIntent);
							} else {
								Log.e("Background+++", "INCOMINGVideo");
								Intent callIntent = new Intent(context, AVActivity.class);
								callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
								callIntent.putExtra("id", mSession.getId() + "");
								String targeid = mSession.getRemotePartyUri().split(":")[1].split("@")[0];
								callIntent.putExtra("user_object", FriendDao.getInstance().getFriend(MyApplication.getApp().getUserId(), targeid));
								service.startActivity(callIntent);
							}
							engine.getSoundService().startRingTone();

						}
						break;
					case INCALL:
						Log.e("Background+++", "callstate:incall");
						// Sets the shared muted flag while the call is active. TERMINATED and
						// unlisted states clear it again.
						CallSession.CallSessionHolder.muted = true;

						engine.getSoundService().stopRingTone();
						break;
					case TERMINATED:
						if(MainActivity.isVisible){
							// The call-type event is posted only while the main screen is visible.
							EventBus.getDefault().post(new CallTypeEvent(1));
						}
						CallSession.CallSessionHolder.muted = false;

						Log.e("Background+++", "callstate:TERMINATED");
						engine.getSoundService().stopRingTone();
						engine.getSoundService().stopRingBackTone();
						break;
					case REMOTE_RINGING:
						Log.e("Background+++", "callstate:REMOTE_RINGING");
						break;
					case TERMINATING:
						Log.e("Background+++", "callstate:TERMINATING");

						break;
					default:
						CallSession.CallSessionHolder.muted = false;
						Log.e("Background+++", "callstate:default");
						break;
				}
			}
		}
	}

	// 根据系统版本启动后台任务服务
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 0 starts the background task: on API 26 and above it goes through
			// JobIntentService enqueueing, because plain background service starts are restricted
			// there.
			if (msg.what == 0) {
				if (Build.VERSION.SDK_INT >= 26) {
					Log.e("Background+++", "CoreService:版本号大于26，执行的是MyJobIntentService");
					MyJobIntentService.enqueue(CoreService.this, new Intent());
				} else {
					Log.e("Background+++", "CoreService:版本号小于26，执行的是MyIntentService");
					Intent intent = new Intent(CoreService.this, MyIntentService.class);
					startService(intent);
				}
			}
		}
	};

	/**
	 * Held as fields so the same objects registered in onCreate are the ones unregistered in
	 * onDestroy.
	 */
	ReadBroadcastReceiver readReceiver = new ReadBroadcastReceiver();
	CallStateReceiver callStateReceiver = new CallStateReceiver();

	public class ReadBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only "Read" and "is_comment", so one of these branches always
			// runs.
			if (intent.getAction().equals("Read")) { // 已读的回执消息
				Bundle bundle = intent.getExtras();
				// The receipt's content is the packet id string taken from the broadcast, sent as
				// a type 26 message.
				String packetid_all = bundle.getString("packetId");
				String userid = bundle.getString("friendId");
				boolean isgroup = bundle.getBoolean("isGroup");
				String mLoginUserId = MyApplication.getApp().getUserId();
				ChatMessage msg = new ChatMessage();
				msg.setContent(packetid_all);
				// The UUID has its dashes stripped: 36 characters become 32, which serve as the
				// receipt's own packet id.
				msg.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
				msg.setType(26);
				msg.setTimeSend(TimeUtil.currentTime());
				msg.setFromUserId(mLoginUserId);
				msg.setSendRead(true);
				if (isgroup) {
					// Only group receipts carry a sender name.
					String fromusername = bundle.getString("fromUserName");
					msg.setFromUserName(fromusername);
				}
				// An empty or null friend id sends nothing; a room's receipt goes into the room.
				if (!TextUtils.isEmpty(userid) && isgroup) {
					sendMucMessage(userid, msg);
				} else if (!TextUtils.isEmpty(userid)) {
					sendChatMessage(userid, msg);
				}
			} else if (intent.getAction().equals("is_comment")) {
				Bundle bundle = intent.getExtras();
				final String mLoginUserId = bundle.getString("mLoginUserId");
				final String ToUserId_Comment = bundle.getString("ToUserId_Comment");
				final String ToUserId_shuoshuo = bundle.getString("ToUserId_shuoshuo");
				String packetId_comment = bundle.getString("commentId");
				ChatMessage msg = new ChatMessage();
				msg.setContent(packetId_comment);
				msg.setType(27);
				msg.setFromUserId(mLoginUserId);
				// Sends to whichever target id is present. When both are present, the same message
				// object is sent twice with a new packet id each time; when neither is present,
				// nothing is sent.
				if (ToUserId_shuoshuo == null && ToUserId_Comment != null) {
					msg.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
					sendChatMessage(ToUserId_Comment, msg);
				} else if (ToUserId_shuoshuo != null && ToUserId_Comment == null) {
					msg.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
					sendChatMessage(ToUserId_shuoshuo, msg);
				} else if (ToUserId_shuoshuo != null && ToUserId_Comment != null) {
					msg.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
					sendChatMessage(ToUserId_shuoshuo, msg);
					msg.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
					sendChatMessage(ToUserId_Comment, msg);
				}
			}

		}
	}

	public void registerReadReceivers() {
		IntentFilter readFilter = new IntentFilter();
		readFilter.addAction("Read"); // 已读回执
		// These action strings must match the ones compared in onReceive.
		readFilter.addAction("is_comment");
		// Not exported, so only broadcasts from this app reach the receiver. The exported flag
		// counts from API 33 only, so a permission that only this app holds keeps it private below.
		String permission = getPackageName() + ".permission.READ_RECEIPT";
		if (Build.VERSION.SDK_INT >= 26) {
			registerReceiver(readReceiver, readFilter, permission, null, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(readReceiver, readFilter, permission, null);
		}
	}

	/**
	 * In the foreground, no notification is built; a "Refresh" broadcast carries the sender,
	 * packet id and type instead. In the background, the type chooses the ticker: type 1 shows the
	 * rebuilt "Name:text" content, types 100, 130 and 110 prefix the sender name to an invite
	 * text, and any unlisted type returns without notifying.
	 */
	public void showNotification(ChatMessage message, boolean isGroup) {
		int type = message.getType();
		if (!MyApplication.isInBackground()) {
			// 此处发个自定义广播 接收 后 设置setHide(false)
			Bundle bundle = new Bundle();
			bundle.putString("fromId", message.getFromUserId());
			bundle.putString("packetId", message.getPacketId());
			bundle.putInt("type", message.getType());
			Intent intent = new Intent();
			intent.setAction("Refresh");
			intent.putExtras(bundle);
			sendBroadcast(intent);
			return;
		}
		String ticker;
		this.lastMessage = message;

		switch (type) {
			case 1:
				ticker = message.getContent();

				break;
			case 2:
				ticker = InternationalizationHelper.getString("JX_get_a_picture");
				break;
			case 3:
				ticker = InternationalizationHelper.getString("JX_get_a_new_audio");
				break;
			case 4:
				ticker = InternationalizationHelper.getString("JX_get_a_address");
				break;
			case 5:
				ticker = InternationalizationHelper
						.getString("JX_get_a_emoj");
				break;
			case 6:
				ticker = InternationalizationHelper
						.getString("JX_get_a_new_video");
				break;
			case 9:
				ticker = InternationalizationHelper
						.getString("JX_get_a_new_file");
				break;
			case 8:
				ticker = InternationalizationHelper
						.getString("JX_get_a_new_card");
				break;
			case 22:
				ticker = InternationalizationHelper.getString("JX_get_a_new_work");
				break;

			case 10:// 接收到系统消息
				ticker = InternationalizationHelper
						.getString("JXLiveVC_SystemMessage");
				break;

			case 100:
				ticker = message.getFromUserName() + " " + InternationalizationHelper.getString("JX_invite_audio_chat");
				break;
			case 130:
				ticker = message.getFromUserName() + " " + InternationalizationHelper.getString("JX_invite_audio_chat");
				break;
			case 110:
				ticker = message.getFromUserName() + " " + InternationalizationHelper.getString("JX_invite_video_chat");
				break;

			default:
				return;
		}

		if (notificationManager == null) {
			notificationManager = (NotificationManager) getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		PendingIntent pendingIntent = null;
		// One-to-one types 100 and 110 open the main screen, 130 opens the audio translation
		// screen, and every other type opens the chat. Group messages always open the group chat.
		if (!isGroup) {
			if (type == 100
					|| type == 110) {
				pendingIntent = buildMainIntent(message);
				Log.e("kaiqi", "888888" + pendingIntent);
			}
			else if (type == 130) {
				pendingIntent = buildAudioTranslateIntent(message);
			} else {
				pendingIntent = buildChatIntent(message);
			}

		} else {
			pendingIntent = buildMucChatIntent(message);
		}
		if (pendingIntent == null) {
			return;
		}

		if (android.os.Build.VERSION.SDK_INT >= 26) { // 8.0及以上走这个方法

			// The channel id is the sender id. Creating a channel that already exists only updates
			// its name and description, so settings the user changed for that sender stay in
			// place.
			NotificationChannel notificationChannel = new NotificationChannel(message.getFromUserId(), message.getFromUserName(), NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.setDescription(ticker);
			notificationChannel.enableLights(true); // 闪光
			notificationChannel.setLightColor(Color.RED);
			notificationChannel.enableVibration(true); // 时间振动
			notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});// 设置震动
			// SECRET keeps the notification off the lock screen.
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationManager.createNotificationChannel(notificationChannel);
			Notification.Builder builder = new Notification.Builder(this, message.getFromUserId());

			builder.setContentIntent(pendingIntent);
			builder.setContentTitle(message == null ? InternationalizationHelper.getString("JX_NewMessage") : message.getFromUserName())
					.setContentText(ticker)
					.setTicker(InternationalizationHelper.getString("JX_hava_a_new_message.."))
					.setWhen(System.currentTimeMillis())
					.setPriority(Notification.PRIORITY_DEFAULT)
					.setAutoCancel(true)
					.setOngoing(false)
					.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
					.setSmallIcon(R.drawable.launcher_new);

			// The tag plus fixed id pair is what setChatUserId cancels.
			notificationManager.notify(
					message.getFromUserId(),
					notificationId,
					builder.build()
			);

		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this);
			builder.setContentIntent(pendingIntent);
			builder.setContentTitle(message == null ? InternationalizationHelper
			.getString("JX_NewMessage") : message.getFromUserName())
			.setContentText(ticker)
			.setTicker(InternationalizationHelper
			.getString("JX_hava_a_new_message..")).setWhen(System.currentTimeMillis())
			.setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(true)
			.setOngoing(false).setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND)
			.setSmallIcon(R.drawable.launcher_new);

			notificationManager.notify(
					message.getFromUserId(),
					notificationId,
					builder.build());
		}
	}





	/**
	 * The friend whose chat screen is open: the notification of that sender (tagged with its id)
	 * is cleared, since the messages are on screen now.
	 */
	public void setChatUserId(String userId) {
		// Does nothing before the first background notification, because the manager is still null
		// then.
		if (userId != null && notificationManager != null) {
			notificationManager.cancel(userId, notificationId);
		}
	}

	public void cancelAllNotifications() {
		// Cancels every notification this app has posted, not only chat ones.
		notificationManager.cancelAll();
	}

	public void cancelNotification(String fromId) {
		if (notificationManager == null) {
			return;
		}
		// Acts only for the sender of the last background message. Example: if that sender was
		// "u1", a call with "u2" returns without cancelling.
		if (!TextUtils.equals(lastMessage.getFromUserId(), fromId)) {
			return;
		}
		cancelAllNotifications();
	}



	/**
	 * Builders with extras use a request code per sender; buildMainIntent uses request code 0 with
	 * FLAG_UPDATE_CURRENT, so its pending intent is one object.
	 */
	public PendingIntent buildChatIntent(ChatMessage chatMessage) {
		Intent inMessage = new Intent(getApplicationContext(), ChatActivity.class);
		inMessage.putExtra("friend_user_id", chatMessage.getFromUserId());
		// String.valueOf turns a null sender into "null", so all null senders share one request
		// code, and FLAG_UPDATE_CURRENT replaces that sender's earlier extras.
		return PendingIntent.getActivity(getApplicationContext(),
				String.valueOf(chatMessage.getFromUserId()).hashCode(), inMessage,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public PendingIntent buildMucChatIntent(ChatMessage chatMessage) {
		Intent inMessage = new Intent(getApplicationContext(), MucChatActivity.class);
		inMessage.putExtra("friend_user_id", chatMessage.getFromUserId());
		return PendingIntent.getActivity(getApplicationContext(),
				String.valueOf(chatMessage.getFromUserId()).hashCode(), inMessage,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public PendingIntent buildMainIntent(ChatMessage msg) {
		Intent inMessage = new Intent(getApplicationContext(), MainActivity.class);
		// The event is posted when the notification is built, not when it is tapped.
		EventBus.getDefault().post(new ChatMessageEvent(8989
				,null,msg));
		return PendingIntent.getActivity(getApplicationContext(), 0, inMessage,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public PendingIntent buildAudioTranslateIntent(ChatMessage chatMessage) {
		Intent inMessage = new Intent(getApplicationContext(), AudioTranslateReceiveActivity.class);
		String mLoginId = MyApplication.getApp().getUserId();
		// The friend record is null when the sender is not in the friend list.
		inMessage.putExtra("friend", FriendDao.getInstance().getFriend(mLoginId, chatMessage.getFromUserId()));
		inMessage.putExtra("remotelanguage", chatMessage.getClang());
		inMessage.putExtra("locallanguage", chatMessage.getTextlang());
		return PendingIntent.getActivity(getApplicationContext(),
				String.valueOf(chatMessage.getFromUserId()).hashCode(), inMessage,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
	/**
	 * Works only for clients in the same process, which cast the IBinder to this class and call
	 * the service directly.
	 */
	public class LocalBinder extends Binder {
		public CoreService getService() {
			return CoreService.this;
		}
	}

	/***
	 * 监听网络
	 */
	private void registerNetworkReceiver() {
		// Must be set before isNetworkConnected, which reads it.
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Seeds the application's flag so it is correct before the first connectivity broadcast
		// arrives.
		MyApplication.getApp().setNetworkActive(isNetworkConnected());

		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, filter);
	}

	/**
	 * 判断是否有网络连接
	 */
	private boolean isNetworkConnected() {
		logNetworkState(connectivityManager);

		// The mobile networks
		NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// The wifi networks
		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Only mobile and wifi are checked; any other network type counts as disconnected.
		return (mobNetInfo != null && mobNetInfo.isConnected())
				|| (wifiInfo != null && wifiInfo.isConnected());
	}

	/**
	 * Only writes logs; the result is never used.
	 */
	private void logNetworkState(ConnectivityManager connectivityManager) {
		NetworkInfo aNet = connectivityManager.getActiveNetworkInfo();
		if (aNet != null) {
			if (aNet.getType() == ConnectivityManager.TYPE_MOBILE)   //mobile
			{
				Log.e("xcm", " 当前网络：" + aNet.getTypeName());
			} else if (aNet.getType() == ConnectivityManager.TYPE_WIFI)   //wifi
			{
				Log.e("xcm", " 当前网络：" + aNet.getTypeName());
			}
			//getState()返回NetworkInfo.State的枚举类型，是否连接用state.ordinal()
			if (aNet.getState().ordinal() == NetworkInfo.State.CONNECTED.ordinal()) {
				Log.e("xcm", aNet.getTypeName() + "网络可用");
			}
		} else {
			Log.e("xcm", "网络不可用");
		}
	}

	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!intent.getAction().equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
				return;
			}

			boolean active = isNetworkConnected();
			Log.e("Background+++", "网络监听器收到广播，网络是否连接成功：" +
					active);

			if (MyApplication.getApp().isNetworkActive() != active) {
				MyApplication.getApp().setNetworkActive(active);
				MyApplication.getApp().isNetworkActive();
			}

			 MyApplication.getApp().setNetworkActive(active);
			 active = MyApplication.getApp().isNetworkActive();
			// The state is forwarded on every connectivity broadcast, whether or not it changed.
			if (connectionManager != null) {
				Log.e("Background+++", "收到网络广播时调用XmppConnectionManager的login方法，此时网络状态为：" + active);
				connectionManager.setNetworkState(MyApplication.getApp().isNetworkActive());
			}
		}
	};

	/**
	 *判断Xmpp是否处于断开
	 */
	public boolean isXmppDisconnected() {
		// Requires a connection manager; callers must not use this before initConnection or after
		// release.
		return connectionManager.isConnectionBroken();
	}

	/**
	 * xmpp连接监听
	 */
	private ConnectionListener connectionListener = new ConnectionListener() {
		@Override
		public void onConnectionError(Exception error) {
			Log.e("Background+++", "CoreService:NotifyConnectionListener:连接异常断开");
			if (error instanceof XMPPException.StreamErrorException) {
				XMPPException.StreamErrorException streamErrorException = (XMPPException.StreamErrorException) error;
				// A "conflict" stream error stops the service and sends the conflict broadcast
				// instead of status 4, so no reconnect is attempted.
				if ("conflict".equals(streamErrorException.getStreamError().getCondition().toString())) {
					// 手动设置为logout，防重连
					logout();
					LoginSession.sendConflictBroadcast(CoreService.this);
					return;
				}
			}
			XmppManager.getInstance().updateStatus(4);
		}

		@Override
		public void onConnectionClosed() {
			Log.e("Background+++", "CoreService:NotifyConnectionListener:连接断开");
			XmppManager.getInstance().updateStatus(3);
		}

		@Override
		public void onConnecting() {
			XmppManager.getInstance().updateStatus(0);
		}

		@Override
		public void onConnected(XMPPConnection connection) {
			Log.e("Background+++", "CoreService:NotifyConnectionListener:Xmpp已经连接");
			XmppManager.getInstance().updateStatus(1);
		}

		@Override
		public void onAuthenticated(XMPPConnection connection) {
			Log.e("Background+++", "CoreService:NotifyConnectionListener:Xmpp已经认证");
			// Example: "1001@host/res" gives "1001", which is then compared with loginUserId.
			String accountName = XmppStringUtils
					.parseLocalpart(connection.getUser());
			String pwd = MyApplication.getApp().getPassword();
			if (!loginUserId.equals(accountName)) {
				Log.e("Background+++", "CoreService:NotifyConnectionListener:Xmpp登陆账号不匹配，重新登陆");
				// On a mismatch, login is retried with the application's stored password rather
				// than the one from the start intent, and the managers are not built.
				connectionManager.login(loginUserId,pwd,true);
			} else {
				Log.e("Background+++", "CoreService:NotifyConnectionListener:认证成功，开始初始化操作init()");
				initManagers();
				XmppManager.getInstance().updateStatus(2);
			}
		}
	};






}
