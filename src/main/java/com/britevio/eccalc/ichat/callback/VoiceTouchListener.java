/*
 * Turns press-and-hold on a view into a voice recording. It drives the shared AudioRecorder
 * instance, shows a VoicePopup indicator and reports results to a RecordCallback. A press starts
 * recording only when no permission request is pending and more than 100 ms have passed since the
 * last recorded release. Moving up or down switches the indicator state, and on release the
 * indicator's cancel visibility decides between cancelling and stopping. The recorder calls back
 * here with ticks, volume, completion and errors, and a tick of 60 ends the recording without a
 * release.
 */
package com.britevio.eccalc.ichat.callback;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.permission.PermissionRequester;

/**
 * 处理长按屏幕以显示指示器并开始录制过程。
 */
public class VoiceTouchListener implements View.OnTouchListener, RecordStateListener, PermissionRequester.PermissionCallback {
	
	private VoicePopup indicator;
	private AudioRecorder recorder;
	private final int SWIPE_CANCEL_DISTANCE = 80;
	private MotionEvent ev;
	/**
	 * Set to construction time at first, so a press within 100 ms of creating the listener does
	 * not start recording.
	 */
	private long lastEventTime = System.currentTimeMillis();
	/**
	 * Holds the latest tick value, set to 60 when the limit is hit, and is passed to
	 * onRecordFinish together with the file path.
	 */
	private int volume;
	private RecordCallback listener;
	private View v;
	private int lastY = 0;
	/**
	 * Cleared when the 60-tick limit ends a recording, so the release that follows does not stop
	 * or cancel again; every UP or CANCEL sets it back to true.
	 */
	private boolean enable = true;
	private Context context;
	private PermissionRequester permissionHelper;
	private boolean permissionDenied = false;

	public VoiceTouchListener(Context mContext){
		super();
		this.context = mContext;
		indicator = new VoicePopup(context);
		recorder = AudioRecorder.getInstance();
		recorder.setListener(this);
		permissionHelper = new PermissionRequester(context, this);
	}

	private boolean useLongPress(){
		return System.currentTimeMillis() - lastEventTime > 100;
	}

	public void setListener(RecordCallback listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		this.v = v;
		ev = event;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// When a runtime request is needed, the press is consumed here and recording waits for
			// onAudioPermissionSuccess, which reuses the ev and v stored above.
			if (permissionHelper.isRuntimePermissionRequired()) {
				permissionHelper.requestAudioPermission(0);
				return true;
			}
			
			if(enable) {
				lastY = (int)ev.getY();
				if(useLongPress() && !recorder.isRecording()){
					if (null != listener){
						listener.onRecordStart();
					}
					indicator.showCancelState();
					recorder.startRecording();
					// Sending the same event back through v's touch handling as a MOVE runs the
					// move branch at once at the press position, where the upward distance is 0.
					ev.setAction(MotionEvent.ACTION_MOVE);
					v.dispatchTouchEvent(ev);	
				}
			}
		}
		else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			if(enable && recorder.isRecording()){
				if(!indicator.isCancelVisible()) {
					// Example: pressed at y 500 and now at y 410 gives 500 - 410 = 90 > 80, so the
					// send state is shown; moving back to y 450 gives 50, and the record state
					// returns.
					if (isBeyondCancelDistance((int)ev.getY()))
					{
						indicator.showSendState();
					}
				} else {
					if (!isBeyondCancelDistance((int)ev.getY()))
					{
						indicator.showRecordState();
					}
				}
			}
		}
		else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			lastY = 0;
			if (enable) {
				if(recorder.isRecording()){
					// Stamping the release time is what lets useLongPress refuse a new press
					// within the next 100 ms.
					lastEventTime = System.currentTimeMillis();
				}
				// The cancel-or-stop choice depends only on the indicator's cancel visibility at
				// the moment of release.
				boolean was_cancelled = indicator.isCancelVisible();
				if(was_cancelled)
					recorder.cancelRecording();
				else
					recorder.stopRecording();
			}
			enable = true;
		}
		return true;
	}

	private boolean isBeyondCancelDistance(int y) {
		// The result is positive when the finger has moved up, because screen y grows downward.
		return (lastY - y) > SWIPE_CANCEL_DISTANCE;
	}

	@Override
	public void onRecordingCancelled() {
		indicator.show();
	}

	@Override
	public void onRecordingFinished(String filePath) {
		indicator.dismiss();
		if (null != listener)
			listener.onRecordFinish(filePath, volume);
	}

	@Override
	public void onRecordingAborted() {
		indicator.dismiss();
		if (null != listener)
			listener.onRecordCancel();
	}

	@Override
	public void onVolumeChanged(int v) {
		Log.d("roamer", "v:" + v);
		// Example: 6500 / 1300 = 5; 30000 / 1300 = 23, clamped to 15; so the mic level stays
		// within 0..15.
		v = v / 1300;
		if (v < 0) v = 0;
		else if (v > 15) v = 15;
		indicator.setMicLevel(v);
	}

	@Override
	public void onRecordingTick(int v) {
		indicator.setSecondsLabel(v);
		// At 60 ticks, the same cancel-or-stop choice as a release is made here, and enable =
		// false keeps the next release from repeating it.
		if (v >= 60)
		{
			volume = 60;
			enable = false;
			if (recorder.isRecording())
			{
				lastEventTime = System.currentTimeMillis();
			}
			boolean was_cancelled = indicator.isCancelVisible();
			if (was_cancelled)
			{
				recorder.cancelRecording();
			}
			else
			{
				recorder.stopRecording();
			}
		}
		else
		{
			volume = v;
		}
	}

	@Override
	public void onRecordingIdle() {

	}

	@Override
	public void onAudioError() {
		indicator.dismiss();
		listener.onRecordCancel();
		Toast.makeText(context,InternationalizationHelper.getString("JX_ChatVC_audio_error") ,Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRecordingTooShort() {
		indicator.dismiss();
		listener.onRecordCancel();
		Toast.makeText(context, InternationalizationHelper.getString("JXChatVC_TimeLess"), Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Lets the owner tear down the listener by hiding the indicator and cancelling any recording
	 * through the shared recorder.
	 */
	public void release(){
		if(null != indicator){
			indicator.dismiss();
		}
		if(null != recorder){
			recorder.cancelRecording();
		}
	}

	@Override
	public void isGotoPermissionManager(boolean isGo) {
		permissionDenied = isGo;
	}

	@Override
	public void onAudioPermissionSuccess(int i) {
		// Once isGotoPermissionManager has reported true, a later grant does not start recording.
		if (permissionDenied)
			return;

		if(enable) {
			// Repeats the DOWN-branch steps using the ev and v stored by the last onTouch call.
			lastY = (int)ev.getY();
			if(useLongPress() && !recorder.isRecording()){
				if (null != listener){
					listener.onRecordStart();
				}
				indicator.showCancelState();
				recorder.startRecording();
				ev.setAction(MotionEvent.ACTION_MOVE);
				v.dispatchTouchEvent(ev);
			}
		}
	}

	@Override
	public void onCameraPermissionSuccess(int i) {
	}

	@Override
	public void onWriteExternalPermissionSuccess(int i) {
	}

	@Override
	public void onLocationPermissionSuccess(int i) {
	}

	@Override
	public void onRecordVideoPermissionSuccess(int i) {
	}

	@Override
	public void onTakePhotosPermissionSuccess(int i) {
	}

	@Override
	public void onAudioChatPermissionSuccess(int i) {
	}

	@Override
	public void onBluetoothPermissionSuccess(int i) {
	}

	@Override
	public void onVideoChatPermissionSuccess(int i) {

	}
}
