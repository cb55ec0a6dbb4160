/*
 * Exercises the idea feed against a local API server. One test publishes an idea with an album
 * picture, then comments on it, likes it and deletes the comment. Others check that empty comments
 * and ideas are not sent, that a user's moments list only that user's ideas, and how the discover
 * list reacts to pulls. Server state is read through direct posts to the feed endpoint, and screen
 * state is checked once MainServer.await returns. Helpers open screens with the intents the app
 * uses, lay out RecyclerViews so their rows exist, and feed synthetic touch drags to the list.
 * Each test logs in with a different phone number.
 */
package com.britevio.eccalc.ichat.ui.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.KnowledgeItemBean;
import com.britevio.eccalc.ichat.http.ApiRepository;
import com.britevio.eccalc.ichat.module.knowledge.activity.WriteIdeaActivity;
import com.britevio.eccalc.ichat.ui.KnowledgeCommentActivity;
import com.britevio.eccalc.ichat.ui.circle.BusinessCircleActivity;
import com.britevio.eccalc.ichat.ui.main.MainServer;
import com.britevio.eccalc.ichat.view.LoadingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import replacement.api.ApiServer;

/** An idea with a picture is published, then commented, liked, and its comment deleted; a user's moments are liked; the moments page ends. */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeTest {

    /**
     * Started in setUp and stopped in tearDown; the refresh test also stops it partway through.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = MainServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String token() {
        // Token of whoever logged in last; after Max logs in, token() posts as Max.
        return LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken("");
    }

    private JSONArray feed() throws IOException {
        // First page of up to 10 feed items; each test that reads it has a single idea in the
        // feed, so index 0 is that idea.
        return MainServer.post(server, "/b/circle/msg/list", "access_token=" + token() + "&pageSize=10").getJSONArray("data");
    }

    /**
     * A RecyclerView only binds rows after a layout pass, which does not happen on its own here;
     * without it findViewHolderForAdapterPosition returns null. The view is measured and laid out
     * at exactly 1080 by 1920.
     */
    private static void layOut(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    /** A picture from the phone's album (a small JPEG). */
    private static File albumPicture() throws IOException {
        // A 64 by 48 RGB image with one pixel set per column; x % 48 keeps the row in 0..47, so x
        // = 50 lands on row 2.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            img.setRGB(x, x % 48, 0xFF8800);
        }
        File f = File.createTempFile("album", ".jpg");
        // The temporary file is removed when the JVM exits.
        f.deleteOnExit();
        javax.imageio.ImageIO.write(img, "jpg", f);
        return f;
    }

    /** Writes an idea with one album picture in the write screen and publishes it. */
    private static void publishIdea(String text, File picture) {
        // Camera and storage permissions are granted up front so the picker flow below runs
        // straight through.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        WriteIdeaActivity write = Robolectric.buildActivity(WriteIdeaActivity.class).setup().visible().get();
        ((EditText) write.findViewById(R.id.et_write_idea)).setText(text);
        RecyclerView images = write.findViewById(R.id.recycle_write_idea);
        layOut(images);
        // With no picture yet, position 0 holds the add tile, so the adapter starts with one item.
        images.findViewHolderForAdapterPosition(0).itemView.performClick(); // the "+" tile
        ShadowLooper.idleMainLooper();
        // The tile opens a choice dialog; its album option starts an activity for a result.
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.tv_upload_album).performClick();
        ShadowActivity.IntentForResult album = shadowOf(write).getNextStartedActivityForResult();
        // No gallery runs under Robolectric, so the result is handed back by hand with the
        // picture's file Uri.
        shadowOf(write).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // A count of 2 means the added picture plus the add tile.
        MainServer.await("the picture to be added", () -> images.getAdapter().getItemCount() == 2);

        write.findViewById(R.id.tv_write_idea_send).performClick();
        // Publishing is complete once the write screen finishes.
        MainServer.await("the idea to be published", write::isFinishing);
    }

    /** The idea opened from the feed (the feed's own request), as its row opens it. */
    private static KnowledgeCommentActivity openFromFeed() {
        // Fetched through the app's own repository, so the bean is of the type the comment screen
        // takes as its data extra; blockingFirst waits for the first response.
        KnowledgeItemBean item = ApiRepository.getInstance(MyApplication.getAppContext())
                .getCircleMessages(token(), 10, null).blockingFirst().getData().get(0);
        return Robolectric.buildActivity(KnowledgeCommentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), KnowledgeCommentActivity.class)
                        .putExtra("data", item).putExtra("viewType", 2)).setup().visible().get();
    }

    private static void sendComment(KnowledgeCommentActivity screen, String text) {
        EditText edit = screen.findViewById(R.id.edit_send_comment);
        edit.setText(text);
        // Fires the editor action as if the keyboard's send key were pressed; the test presses no
        // send button.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    @Test
    public void anIdeaWithAPictureIsPublishedCommentedLikedAndTheCommentDeleted() throws Exception {
        MainServer.logIn(server, "13800000141", "secret1", "Ivy");
        File picture = albumPicture();
        publishIdea("Radiant floors warm evenly", picture);

        JSONObject idea = feed().getJSONObject(0);
        assertEquals("Radiant floors warm evenly", idea.getJSONObject("body").getString("text"));
        JSONArray pictures = idea.getJSONObject("body").getJSONArray("images");
        assertEquals(1, pictures.size());
        // Opening the picture's oUrl and reading one byte shows the upload is served back.
        try (InputStream in = new URL(pictures.getJSONObject(0).getString("oUrl")).openStream()) {
            assertTrue(in.read() >= 0); // the uploaded picture is served back
        }

        KnowledgeCommentActivity screen = openFromFeed();
        sendComment(screen, "Agreed, and quieter too");
        // The await condition cannot throw a checked IOException, so it is rethrown as an
        // AssertionError.
        MainServer.await("the comment to be sent", () -> {
            try {
                return feed().getJSONObject(0).getJSONArray("comments").size() == 1;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("Agreed, and quieter too", feed().getJSONObject(0).getJSONArray("comments").getJSONObject(0).getString("body"));
        // the new comment is counted at once, on the button and above the list
        MainServer.await("the count", () -> "1".equals(((TextView) screen.findViewById(R.id.tv_item_knowledge_comment_number)).getText().toString()));
        // The line above the comment list must be shown, with the count in its text.
        TextView countLine = screen.findViewById(R.id.tv_knowledge_comment_content_number);
        assertEquals(View.VISIBLE, countLine.getVisibility());
        assertEquals("1条评论", countLine.getText().toString());

        // A like must raise the count on screen to 1 and set isPraise to 1 in the server's feed.
        screen.findViewById(R.id.ll_knowledge_comment_praise).performClick();
        TextView praiseNumber = screen.findViewById(R.id.tv_knowledge_comment_praise_num);
        MainServer.await("the like to be counted", () -> "1".equals(praiseNumber.getText().toString()));
        assertEquals(1, feed().getJSONObject(0).getIntValue("isPraise"));

        RecyclerView comments = screen.findViewById(R.id.recycle_view_comment);
        // The adapter can be null until the comments have loaded.
        MainServer.await("the comment row", () -> comments.getAdapter() != null && comments.getAdapter().getItemCount() == 1);
        // Laid out again because the row was bound after the data arrived.
        layOut(comments);
        View row = comments.findViewHolderForAdapterPosition(0).itemView;
        // Deleting goes through the row's more button and the dialog it opens.
        clickMore(row);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_dialog_knowledge_delete).performClick();
        MainServer.await("the comment to be deleted", () -> comments.getAdapter().getItemCount() == 0);
        assertTrue(feed().getJSONObject(0).getJSONArray("comments").isEmpty());
    }

    /** Taps the row's "more" button (the one that offers deleting). */
    private static void clickMore(View row) {
        // Clicks the row's ll_first_comment view; idling the looper lets the dialog show before
        // the caller reads it.
        View more = row.findViewById(R.id.ll_first_comment);
        more.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anEmptyOrBlankCommentIsNotSent() throws Exception {
        MainServer.logIn(server, "13800000142", "secret1", "Eli");
        // The idea is created straight at the server as text only, so no write screen is involved.
        MainServer.post(server, "/b/circle/msg/add", "access_token=" + token() + "&type=1&text=Boilers");
        KnowledgeCommentActivity screen = openFromFeed();
        // Sending shows a LoadingDialog, so the same count after both attempts means no send
        // began.
        int sendsBefore = loadingDialogs();
        sendComment(screen, "");
        sendComment(screen, "   ");
        ShadowLooper.idleMainLooper();
        // The pause gives any background work time to finish; idling again runs whatever it
        // posted.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // nothing was sent: no "sending" dialog came up, and the server has no comment
        assertEquals(sendsBefore, loadingDialogs());
        assertTrue(feed().getJSONObject(0).getJSONArray("comments").isEmpty());
    }

    private static int loadingDialogs() {
        int n = 0;
        // Counts all dialogs shown so far in the test, dismissed ones included.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof LoadingDialog) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aUsersMomentsListHisIdeasOnlyAndALikeIsCountedAtOnce() throws Exception {
        // Ivy and Max each post one idea; the moments screen is opened for Ivy's id.
        String ivy = MainServer.logIn(server, "13800000144", "secret1", "Ivy");
        MainServer.post(server, "/b/circle/msg/add", "access_token=" + token() + "&type=1&text=Boilers");
        MainServer.logIn(server, "13800000145", "secret1", "Max");
        MainServer.post(server, "/b/circle/msg/add", "access_token=" + token() + "&type=1&text=Pumps");
        // Ivy's moments, as the home tab's expert row opens them.
        BusinessCircleActivity circle = Robolectric.buildActivity(BusinessCircleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BusinessCircleActivity.class).putExtra("circle_type", 1)
                        .putExtra("userId", ivy).putExtra("nickName", "Ivy")).setup().visible().get();
        ListView list = circle.findViewById(R.id.circle_list_view);
        // A count of 1 shows Max's idea was left out.
        MainServer.await("Ivy's idea alone", () -> list.getAdapter().getCount() == 1);
        // getView with a null convert view builds a new row bound to the adapter's data, and the
        // click runs that row's like listener.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ll_knowledge_praise).performClick();
        // Each poll builds a new row, so the count read comes from the adapter's current data.
        MainServer.await("the like to be counted", () -> "1".equals(((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.tv_item_knowledge_praise_num)).getText().toString()));
    }

    @Test
    public void aTextOnlyIdeaNeedsText() throws Exception {
        MainServer.logIn(server, "13800000143", "secret1", "Ola");
        WriteIdeaActivity write = Robolectric.buildActivity(WriteIdeaActivity.class).setup().visible().get();
        ((EditText) write.findViewById(R.id.et_write_idea)).setText("  ");
        write.findViewById(R.id.tv_write_idea_send).performClick();
        ShadowLooper.idleMainLooper();
        // The toast says the idea has neither text nor pictures; the screen stays open and the
        // feed stays empty.
        assertEquals("请输入内容或上传图片", ShadowToast.getTextOfLatestToast());
        assertFalse(write.isFinishing());
        assertTrue(feed().isEmpty());
    }

    /** The discover screen of a new user who has published one idea, shown once it has loaded. */
    private DiscoverActivity discoverWithOneIdea(String phone) throws Exception {
        MainServer.logIn(server, phone, "secret1", "Ada");
        MainServer.post(server, "/b/circle/msg/add", "access_token=" + token() + "&type=1&text=Boilers");
        DiscoverActivity discover = Robolectric.buildActivity(DiscoverActivity.class).setup().visible().get();
        // The discover screen shows a dialog while loading; once the latest one is hidden, the
        // first load has finished.
        MainServer.await("the one idea", () -> !ShadowDialog.getLatestDialog().isShowing());
        // Runs main-looper tasks due within the next second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return discover;
    }

    /** The finger goes down on the feed at y from, moves to via and to, and lets go there. */
    private static void drag(View feed, int from, int via, int to) {
        // Four events at x 500: down at from, moves to via and then to, and up at to, each made
        // with MotionEvent.obtain and given to the feed's onTouchEvent.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, from}, {MotionEvent.ACTION_MOVE, via}, {MotionEvent.ACTION_MOVE, to},
                {MotionEvent.ACTION_UP, to}}) {
            feed.onTouchEvent(MotionEvent.obtain(0, 0, e[0], 500, e[1], 0));
        }
    }

    @Test
    public void pullingUpPastTheLastIdeaClosesTheLoadingDialog() throws Exception {
        DiscoverActivity discover = discoverWithOneIdea("13800000146");
        // The finger drags the list up from its bottom and lets go.
        drag(discover.findViewById(R.id.discover_listview), 1000, 900, 300);
        // Dragging from 1000 up to 300 pulls the list up past its last idea, which must raise the
        // "No more data" toast and close the loading dialog.
        ShadowLooper.idleMainLooper();
        assertEquals("No more data", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRefreshTellsTheFeedListThatItsIdeasWereDropped() throws Exception {
        DiscoverActivity discover = discoverWithOneIdea("13800000147");
        // With the server stopped before the pull, the refresh request fails.
        server.stop();
        // The finger drags the list down from its top and lets go; the refresh then fails.
        View feed = discover.findViewById(R.id.discover_listview);
        drag(feed, 100, 200, 900);
        // The dialog hides once the failure is handled.
        MainServer.await("the refresh's failure", () -> !ShadowDialog.getLatestDialog().isShowing());
        // A list whose count differs from its adapter's shows rows that are gone, and lays out or scrolls into them.
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) feed).getRefreshableView();
        // A ListView's own count changes only when its adapter notifies it, so matching the
        // adapter's count shows the drop was announced.
        assertEquals(list.getAdapter().getCount(), list.getCount());
    }
}
