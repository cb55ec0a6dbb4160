/*
 * Tests collections: a picture from a chat is collected from its preview, listed, sent back into a
 * chat and deleted; a saved text opens full screen; the send dialog reacts to download events.
 * Each test logs a user in on a fresh MainServer and reaches items either through the UI
 * (previewFromChat, collectFromChat) or straight through the API (saveText). Results are checked
 * on the screens and on the server's /collection/list. MyCollection's list is a pull-to-refresh
 * list, so helpers unwrap its header adapter and count positions past the header row.
 */
package com.britevio.eccalc.ichat.ui.collection;

import static com.britevio.eccalc.ichat.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.download.DownloadCompleteEvent;
import com.britevio.eccalc.ichat.ui.main.MainServer;
import com.britevio.eccalc.ichat.ui.message.ChatActivity;
import com.britevio.eccalc.ichat.ui.tool.MultiImagePreviewActivity;
import com.britevio.eccalc.ichat.view.ChatContentView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import replacement.api.ApiServer;

/** Collections: a chat's picture is collected from its preview, listed in my collection, and sent into a chat. */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, stopped in tearDown, so no collection from one test reaches
        // another.
        server = MainServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSONArray collected() throws IOException {
        String token = LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken("");
        // Asks the server as the user logged in last for the "data" array of that user's
        // collection.
        return MainServer.post(server, "/collection/list", "access_token=" + token).getJSONArray("data");
    }

    private static ListView list(Activity a) {
        // The first ListView under the screen's decor view.
        return find(a.getWindow().getDecorView(), ListView.class);
    }

    /** The list's items, without the pull-to-refresh list's header row. */
    private static ListAdapter items(ListView list) {
        // Null until the list has an adapter, so an await can poll it before the data has loaded.
        return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** A picture the friend sent, tapped in the chat: its preview. */
    private static MultiImagePreviewActivity previewFromChat(String me, String url, String msgId, String friendId) {
        // The friend and the picture message go into the local database first, so the chat shows
        // the picture without receiving it.
        Friend pat = new Friend();
        pat.setOwnerId(me);
        pat.setUserId(friendId);
        pat.setNickName("Pat");
        pat.setStatus(2);
        FriendDao.getInstance().createOrUpdateFriend(pat);
        ChatMessage picture = new ChatMessage();
        // Type 2 with a URL as content; the sent collection item is checked for the same type
        // below.
        picture.setType(2);
        picture.setContent(url);
        picture.setPacketId(msgId);
        picture.setFromUserId(friendId);
        ChatMessageDao.getInstance().saveNewSingleChatMessage(me, friendId, picture);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("friend_user_id", friendId)).setup().get();
        ChatContentView.ChatContentAdapter rows = ((ChatContentView) chat.findViewById(R.id.chat_content_view)).getChatContentAdapter();
        // Waits until the last row of the chat is this message.
        MainServer.await("the picture in the chat", () -> rows.getCount() > 0
                && msgId.equals(((ChatMessage) rows.getItem(rows.getCount() - 1)).getPacketId()));
        // The first FrameLayout in the row is clicked, which opens the preview.
        find(rows.getView(rows.getCount() - 1, null, null), FrameLayout.class).performClick();
        Intent preview = shadowOf(chat).getNextStartedActivity();
        assertEquals(MultiImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        MultiImagePreviewActivity activity = Robolectric.buildActivity(MultiImagePreviewActivity.class, preview).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The same picture long-pressed in its preview, "collect" picked. */
    private void collectFromChat(String me, String url, String msgId, String friendId) {
        MultiImagePreviewActivity activity = previewFromChat(me, url, msgId, friendId);
        View image = activity.findViewById(R.id.image_view);
        long now = SystemClock.uptimeMillis();
        // Put down without lifting; the one-second idle below outlasts the long-press delay, so
        // the long press fires.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // held
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("the picture's menu", menu);
        ShadowToast.reset(); // the toast awaited below is this collect's, not an earlier one's
        menu.getContentView().findViewById(R.id.collection).performClick();
        // Waits for the toast the collect shows once the server has stored the item.
        MainServer.await("the picture to be collected", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        // A tap closes the preview.
        now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The closed preview no longer holds its pager.
        assertNull("the preview is still open", activity.findViewById(R.id.view_pager));
    }

    @Test
    public void aChatPictureOpensFillingTheScreen() throws Exception {
        String me = MainServer.logIn(server, "13800000153", "secret1", "Fill");
        MultiImagePreviewActivity preview = previewFromChat(me, server.baseUrl() + "/upload/files/boiler.jpg", "m-5", "10000097");
        View image = preview.findViewById(R.id.image_view);
        View pager = preview.findViewById(R.id.view_pager);
        // The picture fills the window's width and the pager's height.
        assertEquals(preview.getWindow().getDecorView().getWidth(), image.getWidth());
        assertEquals(pager.getHeight(), image.getHeight());
    }

    @Test
    public void aPictureIsCollectedListedAndSentIntoAChat() throws Exception {
        String me = MainServer.logIn(server, "13800000151", "secret1", "Coll");
        String url = server.baseUrl() + "/upload/files/boiler.jpg";
        collectFromChat(me, url, "m-77", "10000099");
        JSONArray items = collected();
        assertEquals(1, items.size());
        assertEquals(url, items.getJSONObject(0).getString("url"));

        // My collection lists it.
        MyCollection mine = Robolectric.buildActivity(MyCollection.class).setup().visible().get();
        ListView rows = list(mine);
        // Waits until the items, not counting the header row, number exactly one.
        MainServer.await("my collection to list it", () -> items(rows) != null && items(rows).getCount() == 1);

        // Opened from a chat to send something collected, a tap on it sends it back to that chat.
        MyCollection pick = tapToSend();
        Dialog send = ShadowDialog.getLatestDialog();
        send.findViewById(R.id.send_view).performClick();
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        Intent result = shadowOf(pick).getResultIntent();
        assertEquals(ChatActivity.class.getName(), result.getComponent().getClassName());
        // The result carries the item as a message string, rebuilt here into a ChatMessage to
        // check its fields.
        ChatMessage message = new ChatMessage(result.getStringExtra("collection_item"));
        assertEquals(2, message.getType());
        assertEquals(url, message.getContent());
        // The sent message comes from me, not from the friend who first sent the picture.
        assertEquals(me, message.getFromUserId());
    }

    /** A text of mine saved in my collection. */
    private void saveText(String me, String text) throws IOException {
        // A type 1 message body, placed as a string inside a wrapper next to a message stanza with
        // the same id, "t-1".
        JSONObject body = new JSONObject();
        body.put("type", 1);
        body.put("content", text);
        body.put("fromUserId", me);
        body.put("packetId", "t-1");
        JSONObject msg = new JSONObject();
        msg.put("message", "<message from=\"" + me + "\" type=\"chat\" id=\"t-1\"/>");
        msg.put("body", body.toJSONString());
        String token = LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken("");
        // Sent as form data, so the JSON is URL-encoded; the item is stored with type 5.
        MainServer.post(server, "/collection/add", "access_token=" + token + "&type=5&msgId=t-1&msg="
                + URLEncoder.encode(msg.toJSONString(), "UTF-8"));
    }

    /** My collection opened from a chat to send something, its only item tapped: the send dialog shows. */
    private static MyCollection tapToSend() {
        // Granted before the screen opens, so sending from it is not stopped by a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // These extras open the collection in send mode for a chat with Pat rather than as a plain
        // list.
        Intent fromChat = new Intent(RuntimeEnvironment.getApplication(), MyCollection.class)
                .putExtra("Friend_Name", "Pat").putExtra("Send_Collection", "Send_Collection").putExtra("isGroup", false);
        MyCollection pick = Robolectric.buildActivity(MyCollection.class, fromChat).setup().visible().get();
        ListView pickRows = list(pick);
        MainServer.await("the collection to load", () -> items(pickRows) != null && items(pickRows).getCount() == 1);
        // The pull-to-refresh list counts its header row first, so the first item is at position 1.
        pickRows.performItemClick(null, 1, 1);
        // Runs the click's posted work, so the send dialog is showing when the caller looks for
        // it.
        ShadowLooper.idleMainLooper();
        return pick;
    }

    @Test
    public void aSavedTextOpensFullScreenAndATapClosesIt() throws Exception {
        String me = MainServer.logIn(server, "13800000154", "secret1", "Text");
        saveText(me, "Bleed the radiators in autumn");

        MyCollection mine = Robolectric.buildActivity(MyCollection.class).setup().visible().get();
        ListView rows = list(mine);
        MainServer.await("my collection to list it", () -> items(rows) != null && items(rows).getCount() == 1);
        // Clicking the item's media area opens the text preview.
        items(rows).getView(0, null, rows).findViewById(R.id.media_layout).performClick();
        Intent open = shadowOf(mine).getNextStartedActivity();
        PreviewTextActivity preview = Robolectric.buildActivity(PreviewTextActivity.class, open).setup().visible().get();
        TextView text = preview.findViewById(R.id.preview_view);
        assertEquals("Bleed the radiators in autumn", text.getText().toString());
        // The preview's window is flagged full screen.
        assertTrue((preview.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        text.performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void aDownloadNotFoundForTheSendDialogClosesItAsFailed() throws Exception {
        String me = MainServer.logIn(server, "13800000155", "secret1", "Lost");
        saveText(me, "Check the pressure");
        tapToSend();
        Dialog send = ShadowDialog.getLatestDialog();
        // An event for a download id that does not exist must close the dialog and show the
        // download-failed toast.
        EventBus.getDefault().post(new DownloadCompleteEvent(4711)); // no such download
        assertFalse(send.isShowing());
        assertEquals(InternationalizationHelper.getString("DOWNLOAD_FAILED"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSendDialogClosedWithBackNoLongerHearsDownloads() throws Exception {
        String me = MainServer.logIn(server, "13800000156", "secret1", "Back");
        saveText(me, "Check the pressure");
        tapToSend();
        ShadowDialog.getLatestDialog().onBackPressed();
        // Cleared after the dialog closes, so a toast seen below could only come from the event.
        ShadowToast.reset();
        // With the dialog closed no toast appears, so it has stopped listening to download events.
        EventBus.getDefault().post(new DownloadCompleteEvent(-123)); // a failed download
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anItemDeletedInMyCollectionLeavesItAndTheServer() throws Exception {
        String me = MainServer.logIn(server, "13800000152", "secret1", "Del");
        collectFromChat(me, server.baseUrl() + "/upload/files/a.jpg", "m-1", "10000098");
        collectFromChat(me, server.baseUrl() + "/upload/files/b.jpg", "m-2", "10000098");
        JSONArray both = collected();
        assertEquals(2, both.size());
        assertEquals(server.baseUrl() + "/upload/files/b.jpg", both.getJSONObject(0).getString("url")); // the one tapped

        MyCollection mine = Robolectric.buildActivity(MyCollection.class).setup().visible().get();
        ListView rows = list(mine);
        MainServer.await("my collection to list them", () -> items(rows) != null && items(rows).getCount() == 2);
        // Row 0 holds the newest item, b.jpg, so the delete should leave only a.jpg.
        View row = items(rows).getView(0, null, rows);
        row.findViewById(R.id.collection_delete_view).performClick();
        ShadowLooper.idleMainLooper();
        // The delete asks for confirmation first, and the row goes only once it is confirmed.
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_btn).performClick();
        // Waits for the list to drop to one row before the server is asked what is left.
        MainServer.await("the row to go", () -> items(rows).getCount() == 1);
        JSONArray left = collected();
        assertEquals(1, left.size());
        // the list shows the newest first: the row deleted was the second picture
        assertEquals(server.baseUrl() + "/upload/files/a.jpg", left.getJSONObject(0).getString("url"));
    }
}
