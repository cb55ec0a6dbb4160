/*
 * Plays a recorded video and lets the user send or discard it. The path, byte size and length come
 * from intent extras, and playback starts as soon as the screen is created. Confirming posts a
 * VideoRecordEvent built from those extras and closes; cancelling closes without posting.
 */
package com.britevio.eccalc.ichat.video;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.VideoView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.xmpp.VideoRecordEvent;

import org.greenrobot.eventbus.EventBus;

public class VideoPreviewActivitysecond extends Activity {

    private VideoView videoView;
    private ImageView confirmButton;
    private ImageView cancelButton;
    private String filePath;
    private long fileSize;
    private int timeLength;

    private int recordTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_preview);
        // Extra keys are case-sensitive, so the caller must use exactly filepath, fileSize and
        // timeLen.
        filePath = getIntent().getStringExtra("filepath");
        fileSize = getIntent().getLongExtra("fileSize", Integer.MIN_VALUE);
        timeLength = getIntent().getIntExtra("timeLen", 0);
        recordTime = getIntent().getIntExtra("shijian",0);
        videoView = (VideoView) this.findViewById(R.id.preview_midea);
        confirmButton = (ImageView) this.findViewById(R.id.qurenzhege);
        cancelButton = (ImageView) this.findViewById(R.id.quxiaozhege);
        videoView.setVideoPath(filePath);
        videoView.start();
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Length and size are forwarded as received; nothing is measured from the file
                // here.
                EventBus.getDefault().post(new VideoRecordEvent(timeLength, fileSize, filePath));
                VideoPreviewActivitysecond.this.finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoPreviewActivitysecond.this.finish();
            }
        });
    }
}
