/*
 * Shows the current user's locally stored videos in a pull-to-refresh list whose rows can be
 * swiped to reveal a delete action. Records come from VideoFileDao. A background thread reads them
 * and the main-thread handler publishes them into videoList, which the adapter reads directly. New
 * recordings arrive either through the VideoRecordEvent subscriber or through onActivityResult.
 * Both paths persist the record first and then insert it at the head of the list. When started
 * with the "action" extra set to 1, tapping a row returns that video's id, path and duration to
 * the caller instead of only displaying it.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.VideoFile;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.VideoFileDao;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.ui.base.ActionBackActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.util.ViewHolderUtils;
import com.britevio.eccalc.ichat.video.CameraDemoActivity;
import com.britevio.eccalc.ichat.view.PullToRefreshSlideListView;
import com.britevio.eccalc.ichat.xmpp.VideoRecordEvent;
import com.roamer.slidelistview.SlideListView;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JVCideoPlayerStandardSecond;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalVideoActivity extends ActionBackActivity {

    private PullToRefreshSlideListView listView;
    private LocalVideoActivity.VideoListAdapter adapter;
    /**
     * Backing data for the adapter; it is only changed on the main thread, by the handler post,
     * the MAIN-mode subscriber, onActivityResult and delete clicks.
     */
    private List<VideoFile> videoList;
    /**
     * Created in onCreate on the main thread, so the runnables posted by loadVideos run on the UI
     * thread.
     */
    private Handler handler;

    private int pickMode = 0; // 作用模式：0：默认查看模式, 1,选择模式

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null){
            // A missing extra yields 0, and any value other than 1 behaves as view mode in the
            // click listener.
            pickMode = getIntent().getIntExtra("action",0);
        }
        setContentView(R.layout.layout_pullrefresh_list_slide);
        // Registered here and unregistered in onDestroy, so recording events reach only a live
        // screen.
        EventBus.getDefault().register(this);
        handler = new Handler();
        videoList = new ArrayList<>();
        // Built before initView because initView attaches it to both list views.
        adapter = new LocalVideoActivity.VideoListAdapter(this);
        initView();
    }

    private void initView() {
        initTitleBar();
        listView = (PullToRefreshSlideListView) findViewById(R.id.pull_refresh_list);
        View emptyView = LayoutInflater.from(this).inflate(R.layout.no_more_data_layout, null);
        TextView noDataMessageView = (TextView) emptyView.findViewById(R.id.noDataMessageView);
        noDataMessageView.setText(InternationalizationHelper.getString("JX_no_local_video_yet"));
        listView.setEmptyView(emptyView);

        // The inner SlideListView receives the adapter and item clicks; the wrapper only supplies
        // the refresh gesture and empty view.
        SlideListView mListView = listView.getRefreshableView();

        mListView.setAdapter(adapter);



        listView.setShowIndicator(false);

        // 刷新时重新载入视频
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SlideListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<SlideListView> refreshView) {
                // Pulling down rereads everything from the database; rows added since are kept
                // only because they were also persisted.
                loadVideos();

            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (pickMode == 1) {
                    // The click position is shifted by one relative to videoList, so position 1
                    // reads the first video.
                    VideoFile videoFile = videoList.get(i - 1);
                    // A record with an empty path or a file no longer on disk shows the same toast
                    // and leaves the screen open.
                    if (TextUtils.isEmpty(videoFile.getFilePath())) {
                        ToastUtils.showToast(LocalVideoActivity.this, InternationalizationHelper.getString("JXAlert_NotHaveFile"));
                        return;
                    }
                    File file = new File(videoFile.getFilePath());
                    if (!file.exists()) {
                        ToastUtils.showToast(LocalVideoActivity.this, InternationalizationHelper.getString("JXAlert_NotHaveFile"));
                        return;
                    }
                    Intent intent = new Intent();
                    // The caller reads these three keys; time_len is the stored duration in
                    // milliseconds.
                    intent.putExtra("select_id", videoFile.get_id());
                    intent.putExtra("file_path", videoFile.getFilePath());
                    intent.putExtra("time_len", videoFile.getFileLength());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        listView.setAdapter(adapter);
        // Initial load; the list stays empty, showing the empty view, until the posted runnable
        // fires.
        loadVideos();
    }

    // 初始化标题栏
    private void initTitleBar() {
        ImageView iv_back = findViewById(R.id.iv_title_left);
        ThemeUtil.styleTitleLeftIcon(iv_back);
        // The back icon finishes with no result set, so a picking caller gets a cancelled result.
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView tv_title_center = findViewById(R.id.tv_title_center);
        tv_title_center.setTextColor(ThemeUtil.getTitleTextColor());
        tv_title_center.setText(InternationalizationHelper.getString("JXMyMediaVC_LoationMedia"));

        ImageView iv_title_right = findViewById(R.id.iv_title_right);
        ThemeUtil.styleTitleRightIcon(iv_title_right);
        iv_title_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Started without a request code, so this launch never reaches onActivityResult.
                Intent intent = new Intent(LocalVideoActivity.this, CameraDemoActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 载入视频,模拟耗时操作
     */
    private void loadVideos() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                // The database query runs off the UI thread; a null or empty result simply clears
                // the list.
                final List<VideoFile> videoFiles = VideoFileDao.getInstance().getVideoFiles(MyApplication.getApp().getUserId());
                long duration = System.currentTimeMillis() - start;
                // Pads the wait to about 200 ms in total so the refresh indicator is visible: a 50
                // ms query waits 150 ms more, and a 350 ms query gives a negative delay, which is
                // clamped to 0.
                long delay = 200 - duration;
                if (delay < 0) {
                    delay = 0;
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The list is replaced rather than merged, so the shown rows always match
                        // the database snapshot.
                        videoList.clear();
                        if (videoFiles != null && videoFiles.size() > 0) {
                            videoList.addAll(videoFiles);
                        }
                        adapter.notifyDataSetChanged();
                        // Ends the pull indicator for both a user pull and the initial load.
                        listView.onRefreshComplete();
                    }
                }, delay);
            }
        }).start();
    }

    private boolean deleteVideo(VideoFile videoFile) {
        String filePath = videoFile.getFilePath();
        // Starts true, so a record with an empty path or an already missing file is still removed
        // from the list and the database.
        boolean result = true;
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                result = file.delete();
            }
        }
        // Only a failed File.delete keeps the row and the record; the false return makes the
        // caller show a toast.
        if (result) {
            videoList.remove(videoFile);
            VideoFileDao.getInstance().deleteVideoFile(videoFile);
            adapter.notifyDataSetChanged();
        }
        return result;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 1 with an OK result and data; anything else is ignored.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            String filePath = data.getStringExtra("result_file_path");
            long timeLength = data.getLongExtra("result_time_len",0);
            if (timeLength <= 0) {
                // A missing or non-positive duration falls back to 10 000 ms, shown as "10" plus
                // the seconds unit.
                timeLength = 10 * 1000;
            }
            long fileSize = data.getLongExtra("result_file_size",0);
            if (fileSize <= 0) {
                // A missing or non-positive size falls back to 10 240 bytes, which formatSize
                // renders as "10KB".
                fileSize = 10 * 1024;
            }
            VideoFile videoFile = new VideoFile();
            videoFile.setCreateTime(TimeUtil.formatDateTime(System.currentTimeMillis()));
            videoFile.setFileLength(timeLength);
            videoFile.setFileSize(fileSize);
            videoFile.setFilePath(filePath);
            videoFile.setOwnerId(MyApplication.getApp().getUserId());
            // Saved before the in-memory insert so a later refresh still includes it; index 0 puts
            // the newest video on top.
            VideoFileDao.getInstance().addVideoFile(videoFile);
            videoList.add(0, videoFile);
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * 显示文件大小
     */
    private static String formatSize(long size) {
        // Converts bytes to KB and truncates below 1024 KB, e.g. 10 240 gives "10KB".
        float bSize = (size / 1024.0f);
        if (bSize < 1024) {
            return (int)bSize + "KB";
        }
        bSize = (bSize / 1024.0f);
        if (bSize < 1024) {
            // Truncates rather than rounds to two decimals: 5 000 000 bytes is 4.768 M, so it
            // gives "4.76M".
            bSize = ((int) (bSize * 100)) / 100.0f;
            return bSize + "M";
        }
        bSize = (bSize / 1024.0f);
        // The gigabyte branch has no upper bound and uses the same two-decimal truncation.
        bSize = ((int) (bSize * 100)) / 100.0f;
        return bSize + "G";
    }

    private String formatDuration(long duration) {
        // Splits milliseconds into hours, minutes and seconds, e.g. 3 725 000 ms gives 1 h, 2 min,
        // 5 s, printed as "01", "02" and "05" with their localized units.
        int sec = (int) (duration / 1000);
        int hour = sec / 3600;
        sec = sec - hour * 3600;
        int min = sec / 60;
        sec = sec - min * 60;
        StringBuilder sb = new StringBuilder();
        // Zero parts are omitted, so anything under 1000 ms returns an empty string; hours of 10
        // or more are not padded.
        if (hour != 0) {
            String hVar = hour < 10 ?"0" + hour : hour+"";
            sb.append(hVar).append(InternationalizationHelper.getString("JX_Hour"));
        }
        if (min != 0) {
            String mVar = min < 10 ?"0" + min : min+"";
            sb.append(mVar).append(InternationalizationHelper.getString("JX_Min"));
        }
        if (sec != 0) {
            String sVar = sec < 10 ?"0" + sec : sec+"";
            sb.append(sVar).append(InternationalizationHelper.getString("JX_second"));
        }

        return sb.toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Stops any playback still running in the rows' players when the screen goes away.
        JCVideoPlayer.releaseAllVideos();
    }

    /**
     * ThreadMode.MAIN delivers on the UI thread, so videoList and the adapter can be touched
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(VideoRecordEvent videoRecordEvent) {
        VideoFile videoFile = new VideoFile();
        videoFile.setCreateTime(TimeUtil.formatDateTime(System.currentTimeMillis()));
        // Unlike onActivityResult, the event's duration and size are stored as given, with no
        // fallback for zero.
        videoFile.setFileLength(videoRecordEvent.timeLength);
        videoFile.setFileSize(videoRecordEvent.fileSize);
        videoFile.setFilePath(videoRecordEvent.filePath);
        videoFile.setOwnerId(MyApplication.getApp().getUserId());
        VideoFileDao.getInstance().addVideoFile(videoFile);
        videoList.add(0, videoFile);
        adapter.notifyDataSetChanged();
    }

    /**
     * Slide adapter over videoList: the front view is the video row, a delete panel slides in from
     * the right, and no left panel exists.
     */
    private class VideoListAdapter extends com.roamer.slidelistview.SlideBaseAdapter {

        public VideoListAdapter(Context context) {
            super(context);
        }

        // 右滑出的删除布局
        @Override
        public int getRightBackViewId(int position) {
            return R.layout.row_item_delete;
        }

        @Override
        public int getFrontViewId(int i) {
            return R.layout.row_local_video;
        }
        @Override
        public int getLeftBackViewId(int position) {
            // Returning 0 means no left-side back layout.
            return 0;
        }

        @Override
        public int getCount() {
            // Reads the outer list live, so every change to videoList needs notifyDataSetChanged
            // to take effect.
            return videoList.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not the VideoFile; row data is always fetched from
            // videoList by position.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                // New rows come from the base class, which inflates the front and back layouts
                // declared above.
                view = createConvertView(position);
            }

            TextView desTv = (TextView) ViewHolderUtils.get(view, R.id.des_tv);
            TextView createTimeTv = (TextView) ViewHolderUtils.get(view, R.id.create_time_tv);
            TextView lengthTv = (TextView) ViewHolderUtils.get(view, R.id.length_tv);
            TextView sizeTv = (TextView) ViewHolderUtils.get(view, R.id.size_tv);
            JVCideoPlayerStandardSecond playVideo = (JVCideoPlayerStandardSecond) ViewHolderUtils.get(view, R.id.play_video);
            TextView deleteTv = (TextView) ViewHolderUtils.get(view, R.id.delete_tv);
            TextView top_tv = (TextView) ViewHolderUtils.get(view, R.id.top_tv);

            // The top label is always hidden in this list.
            top_tv.setVisibility(View.GONE);
            String fileUrl = videoList.get(position).getFilePath();
            ImageLoader.getInstance().loadVideoThumbnail(fileUrl, playVideo.thumbImageView);
            // The local file path is used as the playback URL, with no title.
            playVideo.setUp(fileUrl, 0, "");

            String desStr = videoList.get(position).getDesc();

            if (TextUtils.isEmpty(desStr)) {
                desTv.setVisibility(View.GONE);
            } else {
                desTv.setVisibility(View.VISIBLE);
                desTv.setText(desStr);
            }
            createTimeTv.setText(videoList.get(position).getCreateTime());
            lengthTv.setText(formatDuration(videoList.get(position).getFileLength()));
            sizeTv.setText(formatSize(videoList.get(position).getFileSize()));

            // Re-bound on every getView, so after a deletion refreshes the list the captured
            // position still matches videoList.
            deleteTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!deleteVideo(videoList.get(position))) {
                        ToastUtils.showToast(LocalVideoActivity.this, InternationalizationHelper.getString("JX_delete_failed"));
                    }
                }
            });
            return view;
        }
    }
}
