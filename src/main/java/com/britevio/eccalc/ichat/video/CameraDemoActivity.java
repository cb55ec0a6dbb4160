/*
 * Records filtered camera video: a CameraRecordGLSurfaceView previews the camera through a CGE
 * filter chosen from a horizontal strip, and a record button starts and stops recording. Filter
 * rows pair filterNames with filterConfigs by index, and each row shows previewBitmap through its
 * own filter as a thumbnail. Starting a recording writes an mp4 under ImageUtil.getPath() and runs
 * a seconds counter. Ending it measures duration and size, posts a VideoRecordEvent, returns path
 * and length as the activity result and closes. Image loads by the native library go to the app
 * assets through loadImageCallback, which onCreate registers before any filter is set.
 */
package com.britevio.eccalc.ichat.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.VideoFile;
import com.britevio.eccalc.ichat.db.dao.VideoFileDao;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.view.HorizontalListView;
import com.britevio.eccalc.ichat.xmpp.VideoRecordEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.wysaid.camera.CameraInstance;
import org.wysaid.myUtils.FileUtil;
import org.wysaid.myUtils.ImageUtil;
import org.wysaid.nativePort.CGENativeLibrary;
import org.wysaid.view.CameraGLSurfaceView;
import org.wysaid.view.CameraRecordGLSurfaceView;
import org.wysaid.view.ImageGLSurfaceView;

public class CameraDemoActivity extends Activity {

    /**
     * Static handle to the live activity, set at the end of onCreate and cleared in onDestroy only
     * if it still points at this instance.
     */
    public static CameraDemoActivity instance = null;
    private CameraRecordGLSurfaceView recordView;
    private HorizontalListView filterList;
    private ImageView cancelButton;
    private TextView timerText;
    private ImageView flashButton;
    private ImageView timeBackground;
    /**
     * Seconds since the current recording started; reset to 0 on each successful start and
     * advanced only by timerTask.
     */
    private int elapsedSeconds = 0;
    private List<VideoFile> videoFiles;
    Handler timerHandler = new Handler();
    /**
     * Runs on the handler's looper once per second while recording: it bumps the counter, shows it
     * as mm:ss and reposts itself, so it keeps running until removeCallbacks stops it when
     * recording ends or the activity is destroyed.
     */
    Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            elapsedSeconds++;
            // Minutes and leftover seconds, each zero-padded to two digits; 125 seconds gives
            // 02:05, and 3600 gives 60:00 because minutes are not wrapped into hours.
            String str = String.format("%02d",elapsedSeconds/60)+":"+String.format("%02d",elapsedSeconds%60);
            timerText.setText(str);
            timerHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Text file that receives the path of each recording once that recording has started
     * successfully.
     */
    public static String lastVideoPathFile = FileUtil.getPath() + "/lastVideoPath.txt";

    /**
     * Lets the native filter library fetch images by name from the app's assets; a name that can't
     * be opened is logged and yields null.
     */
    public CGENativeLibrary.LoadImageCallback loadImageCallback = new CGENativeLibrary.LoadImageCallback() {
        @Override
        public Bitmap loadImage(String name, Object arg) {

            Log.i("libCGE_java", "Loading file: " + name);
            AssetManager am = getAssets();
            InputStream is;
            try {
                is = am.open(name);
            } catch (IOException e) {
                Log.e("libCGE_java", "Can not open file " + name);
                return null;
            }

            // The stream is closed after decoding whether or not a bitmap came out; a failure to
            // close is only logged.
            Bitmap bmp = BitmapFactory.decodeStream(is);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bmp;
        }

        @Override
        public void loadImageOK(Bitmap bmp, Object arg) {
            Log.i("libCGE_java", "Loading bitmap over, you can choose to recycle or cache");
            bmp.recycle();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_camera_demo);
        videoFiles = new ArrayList<VideoFile>();
        // Registered before any filter config is applied, so filters that reference image files
        // can load them from assets.
        CGENativeLibrary.setLoadImageCallback(loadImageCallback, null);
        Button recordBtn = (Button) findViewById(R.id.recordBtn);
        recordView = (CameraRecordGLSurfaceView) findViewById(R.id.myGLSurfaceView);
        filterList = (HorizontalListView) findViewById(R.id.texiao);
        cancelButton = (ImageView) findViewById(R.id.quxiaole);
        timerText = (TextView) findViewById(R.id.daojishi);
        flashButton = (ImageView) findViewById(R.id.shaguangdeng);
        timeBackground = (ImageView) findViewById(R.id.beijingtime);
        // Each tap applies the current mode and then advances the index modulo five, so taps cycle
        // auto, on, off, torch, red-eye and wrap back to auto; the log shows the mode the next tap
        // will apply.
        flashButton.setOnClickListener(new View.OnClickListener() {
            int flashModeIndex = 0;
            String[] flashModes = { "auto", "on", "off", "torch", "red-eye"};
            @Override
            public void onClick(View v) {
                recordView.setFlashLightMode(flashModes[flashModeIndex]);
                flashModeIndex++;
                flashModeIndex %= flashModes.length;
                Log.e("qeihuan",""+flashModes[flashModeIndex]);
            }
        });
        filterList.setVisibility(View.VISIBLE);
        recordView.setVisibility(View.VISIBLE);
        initFilterNames();
        // Decoded before the adapter is attached, because each filter row draws this bitmap once
        // its surface is created.
        previewBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.meinvtupian);
        FilterAdapter mAdapter = new FilterAdapter(this);
        filterList.setAdapter(mAdapter);
        recordView.setFitFullView(true);

        recordView.presetCameraForward(false);
        recordBtn.setOnClickListener(new RecordClickListener());

        instance = this;

        findViewById(R.id.switchCameraBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                recordView.switchCamera();
            }
        });

        // Same cycle as flashButton, but with its own index, so the two buttons don't share their
        // position in the list.
        final Button flashBtn = (Button) findViewById(R.id.flashBtn);
        flashBtn.setOnClickListener(new View.OnClickListener() {
            int flashModeIndex = 0;
            String[] flashModes = { "auto", "on", "off", "torch", "red-eye"};
            @Override
            public void onClick(View v) {
                recordView.setFlashLightMode(flashModes[flashModeIndex]);
                flashModeIndex++;
                flashModeIndex %= flashModes.length;
            }
        });


        // These dimensions match the 480 by 640 given in the beautify entry of filterConfigs.
        recordView.presetRecordingSize(480, 640);

        recordView.setPictureSize(2048, 2048, true);

        recordView.setZOrderOnTop(false);
        recordView.setZOrderMediaOverlay(true);

        recordView.setOnCreateCallback(new CameraGLSurfaceView.OnCreateCallback() {
            @Override
            public void createOver(boolean success) {
                if(success) {
                    Log.i("libCGE_java", "view create OK");
                }
                else {
                    Log.e("libCGE_java", "view create failed!");
                }
            }
        });

        // Each touch-down focuses at the tapped point. Coordinates are normalized to the view
        // size, so a tap at x=540 in a view 1080 pixels wide gives 0.5. Returning true consumes
        // every touch event.
        recordView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.i("libCGE_java", String.format("Tap to focus: %g, %g", event.getX(), event.getY()));
                        final float focusX = event.getX() / recordView.getWidth();
                        final float focusY = event.getY() / recordView.getHeight();
                        recordView.focusAtPoint(focusX, focusY, new Camera.AutoFocusCallback() {

                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {

                                if(success) {
                                    Log.e("libCGE_java", String.format("Focus OK, pos: %g, %g", focusX, focusY));
                                }
                                else {
                                    Log.e("libCGE_java", String.format("Focus failed, pos: %g, %g", focusX, focusY));
                                    // When tap focus fails, the camera falls back to continuous
                                    // video focus.
                                    recordView.cameraInstance().setFocusMode("continuous-video");
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
                return true;
            }
        });


        // The row position indexes filterConfigs directly, so position 0 applies the empty config.
        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                recordView.setFilterWithConfig(filterConfigs[position]);
            }
        });
        // Closes without setting a result.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // Display names, in the same order as filterConfigs
    private void initFilterNames(){
        filterNames.add("原图");
        filterNames.add("字符画");
        filterNames.add("美颜");
        filterNames.add("橘黄");
        filterNames.add("灰色");
        filterNames.add("模糊");
        filterNames.add("波纹");
        filterNames.add("白曝光");
        filterNames.add("浮雕");
    }
    /**
     * Each entry must stay at the same index as its display name in filterNames, and both lists
     * need the same length, because FilterAdapter counts rows from filterNames but reads configs
     * by the same position.
     */
    public static final String[] filterConfigs = {
            "",
            "@curve RGB(0,255)(255,0)"
                    + " @style cm mapping0.jpg 80 80 8 3",
            "@beautify face 1 480 640",
            "@adjust lut edgy_amber.png",
            "@adjust lut foggy_night.png",
            "@blur lerp 1",
            "#unpack @dynamic wave 1",
            "#unpack @style sketch 0.9",
            "#unpack @style emboss 1 2 2 "
    };
    public List<String> filterNames = new ArrayList<String>();
    Bitmap previewBitmap = null;

    /**
     * Toggles recording on each click; the blocked flag turns away clicks while a start or end
     * request is still waiting for its callback.
     */
    class RecordClickListener implements View.OnClickListener {

        String path;
        boolean blocked = false;

        @Override
        public void onClick(View v) {

            final Button btn = (Button)v;

            if(blocked) {

                Log.e("libCGE_java", "Please wait for the call...");
                return;
            }

            // Set before either request is made and cleared inside that request's callback.
            blocked = true;

            if(!recordView.isRecording()) {

                // Tints the clear color a translucent red while recording; the stop branch resets
                // it to fully transparent.
                recordView.setClearColor(1.0f, 0.0f, 0.0f, 0.3f);
                // Each recording gets its own file, named rec_ plus the current time in
                // milliseconds. The name is kept in path so the end branch measures and reports
                // the same file.
                path = ImageUtil.getPath() + "/rec_" + System.currentTimeMillis() + ".mp4";
                recordView.startRecording(path, new CameraRecordGLSurfaceView.StartRecordingCallback() {

                    @Override
                    public void startRecordingOver(boolean success) {

                        // On failure only blocked is reset, so the button and timer stay idle and
                        // the user can tap again.
                        if(success) {

                            FileUtil.saveTextContent(path, lastVideoPathFile);

                            // UI changes go through runOnUiThread so they run on the main thread,
                            // whatever thread delivers this callback.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // The counter is reset before the first post, so the display
                                    // reads 00:01 after one second.
                                    elapsedSeconds = 0;
                                    timerText.setVisibility(View.VISIBLE);
                                    timeBackground.setVisibility(View.VISIBLE);
                                    timerHandler.postDelayed(timerTask,1000);
                                    btn.setBackgroundResource(R.drawable.tingzhiluzhi);
                                }
                            });
                        }
                        blocked = false;
                    }
                });
            }
            else {
                recordView.setClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                recordView.endRecording(new CameraRecordGLSurfaceView.EndRecordingCallback() {
                    private  VideoRecordEvent videoRecordEvent;
                    @Override
                    public void endRecordingOK() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                timerHandler.removeCallbacks(timerTask);
                                timerText.setVisibility(View.GONE);
                                timeBackground.setVisibility(View.GONE);
                                btn.setBackgroundResource(R.drawable.kaishiluzhi);
                            }
                        });
                        blocked = false;
                        int timeLength = getOuter().getVideoDuration(path);
                        long fileSize = new File(path).length();
                        videoRecordEvent = new VideoRecordEvent(timeLength,fileSize,path);
                        // The listing screen's subscriber stores the VideoFile row (once).
                        EventBus.getDefault().post(videoRecordEvent);
                        // The caller reads select_id, file_path and time_len from this result;
                        // time_len is in seconds, as computed by getVideoDuration.
                        Intent intent = new Intent();
                        VideoFile videoFile = new VideoFile();
                        videoFile.setCreateTime(TimeUtil.convertTime(System.currentTimeMillis()));
                        videoFile.setFileLength(videoRecordEvent.timeLength);
                        videoFile.setFileSize(videoRecordEvent.fileSize);
                        videoFile.setFilePath(videoRecordEvent.filePath);
                        videoFile.setOwnerId(MyApplication.getApp().getUserId());
                        videoFiles.add(0, videoFile);
                        intent.putExtra("select_id", videoFile.get_id());
                        intent.putExtra("file_path", videoFile.getFilePath());
                        intent.putExtra("time_len", videoFile.getFileLength());
                        setResult(RESULT_OK, intent);
                        finish();
                        finish();
                    }



                });
            }
        }

        /**
         * Gives the anonymous end-recording callback a way to reach the enclosing activity, since
         * this there refers to the callback itself.
         */
        private CameraDemoActivity getOuter() {
            return CameraDemoActivity.this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending tick so the counter can't touch views after destruction.
        timerHandler.removeCallbacks(timerTask);
        // A newer instance may already have replaced the static handle; only this instance's own
        // reference is cleared.
        if (instance == this) {
            instance = null;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // The camera is stopped and the GL view released before the view itself pauses; onResume
        // only resumes the view.
        CameraInstance.getInstance().stopCamera();

        Log.i("libCGE_java", "activity onPause...");

        recordView.release(null);

        recordView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        recordView.onResume();
    }

    /**
     * Holds a row's subviews so recycled rows skip findViewById.
     */
    static class ViewHolder{

       public RelativeLayout container;
       public ImageGLSurfaceView surfaceView;
       public TextView titleView;
   }
    /**
     * Returns the clip length in whole seconds, truncating, so 12,900 ms of metadata gives 12. Any
     * failure yields 0, including missing duration metadata that makes parseInt throw, and the
     * retriever is released in every case.
     */
    public int getVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();//创建一个 MediaMetadataRetriever (解码类)
        try {
            retriever.setDataSource(path);//设置数据
            return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Feeds the filter strip with one row per entry in filterNames. Each row's id is its position,
     * and it shows previewBitmap through the filter at that same index.
     */
    public class FilterAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;

        private FilterAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return filterNames.size();
        }

        @Override
        public Object getItem(int i) {
            return filterNames.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.texiaolayoutvideo, null);
                holder.surfaceView = (ImageGLSurfaceView) view.findViewById(R.id.imagegaghehe);
                holder.titleView = (TextView) view.findViewById(R.id.textgagag);
                holder.container = (RelativeLayout) view.findViewById(R.id.dianjibeijing);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.titleView.setText(filterNames.get(position));
            final ViewHolder finalHolder = holder;
            // The bitmap can only be set once the row's GL surface exists, so it is supplied from
            // this callback.
            holder.surfaceView.setSurfaceCreatedCallback(new ImageGLSurfaceView.OnSurfaceCreatedCallback() {
                @Override
                public void surfaceCreated() {
                    finalHolder.surfaceView.setImageBitmap(previewBitmap);

                }
            });
            holder.surfaceView.setDisplayMode(ImageGLSurfaceView.DisplayMode.DISPLAY_ASPECT_FIT);
            // Posted to the view's queue instead of applied inside getView. Position is captured
            // per call, so a recycled row gets the filter for its new position.
            holder.surfaceView.post(new Runnable() {
                @Override
                public void run() {
                    finalHolder.surfaceView.setFilterWithConfig(filterConfigs[position]);
                }
            });
            return view;
        }
    }
}
