/*
 * Drives a one-to-one chat under Robolectric from the video button to a stored message. The test
 * saves a logged-in user and a friend, grants permissions, and registers the gallery provider from
 * MediaPickerTest. It binds a created CoreService and opens ChatActivity for the friend. It then
 * relays results by hand: the system pick answers the picker, and the picker's result goes back to
 * the chat. Finally it checks the message store for one sent message whose file holds the picked
 * bytes.
 */
package vn.soltarix.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.ui.message.ChatActivity;
import com.britevio.eccalc.ichat.xmpp.CoreService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import vn.soltarix.mediapicker.activities.MediaPickerActivity;

/** In a one-to-one chat, the video button opens the picker, and the picked video is sent as a video message. */
@RunWith(RobolectricTestRunner.class)
public class ChatVideoPickTest {

    @Test
    public void aVideoPickedInTheChatBecomesAVideoMessage() throws Exception {
        // The user id saved here and in LoginPrefs matches the friend's owner id, so the chat sees
        // the friend as this user's contact.
        MyApplication app = MyApplication.getApp();
        User me = new User();
        me.setUserId("90001");
        me.setNickName("Me");
        app.saveLoginUser(me);
        LoginPrefs.getInstance(app).setUserId("90001");
        Friend pal = new Friend();
        pal.setOwnerId("90001");
        pal.setUserId("90002");
        pal.setNickName("Pal");
        pal.setStatus(2);
        FriendDao.getInstance().createOrUpdateFriend(pal);
        // Granted up front so the chat does not stop to ask for permissions before opening the
        // picker.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Registers the provider under gallery.test, so the content URI below resolves to clip.mp4
        // in the cache dir.
        Robolectric.setupContentProvider(MediaPickerTest.GalleryProvider.class, "gallery.test");
        // The file name must match the last path segment of the picked URI, since the provider
        // serves files by that name.
        File video = new File(app.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write("mp4-bytes".getBytes("UTF-8"));
        }

        // The chat binds the core service, as the app has it running after log-in.
        CoreService core = Robolectric.buildService(CoreService.class).create().get();
        // Any bind to CoreService's component receives the created service's binder, so the chat
        // connects without a running service.
        shadowOf(app).setComponentNameAndServiceForBindService(CoreService.getComponentIntent().getComponent(),
                core.onBind(null));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("friend_user_id", "90002")).setup().get();
        chat.clickVideo();

        // The picker must be the next activity the chat started for a result.
        ShadowActivity.IntentForResult open = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.class.getName(), open.intent.getComponent().getClassName());
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, open.intent).setup().get();
        // The picker itself starts the system pick, which is answered with RESULT_OK and the
        // gallery URI.
        ShadowActivity.IntentForResult system = shadowOf(picker).getNextStartedActivityForResult();
        shadowOf(picker).receiveResult(system.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery.test/media/clip.mp4")));
        // The picker's result code and intent are passed back to the chat under the chat's
        // original request.
        shadowOf(chat).receiveResult(open.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Runs work posted to the main looper so the message is stored before the query.
        ShadowLooper.idleMainLooper();

        // Exactly one message is expected, sent by this user, and its file must hold the picked
        // bytes, so the video was copied out of the provider.
        List<ChatMessage> videos = ChatMessageDao.getInstance().searchChatMessage("90001", "90002", 6);
        assertEquals(1, videos.size());
        assertTrue(videos.get(0).isMySend());
        assertEquals("mp4-bytes", new String(Files.readAllBytes(new File(videos.get(0).getFilePath()).toPath()), "UTF-8"));
    }
}
