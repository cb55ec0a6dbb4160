/*
 * Tests MediaPickerActivity's round trip with a fake gallery provider under Robolectric. pick()
 * opens the picker from a caller with request code 3, finds the chooser the picker started, and
 * answers the system pick with the given data or a cancel. It then folds the picker's result code
 * and extras into one intent for getSelectedMedia. The tests cover a single picture and a single
 * video, single against multiple selection over two clip items, a cancel, and a URI whose file
 * does not exist.
 */
package vn.soltarix.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import vn.soltarix.mediapicker.activities.MediaPickerActivity;

/**
 * A screen opens the picker as ChatActivity does (request code 3), the system picker hands
 * back a picture and a video, and the screen gets readable files for them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaPickerTest {

    /** A gallery app's provider: serves files from the cache dir, typed by extension. */
    public static class GalleryProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The type comes only from the extension: names ending in .mp4 are video/mp4 and every
         * other name, such as p1.jpg, is image/jpeg.
         */
        @Override public String getType(Uri uri) {
            return uri.getPath().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the cache-dir file named by the URI's last segment, read-only. A name with no
            // file makes ParcelFileDescriptor.open throw FileNotFoundException, which
            // anUnreadableItemHasNoPath relies on.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * The provider offers no rows and no changes; only the type and file access are served.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Writes content to the cache-dir file and returns a URI whose last segment is that name, so
     * the provider can serve it.
     */
    private Uri galleryFile(String name, String content) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes("UTF-8"));
        }
        return Uri.parse("content://gallery.test/media/" + name);
    }

    /** Opens the picker from caller, lets the system picker answer with data, returns the caller's result. */
    private Intent pick(Activity caller, MediaOptions options, Intent data) {
        // Request code 3 is the one ChatActivity uses, and it is checked on the started intent.
        MediaPickerActivity.open(caller, 3, options);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);

        ActivityController<MediaPickerActivity> picker =
                Robolectric.buildActivity(MediaPickerActivity.class, started.intent).setup();
        ShadowActivity.IntentForResult chooser = shadowOf(picker.get()).getNextStartedActivityForResult();
        // The picker starts a chooser that wraps an ACTION_GET_CONTENT intent in EXTRA_INTENT.
        Intent systemPick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, systemPick.getAction());
        // Null data stands for the user cancelling, so it is delivered with RESULT_CANCELED.
        shadowOf(picker.get()).receiveResult(chooser.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        // The picker must finish after a single answer.
        assertTrue(picker.get().isFinishing());
        // The result code goes in the code extra and the picker's extras are merged in. A missing
        // result intent is replaced by an empty one so the merge still works.
        return new Intent().putExtra("code", shadowOf(picker.get()).getResultCode())
                .putExtras(shadowOf(picker.get()).getResultIntent() == null ? new Intent() : shadowOf(picker.get()).getResultIntent());
    }

    @Test
    public void aPictureAndAVideoArePickedAndReadable() throws Exception {
        // Registered in each test that reads files, since Robolectric resets providers between
        // tests.
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery.test");
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();

        Intent picture = pick(chat, new MediaOptions.Builder().selectPhoto().build(),
                new Intent().setData(galleryFile("p1.jpg", "jpeg-bytes")));
        List<MediaItem> pictures = MediaPickerActivity.getSelectedMedia(picture);
        assertEquals(Activity.RESULT_OK, picture.getIntExtra("code", 0));
        assertEquals(1, pictures.size());
        assertTrue(pictures.get(0).isPhoto());
        // The returned path must be a readable file holding the bytes written into the gallery.
        assertEquals("jpeg-bytes", new String(Files.readAllBytes(new File(pictures.get(0).getFilePath(chat)).toPath()), "UTF-8"));

        // as ChatActivity.recordVideo asks
        Intent video = pick(chat, new MediaOptions.Builder().selectVideo().setMultipleSelect(false).build(),
                new Intent().setData(galleryFile("v1.mp4", "mp4-bytes")));
        List<MediaItem> videos = MediaPickerActivity.getSelectedMedia(video);
        assertTrue(videos.get(0).isVideo());
        String path = videos.get(0).getFilePath(chat);
        assertEquals("mp4-bytes", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        // asked again, the same copy is handed out
        assertEquals(path, videos.get(0).getFilePath(chat));
    }

    @Test
    public void singleSelectKeepsOnlyTheFirstOfSeveral() throws Exception {
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery.test");
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        Intent data = new Intent();
        // Two URIs in one ClipData: a picture first and then a video.
        ClipData clip = ClipData.newRawUri("", galleryFile("a.jpg", "a"));
        clip.addItem(new ClipData.Item(galleryFile("b.mp4", "b")));
        data.setClipData(clip);

        // Without multiple select, only the first clip item is kept.
        List<MediaItem> one = MediaPickerActivity.getSelectedMedia(
                pick(chat, new MediaOptions.Builder().selectBoth().build(), data));
        assertEquals(1, one.size());
        List<MediaItem> both = MediaPickerActivity.getSelectedMedia(
                pick(chat, new MediaOptions.Builder().selectBoth().setMultipleSelect(true).build(), data));
        assertEquals(2, both.size());
        assertTrue(both.get(0).isPhoto());
        assertTrue(both.get(1).isVideo());
    }

    @Test
    public void aCancelledPickGivesNoMedia() {
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        // Default options with no data give a cancel, and getSelectedMedia then returns null, not
        // an empty list.
        Intent result = pick(chat, new MediaOptions.Builder().build(), null);
        assertEquals(Activity.RESULT_CANCELED, result.getIntExtra("code", 0));
        assertNull(MediaPickerActivity.getSelectedMedia(result));
    }

    @Test
    public void anUnreadableItemHasNoPath() {
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery.test");
        // The file none.jpg is never written, so the provider cannot open it and getFilePath
        // returns null.
        MediaItem missing = new MediaItem(MediaItem.PHOTO, Uri.parse("content://gallery.test/media/none.jpg"));
        assertNull(missing.getFilePath(RuntimeEnvironment.getApplication()));
    }
}
