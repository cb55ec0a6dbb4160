/*
 * Runs the screen for one SIP audio meeting call on the doubango NgnEngine. A fresh call is dialed
 * from a CallThread started in onResume, while a screen opened with the "already" extra reattaches
 * to the session and members kept in static CallSessionHolder fields. Invite broadcasts reach
 * CallStateReceiver, which on INCALL reveals the in-call controls and posts CallConnectedEvent.
 * EventBus events replace or edit the participant list and redraw an avatar grid sized by the
 * square root of the member count, or end the call. Static isRunning, inCall and activeVoiceJid
 * expose call state to other classes.
 */
package com.britevio.eccalc.ichat.call;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.MessageEventVoicemeetresult;
import com.britevio.eccalc.ichat.bean.message.MucRoom;
import com.britevio.eccalc.ichat.bean.message.MucRoomMember;
import com.britevio.eccalc.ichat.call.MeetingCallState.CallSessionHolder;
import com.britevio.eccalc.ichat.config.IntentKeys;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.events.CallEndEvent;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.util.RingerModeManager;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.GroupMemberPopup;
import com.britevio.eccalc.ichat.view.LoadingAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession;
import org.doubango.ngn.utils.NgnStringUtils;
import org.doubango.ngn.utils.NgnUriUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoicemeetingActivity extends Activity {

    /**
     * Mirrors whether mediaSession is muted; it starts false and is flipped after each mute-button
     * press.
     */
    private boolean muted = false;

    private boolean speakerAvailable=false;

    private String sessionTag= Integer.toHexString(hashCode())+"@";
    /**
     * Ids gathered from MemberJoinEvent, each added at most once; participants is pointed at this
     * same list after each join, so clearing either clears both while they are shared.
     */
    List<String> callMembers=new ArrayList<>();

    /**
     * Member ids currently shown; it is reassigned from events and CallSessionHolder, so it refers
     * to whichever list was assigned last.
     */
    public List<String> participants=new ArrayList<>();




    /**
     * True from onCreate until onDestroy; being static, it reflects the most recent instance.
     */
    public static boolean isRunning = false;
    private NgnEngine engine;
    private String phoneNumber;
    private String voiceJid;

    /**
     * Dials the outgoing call; onResume creates it at most once per activity and only when
     * existingCallId is null.
     */
    CallThread callThread = null;

    LoadingAlertDialog loadingDialog;

    private RingerModeManager audioHelper;

    private boolean speakerOn;

    private boolean resultReceived = false;

    private GridView memberGrid;

    private GridAdapter gridAdapter;

    /**
     * Measured grid height in pixels, read after the first layout pass; it is 0 until that posted
     * runnable runs, which makes avatar cells 0 high.
     */
    private int gridHeight;


    /**
     * Static flag set on INCALL or on reattach and cleared by every hangup path and endCall.
     */
    public static boolean inCall = false;

    private String roomId;

    private INgnSipService sipService;

    /**
     * Session the hangup handlers act on: for a fresh call the one made by startOutgoingCall, for
     * a reattached call the one found by CallSessionHolder.sessionId.
     */
    NgnAVSession session;
    /**
     * Same object as session for a fresh call; the mute button acts on this field.
     */
    NgnAVSession mediaSession;

    /**
     * Static copy of voiceJid while the call is active, set to null on every hangup path.
     */
    public static String activeVoiceJid;



    private CallStateReceiver callStateReceiver;

    private ImageView hangupButton;
    private ImageView speakerButton;
    private ImageView muteButton;
    private Button inviteButton;

    private TextView titleText;
    private TextView muteLabel;
    private TextView speakerLabel;

    private RelativeLayout callControlsLayout;

    private RelativeLayout inviteControlsLayout;

    private ImageView minimizeButton;


    /**
     * Set by the minimize button so onPause keeps the participant list.
     */
    private boolean minimizing =false;

    /**
     * Reads the call parameters from the Intent, copies them into CallSessionHolder, builds the
     * views and, when reattaching, restores members, session and in-call controls. The receiver is
     * registered last, after the views it updates exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.voice_meeting_layout);
        isRunning = true;
        callMembers.clear();

        engine=NgnEngine.getInstance();
        sipService = engine.getSipService();
        audioHelper = new RingerModeManager(this);
        speakerAvailable = audioHelper.isSilentMode();
        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);


        //获取意图中附带的信息
        phoneNumber = getIntent().getStringExtra(IntentKeys.audioPhoneNumberKey);
        voiceJid = getIntent().getStringExtra("voicejid");
        roomId = getIntent().getStringExtra("roomid");
        // A non-null value switches onCreate, onResume and CallStateReceiver onto the stored
        // CallSessionHolder values instead of dialing.
        existingCallId = getIntent().getStringExtra("already");
        activeVoiceJid = voiceJid;


        // These static fields outlive this activity instance.
        CallSessionHolder.phoneNumber = phoneNumber;
        CallSessionHolder.voiceJid=activeVoiceJid;
        CallSessionHolder.roomId=roomId;

        // Starts on the earpiece. This only acts if speakerphone is already on; no volume has been
        // saved yet, so the voice-call volume stays as it is.
        disableSpeaker();
        initViews();
        // Only invite-state broadcasts from the engine are received.
        IntentFilter inviteFilter = new IntentFilter();
        callStateReceiver = new CallStateReceiver();
        inviteFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);




        // Reattach path: members and session come from CallSessionHolder and the in-call controls
        // are shown at once rather than on an INCALL broadcast.
        if (existingCallId != null) {
            participants=CallSessionHolder.memberList;

            Log.e("gudu", "----0000---" + participants.size());
            gridAdapter.updateMembers(participants);
            // -1L is the fallback id passed to parseLong for a sessionId that does not parse.
            session = NgnAVSession.getSession(NgnStringUtils.parseLong(CallSessionHolder.sessionId, -1L));

            inCall = true;


            inviteButton.setVisibility(View.VISIBLE);
            callControlsLayout.setVisibility(View.VISIBLE);
            inviteControlsLayout.setVisibility(View.VISIBLE);
            minimizeButton.setVisibility(View.VISIBLE);


            titleText.setText(InternationalizationHelper.getString("JXMeeting_InCallAudioCall_title"));



            // Replaces the hangup listener installed by initViews; this one hangs up through
            // CallSessionHolder.audioSession rather than session.
            hangupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (CallSessionHolder.audioSession != null) {

                            CallSessionHolder.audioSession.hangUpCall();
                            callMembers.clear();
                            inCall = false;
                            activeVoiceJid = null;
                            engine.getSoundService().stopRingBackTone();
                            engine.getSoundService().stopRingTone();

                            EventBus.getDefault().post(new CallHangupEvent(98836, voiceJid));

                            participants.clear();

                            titleText.setText(InternationalizationHelper.getString("JXMeeting_VideoCall_Terminatetitle"));
                            finish();
                            EventBus.getDefault().post(new CallEndEvent(1));
                        }else
                        {
                            // With no stored session it stops the dialing thread if one exists,
                            // resets state and shows the terminated title, but the activity is not
                            // finished.
                            if (callThread != null) {
                                callThread.interrupt();
                            }
                            callMembers.clear();
                            inCall = false;
                            activeVoiceJid = null;

                            engine.getSoundService().stopRingBackTone();
                            engine.getSoundService().stopRingTone();

                            participants.clear();

                            titleText.setText(InternationalizationHelper.getString("JXMeeting_VideoCall_Terminatetitle"));
                        }

                    }catch (Exception e){
                        Log.e("yuyu",e.toString()+"----");
                    }
                }
            });

        }
        //android注册广播接收器
        registerReceiver(callStateReceiver, inviteFilter);


    }

    /**
     * Ends the call when a MeetingRefreshEvent arrives: hangs up and deletes session if there is
     * one, resets the static flags and both lists, posts CallHangupEvent before finishing and
     * CallEndEvent after.
     */
    public void endCall() {
        if (session != null) {
            session.hangUpCall();
        }
        inCall = false;
        activeVoiceJid = null;

        engine.getSoundService().stopRingBackTone();
        engine.getSoundService().stopRingTone();
        if (session != null) {
            // session is set to null after delete so a second endCall skips both the hangup and
            // the delete.
            session.delete();
            session = null;
        }
        EventBus.getDefault().post(new CallHangupEvent(98836,voiceJid));

        callMembers.clear();
        participants.clear();
        titleText.setText(InternationalizationHelper.getString("JXMeeting_VideoCall_Terminatetitle"));
        finish();
        EventBus.getDefault().post(new CallEndEvent(1));
    }




    @Override
    protected void onResume() {

        // Only a fresh call starts a CallThread, once; a reattached call already has its session.
        if (existingCallId == null && callThread == null) {
            callThread = new CallThread();
            callThread.start();
        }

        super.onResume();

    }

    /**
     * Binds views and starts in the dialing layout, with in-call controls, the invite controls and
     * the invite button hidden, then installs the click handlers; onCreate may replace the hangup
     * handler afterwards.
     */
    private void initViews() {

        loadingDialog = new LoadingAlertDialog(this);
        memberGrid = (GridView) findViewById(R.id.voicemeetingpic);

        hangupButton = (ImageView) findViewById(R.id.view_call_incall_audio_imageButton_hang);
        speakerButton = (ImageView) findViewById(R.id.call_speaker);
        muteButton = (ImageView) findViewById(R.id.jingyongshengyin);
        inviteButton = (Button) findViewById(R.id.invitefriends);

        titleText = (TextView) findViewById(R.id.guaduandianhua);
        muteLabel = (TextView) findViewById(R.id.jingyingvoice);
        speakerLabel = (TextView) findViewById(R.id.miantivoice);

        callControlsLayout = (RelativeLayout) findViewById(R.id.hujiemian_03);
        inviteControlsLayout = (RelativeLayout) findViewById(R.id.hujiemian_04);

        minimizeButton = (ImageView) findViewById(R.id.turn_to_big);

        titleText.setText(InternationalizationHelper.getString("JXMeeting_AudioCall_title"));


        callControlsLayout.setVisibility(View.GONE);
        inviteControlsLayout.setVisibility(View.GONE);


        TextView hangTex = (TextView) findViewById(R.id.gd);
        hangTex.setText(InternationalizationHelper.getString("JXMeeting_Hangup"));


        inviteButton.setVisibility(View.GONE);



        gridAdapter = new GridAdapter();

        // getHeight is 0 before layout, so the height is read in a runnable posted to the grid
        // instead of here.
        memberGrid.post(new Runnable() {
            @Override
            public void run() {
                gridHeight=memberGrid.getHeight();
            }
        });



        memberGrid.setAdapter(gridAdapter);

        // One column until updateMembers sets it from the member count.
        memberGrid.setNumColumns(1);


        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.e("gudu", "点击饿了");
                try {
                    // session is null until CallThread has created it, so a tap while still
                    // dialing takes the else branch and cancels the thread instead.
                    if (session != null) {

                        session.hangUpCall();
                        callMembers.clear();
                        inCall = false;
                        activeVoiceJid = null;
                        engine.getSoundService().stopRingBackTone();
                        engine.getSoundService().stopRingTone();

                        EventBus.getDefault().post(new CallHangupEvent(98836, voiceJid));

                        participants.clear();
                        titleText.setText(InternationalizationHelper.getString("JXMeeting_VideoCall_Terminatetitle"));
                        finish();
                        EventBus.getDefault().post(new CallEndEvent(1));
                    }else
                    {
                        callThread.interrupt();
                        callMembers.clear();
                        inCall = false;
                        activeVoiceJid = null;
                        engine.getSoundService().stopRingBackTone();
                        engine.getSoundService().stopRingTone();
                        participants.clear();
                        titleText.setText(InternationalizationHelper.getString("JXMeeting_VideoCall_Terminatetitle"));
                    }

                }catch (Exception e){
                    Log.e("yuyu",e.toString()+"----");
                }
            }
        });

        speakerLabel.setText(InternationalizationHelper.getString("JXMeeting_Speaker"));


        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // speakerOn starts false and is flipped after the audio change, so this test reads
                // the state from before the tap.
                if (speakerOn) {
                    disableSpeaker();
                    speakerLabel.setText(InternationalizationHelper.getString("JXMeeting_Speaker"));
                    speakerButton.setImageResource(R.drawable.call_speaker_nor);
                } else {
                    enableSpeaker();
                    speakerLabel.setText(InternationalizationHelper.getString("JXMeeting_SpeakerClose"));
                    speakerButton.setImageResource(R.drawable.call_speaker_pre);
                }


                speakerOn = !speakerOn;
            }
        });


        muteLabel.setText(InternationalizationHelper.getString("JXMeeting_Mute"));

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each callback of loadRoomMembers hides this dialog again.
                loadingDialog.showLoading();

                String roomid = roomId;
                loadRoomMembers();

            }
        });


        minimizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before finish() so the onPause that follows keeps participants.
                minimizing = true;
                Intent intent = new Intent(getApplicationContext(), ChuangKouServiceFormeeting.class);
                startService(intent);
                finish();
                EventBus.getDefault().post(new CallEndEvent(1));

            }
        });


    }

    /**
     * Fetches the room members with the stored access token and roomId, keeps each member whose
     * userId is not in joinedUserIds, and opens the invite popup with them. A response code other
     * than 1 or a request error hides the loading dialog and shows an error toast instead.
     */
    private void loadRoomMembers() {
        HashMap<String, String> params = new HashMap<String, String>();
        LoginPrefs pres = LoginPrefs.getInstance(MyApplication.getAppContext());
        params.put("access_token", pres.getAccessToken(MyApplication.getApp().cacheKey));
        params.put("roomId", roomId);
        ApiClient.newShopApi().url(MyApplication.getApp().getMessageHelper().roomMembersUrl).params(params).build().execute(

                new JsonCallback<MucRoom>(MucRoom.class) {
                    @Override
                    public void onSuccess(DataResponse<MucRoom> dataResponse) {
                        if (dataResponse.getCode() == 1) {

                            loadingDialog.hideLoading();
                            MucRoom room = dataResponse.getInstance();

                            Log.d("RoomMembers", "房间人数:" + room.getMembers().size());

                            List<MucRoomMember> extraMembers = new ArrayList<>();

                            for (int i = 0; i < room.getMembers().size(); i++) {

                                // Only nickname and userId are copied into a new MucRoomMember.
                                MucRoomMember member = new MucRoomMember();

                                member.setNickName(room.getMembers().get(i).getNickName());
                                member.setUserId(room.getMembers().get(i).getUserId());
                                extraMembers.add(member);

                                // members already in the meeting are not offered for invitation
                                for (int j = 0; j < joinedUserIds.size(); j++) {

                                    if (room.getMembers().get(i).getUserId().equals(joinedUserIds.get(j))) {
                                        // Removes the copy added just above; for example, room
                                        // members A and B with B already joined leave [A].
                                        extraMembers.remove(member);
                                    }

                                }

                            }


                            showInviteDialog(extraMembers);


                        } else {
                            loadingDialog.hideLoading();
                            ToastUtils.showDataError(getApplicationContext());
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        loadingDialog.hideLoading();
                        DialogUtils.dismissProgress();
                        ToastUtils.showUnknownError(getApplicationContext());
                    }
                }
        );
    }



    /**
     * Callback through which GroupMemberPopup reports the members picked.
     */
    public interface  MemberSelectListener{
        void onMembersSelected(List<MucRoomMember> members);
    }


    /**
     * Shows the member picker centred over the invite button; on selection the chosen userIds go
     * out in one MeetingInviteEvent with the room, caller and voiceJid.
     */
    private void showInviteDialog(List<MucRoomMember> members){
        final GroupMemberPopup groupMemberPopup = new GroupMemberPopup(MyApplication.getAppContext(), new MemberSelectListener() {
            @Override
            public void onMembersSelected(List<MucRoomMember> members) {

                List<String> ids = new ArrayList<>();

                for (int i = 0; i < members.size(); i++) {
                    ids.add(members.get(i).getUserId());
                }

                // Posted even when ids is empty; only the toast depends on a non-empty selection.
                EventBus.getDefault().post(new MeetingInviteEvent(roomId, "", phoneNumber, MyApplication.getApp().getUserId(), MyApplication.getApp().getLoginUser().getNickName(), voiceJid, ids));

                if (ids.size() != 0) {
                    Toast.makeText(getApplicationContext(), "邀请成功", Toast.LENGTH_SHORT).show();
                }

            }
        }, members);

        groupMemberPopup.showAtLocation(
                (View) this.findViewById(R.id.invitefriends), Gravity.CENTER, 0, 0);
    }



    /**
     * Dials off the UI thread after a 100 ms pause, then sets up the mute button on the UI thread;
     * an interrupt during the pause makes it log and return without dialing.
     */
    class CallThread extends Thread {


        @Override
        public void run() {


            Log.e("jinru","8888");
            try {
                sleep(100);

                startOutgoingCall(phoneNumber,NgnMediaType.AudioVideo);


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {



                        muteButton.setBackgroundResource(R.drawable.voice_on);
                        muteLabel.setText(InternationalizationHelper.getString("JXMeeting_Mute"));

                        // The mute listener is installed only here, after startOutgoingCall has
                        // run; a reattached call never runs CallThread, so its mute button gets no
                        // listener.
                        muteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {


                                if (muted) {

                                    mediaSession.setOnMute(false);
                                    muteButton.setBackgroundResource(R.drawable.voice_on);
                                    muteLabel.setText(InternationalizationHelper.getString("JXMeeting_Mute"));

                                } else {

                                    mediaSession.setOnMute(true);
                                    muteButton.setBackgroundResource(R.drawable.voice_off);
                                    muteLabel.setText(InternationalizationHelper.getString("JXMeeting_MuteCancel"));
                                }

                                muted = !muted;
                            }
                        });


                    }
                });


            } catch (InterruptedException e) {

                e.printStackTrace();
            }

        }
    }

    /**
     * Non-null when this screen reattaches to a running call; taken from the "already" extra in
     * onCreate.
     */
    public String existingCallId = null;

    /**
     * Builds sip:<phoneNumber>@<SipRegistrar.domain>, for example sip:1001@ followed by the domain
     * for 1001, and validates it; when makeValidSipUri returns null no session is created and
     * false is returned, otherwise the new session's makeCall result is returned.
     */
    private boolean startOutgoingCall(String phoneNumber,NgnMediaType mediaType) {

        Log.e("OutgoingCall","phoneNumber:"+phoneNumber);
        Log.e("OutgoingCall","Login UserId:"+ MyApplication.getApp().getUserId());
        String callUri = NgnUriUtils.makeValidSipUri(String.format("sip:%s@%s", phoneNumber, SipRegistrar.domain));
        if (callUri != null) {
            session = NgnAVSession.createOutgoingSession(sipService.getSipStack(), mediaType);
            mediaSession=session;
            Log.e("msession",mediaSession+"-----------"+session);


            // Stored before makeCall, so CallSessionHolder already points at the session when its
            // invite events arrive.
            CallSessionHolder.audioSession = session;


            return session.makeCall(callUri);
        }
        return false;
    }


    /**
     * Handles engine invite broadcasts on the main thread, so it may touch views directly; only
     * INCALL acts, revealing the in-call controls, saving the session and its id to
     * CallSessionHolder and posting CallConnectedEvent.
     */
    public class CallStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            Log.e("gudu", "55555");

            if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {


                NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                if (args == null) {
                    return;
                }

                NgnAVSession session;

                // A reattached screen ignores the event's session id and reads the stored
                // session's state instead.
                if (existingCallId != null) {
                    Log.e("gudu", "7777777777");

                    session = CallSessionHolder.audioSession;
                } else {
                    session = NgnAVSession.getSession(args.getSessionId());
                }

                if (session == null) {
                    return;
                }

                NgnInviteSession.InviteState callState = session.getState();

                switch (callState) {

                    case INCALL:


                        inCall = true;

                        inviteButton.setVisibility(View.VISIBLE);
                        callControlsLayout.setVisibility(View.VISIBLE);
                        inviteControlsLayout.setVisibility(View.VISIBLE);
                        minimizeButton.setVisibility(View.VISIBLE);


                        CallSessionHolder.audioSession = session;
                        CallSessionHolder.callId = Long.toString(session.getId());

                        Log.e("hyhy", "----" + session.toString());


                        titleText.setText(InternationalizationHelper.getString("JXMeeting_InCallAudioCall_title"));



                        EventBus.getDefault().post(new CallConnectedEvent(voiceJid));

                        Log.e("ddddd", "111111");

                        break;

                    // Every other invite state is ignored here.
                    default:
                        break;

                }
            }
        }
    }


    /**
     * Turns speakerphone off and restores the voice-call volume saved by enableSpeaker, if it has
     * run. Does nothing if speakerphone is already off. Errors are logged and dropped.
     */
    public void disableSpeaker() {
        try {
            final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null && audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(false);
                if (savedVolume >= 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Voice-call volume from before the last enableSpeaker(); -1 until that has run.
     */
    private int savedVolume = -1;


    // Enable speaker
    public void enableSpeaker() {
        try {
            final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Sets in-call mode and saves the current voice-call volume on every call, then, only
            // if speakerphone was off, turns it on at maximum volume; for example, 3 of 5 is saved
            // and raised to 5, and disableSpeaker later restores 3.
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            if (!audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(true);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Undoes the EventBus and receiver registrations from onCreate; it does not hang up the call.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRunning = false;

        EventBus.getDefault().unregister(this);
        unregisterReceiver(callStateReceiver);

    }


    /**
     * The list the grid renders; updateMembers replaces it with the list passed in, so after each
     * update it is the same object as participants, and loadRoomMembers leaves these ids out of
     * the invite list.
     */
    public List<String> joinedUserIds = new ArrayList<>();

    /**
     * Replaces participants with the event's member list, shares it through CallSessionHolder and
     * redraws the grid.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(MeetingMemberListEvent event) {


            participants = event.members;
            CallSessionHolder.participantList=participants;
            Log.e("gudu", "----MessageEventMuVoiceList---" + participants.size());
            removeDuplicates(participants);
            gridAdapter.updateMembers(participants);

    }


    /**
     * A MeetingRefreshEvent ends the call and closes the screen through endCall.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(MeetingRefreshEvent event) {
        endCall();
    }

    /**
     * Records that a MessageEventVoicemeetresult has arrived.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(MessageEventVoicemeetresult messageEventVoicemeetresult) {
        resultReceived = true;
    }


    /**
     * Back is consumed, so the screen can be left only through hangup, minimize or endCall.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }





    /**
     * Caches the avatar view in each recycled grid cell's tag.
     */
    class ViewHolder {

        ImageView avatar;

        public ViewHolder(View view) {
            avatar = (ImageView) view.findViewById(R.id.iv_call_img);
        }
    }

    /**
     * Shows one avatar per id in joinedUserIds; cell count and size follow that list.
     */
    class GridAdapter extends BaseAdapter {
        private final LayoutInflater inflater;


        public GridAdapter() {

            inflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {

           return joinedUserIds.size();
        }

        @Override
        public Object getItem(int position) {
            return joinedUserIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_call_gridimg, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ViewGroup.LayoutParams lp = holder.avatar.getLayoutParams();
            // Cell height is gridHeight divided by the rounded square root of the member count: 4
            // members give 2, so each avatar is half the grid high, and 5 give round(2.24) = 2.
            int root = (int) Math.round(Math.sqrt(joinedUserIds.size()));

            lp.height = gridHeight / root;
            holder.avatar.setLayoutParams(lp);

            ImageLoader.getInstance().displayAvatar(joinedUserIds.get(position), holder.avatar, true);

            return convertView;
        }

        public void updateMembers(List<String> memberIds) {


            joinedUserIds = memberIds;

            if (joinedUserIds != null) {
                Log.e("MeetingGrid", "update: " + joinedUserIds.size());
                // Columns are the ceiling of the square root: 1 member gives 1, 2 to 4 give 2, and
                // 5 to 9 give 3.
                int root = (int) Math.ceil(Math.sqrt(joinedUserIds.size()));
                memberGrid.setNumColumns(root);


                // The refresh is posted to the grid's queue, so it runs on the UI thread after the
                // current handler returns.
                memberGrid.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });


            } else {
                memberGrid.setNumColumns(1);
                joinedUserIds.clear();
                notifyDataSetChanged();
            }
        }
    }



    /**
     * Removes the first occurrence of the id from participants, which may be the same list as
     * callMembers and joinedUserIds, then republishes it and refreshes the grid.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(UserExitEvent event) {

            participants.remove(event.userId);

        Log.e("MeetingGrid", "update: " + participants.size());
        removeDuplicates(participants);
            CallSessionHolder.participantList = participants;
            Log.e("gudu", "----MessageEventVoiceMeetingExitnumber---" + participants.size());
            gridAdapter.updateMembers(participants);

    }



    /**
     * Returns a new list that keeps the first occurrence of each element in order, compared
     * through HashSet's equals and hashCode, and leaves the input unchanged; for example, [a, b,
     * a, c] gives [a, b, c].
     */
    public static List removeDuplicates(List list) {
        Set<Object> memberSet = new HashSet<Object>();
        List<Object> newListRemain = new ArrayList();
        for(Object stu: list){
            if(memberSet.add(stu)){
                newListRemain.add(stu);
            }
        }
        return newListRemain;
    }



    /**
     * Clears participants unless the screen is being minimized; that list may also be the one
     * joinedUserIds and CallSessionHolder.participantList refer to.
     */
    @Override
    protected void onPause() {                                        //activity离开时被调用
        Log.e("gudu", CallSessionHolder.participantList.size() + "onPause");

        if(!minimizing){

                participants.clear();


        }


        super.onPause();
    }




    /**
     * Adds a newly joined id to callMembers once, then makes callMembers the participant list and
     * refreshes the grid; for example, joins X, Y, X leave [X, Y].
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(MemberJoinEvent event) {

        if (!callMembers.contains(event.joinedUserId)) {

            callMembers.add(event.joinedUserId);
            participants = callMembers;
            CallSessionHolder.participantList = participants;
            Log.e("gudu", "----MessageEventMuVoice_003---" + participants.size());
            removeDuplicates(participants);
            gridAdapter.updateMembers(participants);
        }

}




}
