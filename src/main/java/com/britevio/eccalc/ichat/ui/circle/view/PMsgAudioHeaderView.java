/*
 * Shows playback controls for a message's audio over a tappable frame and drives an AudioPlayer
 * that it creates and listens to itself. Tapping the frame toggles the control view. Showing the
 * controls refreshes the time labels, starts a handler loop that updates progress about once a
 * second while audio plays, and schedules a fade-out. A seek-bar drag pauses that loop, previews
 * the target time and seeks on release, while player callbacks keep the play state, spinner and
 * progress bar in step.
 */
package com.britevio.eccalc.ichat.ui.circle.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.circle.PublicMessage;
import com.britevio.eccalc.ichat.callback.AudioPlayer;

import java.util.Formatter;
import java.util.Locale;

public class PMsgAudioHeaderView extends PMsgTypeView implements AudioPlayer.AudioPlayerListener {

	private FrameLayout playFrame;
	private ImageView thumbImage, startImage;
	private ProgressBar cacheProgress;
	private MediaControlView controlView;

	private AudioPlayer audioPlayer;
	private StringBuilder formatBuilder;
	private Formatter formatter;

	private PublicMessage message;

	private OnClickListener playClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isControlVisible()) {
				hideControls();
			} else {
				showControls();
			}
		}
	};

	public PMsgAudioHeaderView(Context context) {
		super(context);
		initView();
	}

	public PMsgAudioHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public PMsgAudioHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.header_view_p_msg_audio, this);
		playFrame = (FrameLayout) findViewById(R.id.play_frame);
		thumbImage = (ImageView) findViewById(R.id.thumb_img);
		startImage = (ImageView) findViewById(R.id.start_img);
		cacheProgress = (ProgressBar) findViewById(R.id.cache_progress_bar);
		controlView = (MediaControlView) findViewById(R.id.media_control_view);
		// formatTime reuses one builder and Formatter and clears the builder before each use.
		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());
		// Touches that reach the control view itself are consumed, so they do not fall through to
		// playFrame and toggle the controls.
		controlView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		initListeners();
	}

	/**
	 * Splits milliseconds into h:mm:ss at an hour or more and into mm:ss otherwise; 3,725,000 ms
	 * gives 1:02:05 and 65,000 ms gives 01:05.
	 */
	private String formatTime(int timeMs) {
		int totalSeconds = timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		formatBuilder.setLength(0);
		if (hours > 0) {
			return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return formatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	private boolean isControlVisible() {
		return controlView.getVisibility() == View.VISIBLE;
	}

	// ------------------ Control Logic ------------------ //

	private boolean userSeeking = false;

	public void showControls() {
		showControls(8000);
	}

	/**
	 * Shows the controls, restarts the progress loop and replaces any pending fade with one after
	 * timeout ms; a timeout of 0 leaves any pending fade in place.
	 */
	public void showControls(int timeout) {
		controlView.setVisibility(VISIBLE);
		updateProgress();
		controlView.setPlayState(audioPlayer.isPlaying());
		progressHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
		Message msg = progressHandler.obtainMessage(MSG_FADE_OUT_CONTROL);
		if (timeout != 0) {
			progressHandler.removeMessages(MSG_FADE_OUT_CONTROL);
			progressHandler.sendMessageDelayed(msg, timeout);
		}
	}

	/**
	 * Stops the progress loop but leaves any queued fade message in place.
	 */
	public void hideControls() {
		if (isControlVisible()) {
			progressHandler.removeMessages(MSG_SHOW_PROGRESS);
			controlView.setVisibility(GONE);
		}
	}

	/**
	 * Progress uses a 0 to 1000 scale, so 30,000 ms into 120,000 ms gives 250. The method returns
	 * 0 while the user drags, and a zero duration leaves the bar unchanged.
	 */
	private int updateProgress() {
		if (userSeeking) {
			return 0;
		}

		int position = audioPlayer.getCurrentPosition();
		int duration = audioPlayer.getDuration();
		if (duration > 0) {
			long pos = 1000L * position / duration;
			controlView.setProgress((int) pos);
		}
		controlView.setTotalTime(formatTime(duration));
		controlView.setPastTime(formatTime(position));
		return position;
	}

	private void togglePlayPause() {
		if (audioPlayer.isPlaying()) {
			audioPlayer.pause();
		} else {
			audioPlayer.play(message.getFirstAudio());
		}
		controlView.setPlayState(audioPlayer.isPlaying());
	}

	// ------------------ Listeners ------------------ //

	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SHOW_PROGRESS: {
					int position = updateProgress();
					if (!userSeeking && audioPlayer.isPlaying()) {
						msg = obtainMessage(MSG_SHOW_PROGRESS);
						// The next tick lands on the next whole second of playback, so at 2,300 ms
						// the delay is 700 ms; the loop ends when the user seeks or playback
						// stops.
						sendMessageDelayed(msg, 1000 - (position % 1000));
					}
					break;
				}
				case MSG_FADE_OUT_CONTROL: {
					hideControls();
					break;
				}
			}
		}
	};
	private final static int MSG_SHOW_PROGRESS = 2;
	private final static int MSG_FADE_OUT_CONTROL = 1;

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			// The long timeout keeps the controls up for the whole drag, and the progress loop is
			// stopped so that it cannot move the thumb.
			showControls(60 * 60 * 1000); // an hour
			userSeeking = true;
			progressHandler.removeMessages(MSG_SHOW_PROGRESS);
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			if (!fromuser) {
				// We're not interested in programmatically generated changes to
				// the progress bar's position.
				return;
			}
			long duration = audioPlayer.getDuration();
			// Only the time label previews the drag target; progress 500 of a 90,000 ms track
			// shows 00:45.
			long newPosition = (duration * progress) / 1000L;
			controlView.setPastTime(formatTime((int) newPosition));
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			userSeeking = false;
			long duration = audioPlayer.getDuration();
			// The seek happens only on release, and then the default eight-second fade is
			// restored.
			long newPosition = (duration * bar.getProgress()) / 1000L;
			audioPlayer.seekTo((int) newPosition);
			showControls();
		}
	};

	private void initListeners() {
		audioPlayer = new AudioPlayer();
		audioPlayer.setListener(this);
		cacheProgress.setVisibility(GONE);
		playFrame.setOnClickListener(playClickListener);
		controlView.setOnSeekBarChangeListener(seekListener);
		controlView.setOnPreClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps 2000 ms back; the next button below jumps 2000 ms forward.
				int position = audioPlayer.getCurrentPosition() - 2000;
				audioPlayer.seekTo(position);
			}
		});
		controlView.setOnNextClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = audioPlayer.getCurrentPosition() + 2000;
				audioPlayer.seekTo(position);
			}
		});
		controlView.setOnPlayPauseClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePlayPause();
				showControls();
			}
		});
	}

	@Override
	public void onPreparing() {
		cacheProgress.setVisibility(VISIBLE);
	}

	@Override
	public void onPrepared() {
		// The spinner shown in onPreparing is hidden once the player reports it is prepared.
		showControls();
		cacheProgress.setVisibility(GONE);
	}

	@Override
	public void onStopped() {
		// Stop and completion both reset the bar to the start.
		controlView.setPlayState(audioPlayer.isPlaying());
		controlView.setProgress(0);
	}

	@Override
	public void onPlaying() {
		controlView.setPlayState(audioPlayer.isPlaying());
		showControls();
		// Restarts the progress loop, which ends itself whenever playback is not running.
		progressHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
	}

	@Override
	public void onCompleted() {
		controlView.setPlayState(audioPlayer.isPlaying());
		controlView.setProgress(0);
	}

	@Override
	public void onBufferingUpdate(int progress) {

	}
}
