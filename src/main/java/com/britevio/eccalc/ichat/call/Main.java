/*
 * Places an outgoing SIP call as soon as the activity is created, then hands the live session to a
 * call screen. onCreate sorts the launch extras into one of three modes: video conference, audio
 * conference or a one-to-one call. It sets peerId, audioOnly and the room data for that mode, then
 * starts CallThread. The thread calls startAudioCall or startVideoCall, and both go through
 * makeCall. makeCall builds the SIP URI, creates the session, opens the screen for the mode,
 * finishes this activity and only then dials.
 */
package com.britevio.eccalc.ichat.call;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.config.IntentKeys;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.utils.NgnUriUtils;

public class Main extends Activity
{
    public String peerId;
    /**
     * Read by CallThread to choose audio or video. It is false by default, so the call is
     * audio-video unless a branch sets it to true.
     */
    public boolean audioOnly;
    private boolean audioConference = false;
    private boolean videoConference = false;

    private String roomId;
    private String objectId;

    private Friend friend;

    /**
     * Both are fetched in the constructor from the NgnEngine singleton, so they exist before
     * onCreate runs. sipService supplies the SIP stack that each outgoing session is created on.
     */
    private final NgnEngine engine;
    private final INgnSipService sipService;

    public Main()
    {
        engine = NgnEngine.getInstance();
        sipService = engine.getSipService();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            audioConference = extras.getBoolean("is_audio_conference", false);
            videoConference = extras.getBoolean("sivideomeet", false);
        }

        // videoConference can only be true when extras was non-null, so the extras reads in this
        // branch always have a bundle.
        if (videoConference)
        {
            // audioOnly is not set in this branch and stays false, so CallThread places an
            // audio-video call.
            peerId = extras.getString(IntentKeys.audioPhoneNumberKey);
            roomId = extras.getString("Roomid");
            objectId = extras.getString("objid");

        }
        else if(audioConference)
        {
            if(videoConference)
            {
                audioOnly = false;
            }
            else
            {
                audioOnly = true;
                peerId = extras.getString(IntentKeys.audioPhoneNumberKey);
            }
        }
        else
        {
            // When isAudioOrVideoKey is absent, audioOnly defaults to true, so a plain launch with
            // only a number becomes an audio call.
            peerId = getIntent().getStringExtra(IntentKeys.audioPhoneNumberKey);
            audioOnly = getIntent().getBooleanExtra(IntentKeys.isAudioOrVideoKey, true);

            friend = (Friend)getIntent().getSerializableExtra("user_object");
        }

        // The fields are all written before start(), which makes their values visible to the new
        // thread.
        new CallThread().start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean startVideoCall(final String number) {
        return makeCall(number, NgnMediaType.AudioVideo);
    }

    public boolean startAudioCall(final String number){
        return makeCall(number, NgnMediaType.Audio);
    }

    private boolean makeCall(final String number, final NgnMediaType type) {
        //check availability
        final String validUri = NgnUriUtils.makeValidSipUri(String.format("sip:%s@%s", number, SipRegistrar.domain));
        // For example, number "1001" is formatted as "sip:1001@" followed by SipRegistrar.domain.
        // If NgnUriUtils cannot turn that into a valid URI, the method returns false before any
        // session or screen is created.
        if (validUri == null) {
            return false;
        }

        // The session is created before any screen opens so that its numeric id can be passed as
        // the "id" extra in text form.
        final NgnAVSession avSession = NgnAVSession.createOutgoingSession(sipService.getSipStack(), type);

        if (audioConference && !videoConference)
        {
            Intent intent = new Intent(Main.this, AVActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("id", "" + avSession.getId());
            bundle.putBoolean("is_audio_conference", audioConference);
            intent.putExtras(bundle);

            startActivity(intent);
            finish();
        }
        else if(videoConference)
        {
            Intent intent = new Intent(Main.this, AVActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("id", "" + avSession.getId());
            bundle.putBoolean("is_audio_conference", audioConference);
            // The video conference screen gets the audio-conference flag plus a marker, the room
            // id, the dialed number and the object id.
            bundle.putBoolean("ismuchatvideo", true);
            bundle.putString("roomid", roomId);
            bundle.putString("number", number);
            bundle.putString("objid", objectId);
            intent.putExtras(bundle);

            startActivity(intent);
            finish();
        }
        else
        {
            // Only non-video sessions are published in CallSession.CallSessionHolder before their
            // screen starts.
            if(avSession.getMediaType() != NgnMediaType.AudioVideo)
            {
                Intent i = new Intent(this, AVActivityForPersonal.class);
                i.putExtra("id", Long.toString(avSession.getId()));
                i.putExtra("user_object", this.friend);
                // The id string, friend and session are left in static holder fields for the
                // personal screen to read. Each non-video one-to-one call overwrites them.
                CallSession.CallSessionHolder.localAddress = Long.toString(avSession.getId());
                CallSession.CallSessionHolder.peerFriend = this.friend;
                CallSession.CallSessionHolder.videoSession = avSession;

                startActivity(i);

                Main.this.finish();
            }
            else
            {
                Intent i = new Intent(this, AVActivity.class);
                i.putExtra("id", Long.toString(avSession.getId()));
                i.putExtra("user_object", this.friend);

                startActivity(i);

                Main.this.finish();
            }


        }

        // Dialing happens after the screen has started and this activity has been told to finish.
        // The result becomes the return value of startAudioCall or startVideoCall, which
        // CallThread does not use.
        return avSession.makeCall(validUri);
    }
    /**
     * Runs the whole call setup, including the screen launch, off the main thread.
     */
    class CallThread extends Thread{
        @Override
        public void run() {
            if (audioOnly){
                startAudioCall(peerId);
            }else{
                startVideoCall(peerId);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
