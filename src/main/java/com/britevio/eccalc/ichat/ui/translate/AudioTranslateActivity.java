/*
 * Runs the caller's side of a translated audio call invite. The user picks a local language and a
 * friend language through SelectFlagActivity, and each view keeps the display name as its text and
 * the language code as its tag. Pressing call sends a type 130 invite through the bound
 * CoreService and loops a dial tone, while hang-up or any non-volume key sends a type 133 cancel.
 * Replies arrive as EventBus ChatEntry events: 132 opens NewAudioTranslateDetailActivity with the
 * chosen languages and 133 closes this screen. initView registers for events and binds the
 * service, and onDestroy undoes both after releasing the player.
 */
package com.britevio.eccalc.ichat.ui.translate;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.briribex.common.util.StringUtil;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.ChatEntry;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.LangBean;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.broadcast.MessageBroadcasts;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.tool.SelectFlagActivity;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.CircleImageView;
import com.britevio.eccalc.ichat.xmpp.CoreService;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AudioTranslateActivity extends BaseActivity {

	private boolean isVoice;

	private Friend friend;

	private String toUserId;

	private CoreService coreService;

	private String username;

	private TextView localLanguageView;
	private TextView remoteLanguageView;
	private ImageButton hangupButton;
	private ImageButton callButton;
	
	private TextView usernameView;
	private CircleImageView avatarView;
	private TextView titleView ;
	private TextView waitTextView ;
		
	

	Timer timer = new Timer();
	private MediaPlayer dialPlayer;
	
	/**
	 * The service is bound in initView after friend is read from the intent, so friend is set when
	 * the connection arrives; on connect the service cancels this friend's notification.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With the field null, pressing call falls back to the offline dialog and hang-up
			// sends nothing.
			coreService = null;
			Log.e("*********", "服务中断了");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			coreService = ((CoreService.LocalBinder) service).getService();
			coreService.cancelNotification(friend.getUserId());
		}
	};

	@Override
	public void configView(Bundle savedInstanceState) {
		// Keeps the screen awake while the invite is pending.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initView();
	}
	@Override
	public int getLayoutId() {
		return R.layout.activity_audiotranslate;
	}

	@Override
	public void initData() {

	}
	
	private void initView() {
		// Registration here is paired with unregister in onDestroy; without it the 132 and 133
		// replies never reach helloEventBus.
		EventBus.getDefault().register(this);
		isVoice = getIntent().getBooleanExtra("isvoice", false);
		toUserId = getIntent().getStringExtra("touserid");
		username = getIntent().getStringExtra("username");
		friend = (Friend) getIntent().getSerializableExtra("dial_friend");
		String localLanguage = getIntent().getStringExtra("locallanguage");
		String remoteLanguage = getIntent().getStringExtra("remotelanguage");
		
		bindService(CoreService.getComponentIntent(), serviceConnection,
				Context.BIND_AUTO_CREATE);

		localLanguageView = (TextView) findviewById(R.id.localLanguage_view);
		remoteLanguageView = (TextView)findviewById(R.id.remoteLanguage_view);
		hangupButton = (ImageButton) findviewById(R.id.view_call_incall_audio_imageButton_hang);
		callButton = (ImageButton) findviewById(R.id.view_call_incall_audio_imageButton_call);
		usernameView = (TextView) findviewById(R.id.username);
		avatarView = (CircleImageView) findviewById(R.id.view_call_avatar);
		titleView = (TextView) findviewById(R.id.gd);
		waitTextView = (TextView) findviewById(R.id.wait_text_view);
		waitTextView.setText(InternationalizationHelper.getString("Waiting_for_friends_to_accept_the_invitation"));
		localLanguageView.setText(InternationalizationHelper.getString("Please_select_local_language"));
		remoteLanguageView.setText(InternationalizationHelper.getString("Please_select_friend_language"));
		localLanguageView.setOnClickListener(clickListener);
		remoteLanguageView.setOnClickListener(clickListener);
		hangupButton.setOnClickListener(clickListener);
		callButton.setOnClickListener(clickListener);
		
		// 加载头像
		ImageLoader.getInstance().displayAvatar(toUserId, avatarView, true);

		usernameView.setText(username);

		// Languages passed in the intent preset both views. The remote one is looked up even if
		// its extra is missing, and getLanguageName then yields an empty name while the tag stays
		// null.
		if(!StringUtil.isEmpty(localLanguage)){
			List<LangBean> flags = InternationalizationHelper.getFlagList();
			String langName = getLanguageName(localLanguage,flags);
			this.localLanguageView.setText(langName);
			this.localLanguageView.setTag(localLanguage);
			String lang = getLanguageName(remoteLanguage,flags);
			this.remoteLanguageView.setText(lang);
			this.remoteLanguageView.setTag(remoteLanguage);
		}
		this.titleView.setText(InternationalizationHelper
				.getString("JX_translateaudiocall"));
		// This text replaces the one set earlier in this method, and the view stays hidden until
		// an invite is sent.
		this.waitTextView.setText(InternationalizationHelper
				.getString("AskCallVC_Wait"));
		waitTextView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Searches the flag list in order for the entry whose type equals the given code and returns
	 * its display name. It returns an empty string when the list is null or nothing matches; a
	 * null code matches nothing.
	 */
	private String getLanguageName(String type, List<LangBean> flags) {
		if (flags == null) {
			return "";
		}
		for (int i = 0; i < flags.size(); i++) {
			LangBean bean = flags.get(i);
			if (bean.getType().equals(type)) {
				return bean.getLang();
			}
		}
		return "";
	}

	/**
	 * Offered when the service is unbound or not authenticated. Reconnect shows a cancellable
	 * progress dialog and asks the connection manager to log in again with the login user's id and
	 * the application's saved password. It dismisses the progress as soon as that call returns, or
	 * straight away if there is no connection manager.
	 */
	public void showOfflineDialog() {
		new AlertDialog.Builder(this)
				.setTitle(InternationalizationHelper
						.getString("JX_Tip"))
				.setMessage(InternationalizationHelper
						.getString("you_are_offline"))
				.setPositiveButton(InternationalizationHelper
						.getString("RECONNECT"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								DialogUtils
										.showProgressDefaultCancelable(
												AudioTranslateActivity.this,
												new DialogInterface.OnCancelListener() {
													@Override
													public void onCancel(
															DialogInterface dialog) {
														DialogUtils
																.dismissProgress();
													}
												});
								if (coreService != null && coreService
										.getConnectionManager() != null) {
									User loginUser = MyApplication
											.getApp()
											.getLoginUser();
									String userId = loginUser.getUserId();
									String nickname = loginUser
											.getNickName();
									coreService
											.getConnectionManager()
											.login(
													userId,
													MyApplication
															.getApp()
															.getPassword(),
													true);
									DialogUtils.dismissProgress();
								} else {
									DialogUtils.dismissProgress();
								}
							}
						})
				.setNegativeButton(InternationalizationHelper.getString("NO"), null)
				.show();
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Request codes 1001 and 1002 tell onActivityResult which view gets the chosen
			// language.
			case R.id.localLanguage_view: {
				Intent intent = new Intent(AudioTranslateActivity.this,SelectFlagActivity.class);
				intent.putExtra("showSupportType", "AudioTranslate");
				startActivityForResult(intent, 1001);
			}
				break;
			case R.id.remoteLanguage_view: {
				Intent intent = new Intent(AudioTranslateActivity.this,SelectFlagActivity.class);
				intent.putExtra("showSupportType", "AudioTranslate");
				startActivityForResult(intent, 1002);
			}
				break;
			case R.id.view_call_incall_audio_imageButton_call: {// 拨打电话
				String localLanguage = localLanguageView.getText().toString();
				String remoteLanguage = remoteLanguageView.getText()
						.toString();
				// Both checks read the displayed text, not the tag code that goes into the
				// message.
				if (StringUtil.isEmpty(localLanguage)) {
					ToastUtils.showToast(
							AudioTranslateActivity.this,
							InternationalizationHelper
									.getString("JX_selectlocallanguage"));
					return;
				}
				if (StringUtil.isEmpty(remoteLanguage)) {
					ToastUtils.showToast(
							AudioTranslateActivity.this,
							InternationalizationHelper
									.getString("JX_selectremotelanguage"));
					return;
				}
				// The invite goes out only while the service is bound and authenticated; otherwise
				// the offline dialog offers a reconnect.
				if (coreService != null
						&& coreService.isAuthenticated()) {
					// 发送invite
					localLanguageView.setVisibility(View.INVISIBLE);
					remoteLanguageView.setVisibility(View.INVISIBLE);
					titleView.setText(InternationalizationHelper.
							getString("JXMeeting_Hangup"));
					waitTextView.setVisibility(View.VISIBLE);
					// Hiding the call button marks the invite as sent; onKeyDown tests this
					// visibility to decide whether a cancel must go out.
					callButton.setVisibility(View.GONE);
					hangupButton.setVisibility(View.VISIBLE);
					// 语音呼叫开启
					try {
						AssetManager am = getAssets();
						AssetFileDescriptor afd = am
								.openFd("dial.mp3");
						dialPlayer = new MediaPlayer();
						dialPlayer.setDataSource(
								afd.getFileDescriptor(),
								afd.getStartOffset(), afd.getLength());
						afd.close();
						dialPlayer.prepare();
						dialPlayer.start();
						// The tone plays once, then the completion listener restarts it and turns
						// on looping, so it repeats until it is stopped on hang-up, answer, cancel
						// or destroy.
						dialPlayer
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									public void onCompletion(
											MediaPlayer mp) {
										if (dialPlayer != null) {
											dialPlayer.start();
											dialPlayer
													.setLooping(true);
										}
									}
								});
					} catch (IOException e) {
						// A missing or unreadable asset only loses the tone; the invite is still
						// sent below.
						e.printStackTrace();
					}
					User user = MyApplication.getApp().getLoginUser();
					String me = user.getUserId();
					String nickname = user.getNickName();

					String clang = (String) localLanguageView.getTag();
					String textLang = (String) remoteLanguageView.getTag();
					// The local language code goes into clang; the friend's code is set as both
					// languageType and textlang.
					ChatMessage inVite = new ChatMessage();
					inVite.setType(130);
					inVite.setContent(InternationalizationHelper
							.getString("JX_invite_audio_chat"));
					inVite.setReSendCount(1);
					inVite.setClang(clang);
					inVite.setLanguageType(textLang);
					inVite.setTextlang(textLang);
					// This second setContent replaces the first, so the sent text is the
					// JXSip_invite string, a space, then the JX_translateaudio string.
					inVite.setContent(InternationalizationHelper
							.getString("JXSip_invite")
							+ " "
							+ InternationalizationHelper
							.getString("JX_translateaudio"));
					inVite.setFromUserName(nickname);
					inVite.setFromUserId(me);
					// A random UUID with its hyphens stripped gives a 32 character hex packet id:
					// 36 characters minus 4 hyphens.
					inVite.setPacketId(UUID.randomUUID().toString()
							.replaceAll("-", ""));
					inVite.setTimeSend(TimeUtil.currentTime());
					coreService.sendChatMessage(
							friend.getUserId(),
							inVite);

				} else {
					showOfflineDialog();
				}

			}
			break;
			case R.id.view_call_incall_audio_imageButton_hang: {//发送取消接听logo
				if (timer != null) {
					timer.cancel();
				}
				// The player is only stopped here; it is released in onDestroy, which finish leads
				// to.
				if (dialPlayer != null) {
					dialPlayer.stop();
				}
				String clang = (String) localLanguageView.getTag();
				String textLang = (String) remoteLanguageView.getTag();
				User user = MyApplication.getApp().getLoginUser();
				String me = user.getUserId();
				String nickname = user.getNickName();

				ChatMessage inVite = new ChatMessage();
				inVite.setType(133);
				inVite.setContent(InternationalizationHelper
						.getString("JX_invite_audio_chat"));
				inVite.setReSendCount(1);
				inVite.setContent(InternationalizationHelper
						.getString("JXSip_Canceled")
						+ " "
						+ InternationalizationHelper
						.getString("JX_translateaudio"));
				inVite.setFromUserName(nickname);
				inVite.setFromUserId(me);
				inVite.setPacketId(UUID.randomUUID().toString()
						.replaceAll("-", ""));
				inVite.setTimeSend(TimeUtil.currentTime());
				inVite.setClang(clang);
				inVite.setTextlang(textLang);
				System.out
						.println("XmppMessage.TYPE_NO_CONNECT_TEXT ============== 1");
				// Unlike sendCancelMessage, hang-up also stores the cancel locally and updates the
				// friend's last message text, type 133 and time. It then broadcasts so chat lists
				// refresh; all of this is skipped when the service is not bound.
				if (coreService != null) {
					coreService.sendChatMessage(friend.getUserId(),
							inVite);
					ChatMessage localMessage = inVite;
					ChatMessageDao.getInstance()
							.saveNewSingleChatMessage(
									me,
									friend.getUserId(),

									localMessage);
					FriendDao.getInstance().updateFriendContent(
							me,
							friend.getUserId(),
							InternationalizationHelper
									.getString("JXSip_Canceled")
									+ " "
									+ InternationalizationHelper
									.getString("JX_translateaudio"),
							133, TimeUtil.currentTime());
					MessageBroadcasts.sendChatUpdate(coreService);
					MessageBroadcasts.sendMessageUiUpdate(coreService);

				}
				// The screen closes whether or not the cancel was sent.
				finish();
			}
			break;

			default:
				break;
			}
		}
	};

	/**
	 * 接收指定事件
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void helloEventBus(ChatEntry chatEntry) {
		// The ChatEntry position field carries the message type of the friend's reply.
		int messageTag = chatEntry.position;
		switch (messageTag) {
		// 132 means the friend accepted. The tone is stopped and released, and the detail screen
		// receives the same extra keys this screen reads from its own intent, with the language
		// codes taken from the view tags.
		case 132: {
			if (timer != null) {
				timer.cancel();
			}
			if (dialPlayer != null) {
				dialPlayer.stop();
				dialPlayer.release();
				dialPlayer = null;
			}
			Intent intent= new Intent(AudioTranslateActivity.this,NewAudioTranslateDetailActivity.class);
			 intent.putExtra("touserid", friend.getUserId());
			 intent.putExtra("isvoice", true);
			 intent.putExtra("username", friend.getNickName());
			 intent.putExtra("locallanguage", (String)localLanguageView.getTag());
			 intent.putExtra("remotelanguage", (String)remoteLanguageView.getTag());
			 Bundle bundle = new Bundle();
			 bundle.putSerializable("dial_friend", friend);
			 intent.putExtras(bundle);
			 startActivity(intent);
			 overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			finish();
		}
			break;
		// 133 means the friend cancelled; the screen just closes and onDestroy releases the
		// player.
		case 133: {
			if (timer != null) {
				timer.cancel();
			}
			if (dialPlayer != null) {
				dialPlayer.stop();
			}
			finish();
		}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key except volume up or down ends the invite screen. A cancel goes out only if the
		// service is bound and the call button is gone, that is, after an invite was sent.
		if (KeyEvent.KEYCODE_VOLUME_UP != keyCode
				&& KeyEvent.KEYCODE_VOLUME_DOWN != keyCode) {
			if (coreService != null && callButton.getVisibility() == View.GONE) {
				sendCancelMessage();
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sends a type 133 cancel with zero duration to the friend without saving it locally; the
	 * caller must ensure coreService is not null.
	 */
	private void sendCancelMessage() {
		User user = MyApplication.getApp().getLoginUser();
		String me = user.getUserId();
		String nickname = user.getNickName();

		ChatMessage inVite = new ChatMessage();
		inVite.setType(133);
		inVite.setContent(InternationalizationHelper
				.getString("JX_invite_audio_chat"));
		inVite.setReSendCount(1);
		inVite.setContent(InternationalizationHelper
				.getString("JXSip_Canceled")
				+ " "
				+ InternationalizationHelper.getString("JX_translateaudio"));
		inVite.setFromUserName(nickname);
		inVite.setFromUserId(me);
		inVite.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
		inVite.setTimeSend(TimeUtil.currentTime());
		inVite.setTimeLen(0);
		coreService.sendChatMessage(friend.getUserId(),
				inVite);
		System.out
				.println("XmppMessage.TYPE_NO_CONNECT_TEXT   ================= 5");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping, releasing and nulling the player makes the null checks in the other handlers
		// skip it afterwards.
		if (dialPlayer != null) {
			dialPlayer.stop();
			dialPlayer.release();
			dialPlayer = null;
		}
		if (timer != null) {
			timer.cancel();
		}
		// Unregistering and unbinding pair with the calls in initView; without them the bus and
		// the service keep references to a finished activity.
		EventBus.getDefault().unregister(this);
		unbindService(serviceConnection);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled picker returns without data or with a non-OK code, which leaves the current
		// choice unchanged.
		if (data == null) {
			return;
		}

		if (resultCode != Activity.RESULT_OK){
			return;
		}
		LangBean flag = (LangBean) data.getExtras().getSerializable("flag");
		// The text holds the display name and the tag holds the type code that is sent in the
		// invite; other request codes are ignored.
		switch (requestCode) {
		case 1001:
			this.localLanguageView.setText(flag.getLang());
			this.localLanguageView.setTag(flag.getType());
			break;
		case 1002:
			this.remoteLanguageView.setText(flag.getLang());
			this.remoteLanguageView.setTag(flag.getType());
			break;
		}
	}
}
