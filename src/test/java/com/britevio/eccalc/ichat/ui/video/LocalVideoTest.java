/*
 * Tests LocalVideoActivity with MainServer logged in. One test records through CameraDemoActivity
 * on a shadow back camera, and the other confirms a recording on VideoPreviewActivitysecond. Both
 * then check the rows VideoFileDao holds for the user and the player in the list's first row. Each
 * list screen's controller is kept in screens so tearDown can run it through pause, stop and
 * destroy before the server stops.
 */
package com.britevio.eccalc.ichat.ui.video;

import static com.britevio.eccalc.ichat.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.dao.VideoFileDao;
import com.britevio.eccalc.ichat.ui.main.MainServer;
import com.britevio.eccalc.ichat.ui.nearby.NearbyUsers;
import com.britevio.eccalc.ichat.ui.me.LocalVideoActivity;
import com.britevio.eccalc.ichat.video.CameraDemoActivity;
import com.britevio.eccalc.ichat.video.VideoPreviewActivitysecond;
import com.britevio.eccalc.ichat.bean.VideoFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import fm.jiecao.jcvideoplayer_lib.JVCideoPlayerStandardSecond;
import replacement.api.ApiServer;

/** A video recorded from "local videos" is listed there and plays. */
@RunWith(RobolectricTestRunner.class)
public class LocalVideoTest {

    private ApiServer server;
    /**
     * Holds every list screen a test opens so tearDown can close them all.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    private LocalVideoActivity openLocalVideos() {
        ActivityController<LocalVideoActivity> controller = Robolectric.buildActivity(LocalVideoActivity.class).setup().visible();
        screens.add(controller);
        return controller.get();
    }

    @Before
    public void setUp() throws Exception {
        NearbyUsers.freshProcess();
        server = MainServer.start();
        MainServer.logIn(server, "13800000291", "secret1", "Vic");
    }

    @After
    public void tearDown() {
        // The list screen leaves the event bus as a closing screen does.
        for (ActivityController<?> screen : screens) {
            // Pause, stop and destroy run in lifecycle order, as when a screen really closes.
            screen.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void aVideoRecordedFromLocalVideosIsListedAndPlayed() throws Exception {
        // Registers a back-facing camera with id 0 so the recording screen has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        LocalVideoActivity videos = openLocalVideos();
        videos.findViewById(R.id.iv_title_right).performClick();
        Intent open = shadowOf(videos).getNextStartedActivity();
        assertEquals(CameraDemoActivity.class.getName(), open.getComponent().getClassName());

        CameraDemoActivity camera = Robolectric.buildActivity(CameraDemoActivity.class, open).setup().get();
        View record = camera.findViewById(R.id.recordBtn);
        record.performClick();
        // The second click comes after three seconds of main-looper time, so the first click
        // starts the recording and the second stops it.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        record.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(camera.isFinishing());

        String me = MyApplication.getApp().getUserId();
        List<VideoFile> stored = VideoFileDao.getInstance().getVideoFiles(me);
        String path = stored.get(0).getFilePath();
        // The recorded file is named rec_ followed by digits, with the mp4 extension.
        assertTrue(path, path.matches(".*/rec_\\d+\\.mp4"));
        // One recording, one row.
        assertEquals(1, rowsOf(stored, path));
        JVCideoPlayerStandardSecond player = firstRow(videos);
        player.startButton.performClick();
        VideoView video = find(player, VideoView.class);
        assertTrue(shadowOf(video).getVideoURIString().endsWith(path));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void aRecordingConfirmedOnItsPreviewIsListed() throws Exception {
        // The preview's fileSize extra is taken from this 2048-byte file, and the stored row must
        // report the same size.
        File recording = new File(MyApplication.getAppContext().getFilesDir(), "rec_1.mp4");
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write(new byte[2048]);
        }
        LocalVideoActivity videos = openLocalVideos();
        Intent preview = new Intent(videos, VideoPreviewActivitysecond.class)
                .putExtra("filepath", recording.getPath()).putExtra("fileSize", recording.length()).putExtra("timeLen", 7);
        VideoPreviewActivitysecond confirm = Robolectric.buildActivity(VideoPreviewActivitysecond.class, preview).setup().get();
        // The confirm button on the preview stores the recording for the current user.
        confirm.findViewById(R.id.qurenzhege).performClick();

        List<VideoFile> stored = VideoFileDao.getInstance().getVideoFiles(MyApplication.getApp().getUserId());
        assertEquals(1, rowsOf(stored, recording.getPath()));
        assertEquals(recording.getPath(), stored.get(0).getFilePath());
        assertEquals(2048, stored.get(0).getFileSize());
        assertTrue(firstRow(videos) != null);
    }

    /**
     * Counts the stored entries whose file path equals this path exactly, so a duplicate row shows
     * up as 2.
     */
    private static int rowsOf(List<VideoFile> stored, String path) {
        int rows = 0;
        for (VideoFile file : stored) {
            rows += path.equals(file.getFilePath()) ? 1 : 0;
        }
        return rows;
    }

    /** Lays the list out and answers the player of its first row. */
    private static JVCideoPlayerStandardSecond firstRow(LocalVideoActivity videos) {
        // Takes the ListView found under the screen's decor view.
        ListView list = find(videos.getWindow().getDecorView(), ListView.class);
        MainServer.await("the listed video", () -> {
            // Exact 1080 by 1920 measure specs give the list a real size, so layout creates its
            // row views and their players.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return find(list, JVCideoPlayerStandardSecond.class) != null;
        });
        return find(list, JVCideoPlayerStandardSecond.class);
    }
}
