package com.britevio.eccalc.ichat.ui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.dao.VideoFileDao;
import com.britevio.eccalc.ichat.ui.main.MainServer;
import com.britevio.eccalc.ichat.ui.me.LocalVideoActivity;
import com.britevio.eccalc.ichat.video.VideoPreviewActivitysecond;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;

import fm.jiecao.jcvideoplayer_lib.JVCideoPlayerStandardSecond;
import replacement.api.ApiServer;

/** J29: a recorded video, confirmed on the preview, is listed on "local videos" and plays there. */
@RunWith(RobolectricTestRunner.class)
public class LocalVideoTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = MainServer.start();
        MainServer.logIn(server, "13800000291", "secret1", "Vic");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aConfirmedRecordingIsListedAndPlayed() throws Exception {
        File recording = new File(MyApplication.getAppContext().getFilesDir(), "rec_1.mp4");
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write(new byte[2048]);
        }
        LocalVideoActivity videos = Robolectric.buildActivity(LocalVideoActivity.class).setup().visible().get();

        Intent preview = new Intent(videos, VideoPreviewActivitysecond.class)
                .putExtra("filepath", recording.getPath()).putExtra("fileSize", recording.length()).putExtra("timeLen", 7);
        VideoPreviewActivitysecond confirm = Robolectric.buildActivity(VideoPreviewActivitysecond.class, preview).setup().get();
        confirm.findViewById(R.id.qurenzhege).performClick();

        String me = MyApplication.getApp().getUserId();
        assertEquals(recording.getPath(), VideoFileDao.getInstance().getVideoFiles(me).get(0).getFilePath());
        ListView list = find(videos.getWindow().getDecorView(), ListView.class);
        MainServer.await("the listed video", () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return find(list, JVCideoPlayerStandardSecond.class) != null;
        });
        JVCideoPlayerStandardSecond player = find(list, JVCideoPlayerStandardSecond.class);
        player.startButton.performClick();
        VideoView video = find(player, VideoView.class);
        assertTrue(shadowOf(video).getVideoURIString().endsWith(recording.getPath()));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
