/*
 * Previews a saved photo and lets the user confirm or discard it. The file is GPUImage/<time>.jpg
 * under the public Pictures directory, where time is a long extra, and Glide loads it into the
 * preview. Confirming closes the screen and posts an ImagePathEvent with that path to EventBus
 * subscribers; cancelling closes without posting.
 */
package com.britevio.eccalc.ichat.video;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.britevio.eccalc.ichat.R;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class GpuPicActivity extends Activity {

    private ImageView previewView;
    private ImageView confirmButton;
    private ImageView cancelButton;
    private long timeStamp = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gpu_pic);
        previewView = (ImageView) this.findViewById(R.id.pic);
        confirmButton = (ImageView) this.findViewById(R.id.queren);
        cancelButton = (ImageView) this.findViewById(R.id.quxiao);
        // A missing extra gives 0, so the screen then looks for 0.jpg.
        timeStamp = getIntent().getLongExtra("time",0);
        Log.e("picadress",Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/GPUImage/" + timeStamp + ".jpg");
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GPUImage/" + timeStamp + ".jpg");
        Glide.with(GpuPicActivity.this).load(file).into(previewView);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // This path must stay identical to the one the preview was loaded from, because
                // subscribers receive it in place of the file that was shown.
                EventBus.getDefault().post(new ImagePathEvent(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/GPUImage/" + timeStamp + ".jpg"));
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
