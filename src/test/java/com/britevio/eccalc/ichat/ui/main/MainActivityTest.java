/*
 * Drives the main screen end to end under Robolectric against the local API replacement. Before
 * each test, MainServer.start points the app at a fresh server, and logIn registers and logs in an
 * account. startMain then launches the welcome screen and follows the intent it starts to
 * MainActivity. Tests steer the server's replies through api.* system properties, which tearDown
 * clears after stopping the server. Replies arrive on other threads, so results are waited for
 * with MainServer.await, while ShadowLooper idling runs work posted to the main thread.
 */
package com.britevio.eccalc.ichat.ui.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.fragment.HomeFragment;
import com.britevio.eccalc.ichat.fragment.IotFragment;
import com.britevio.eccalc.ichat.fragment.KnowledgeFragment;
import com.britevio.eccalc.ichat.price.OpenWebActivity;
import com.britevio.eccalc.ichat.service.BackgroundService;
import com.britevio.eccalc.ichat.service.DownloadService;
import com.britevio.eccalc.ichat.ui.MainActivity;
import com.britevio.eccalc.ichat.ui.WelcomeActivity;
import com.britevio.eccalc.ichat.ui.me.MeFragment;
import com.britevio.eccalc.ichat.util.FileUtil;
import com.britevio.eccalc.ichat.view.dialog.UpdateDialog;
import com.britevio.eccalc.ichat.xmpp.ProcessorService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import replacement.api.ApiServer;

/** The main screen from a logged-in start: its tabs, its services, the update and the web bundle. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A new server for every test; its base URL is where the app sends requests, so download URLs
     * are checked against it.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // start has to come before logIn: it saves a config aimed at this server and clears saved
        // log-in prefs, and logIn then writes the log-in state that a start restores.
        server = MainServer.start();
        MainServer.logIn(server, "13800000071", "secret1", "Main");
    }

    @After
    public void tearDown() {
        server.stop();
        // System properties live for the whole JVM, so each key that steers the server is cleared
        // here; otherwise a later test would get this test's versions.
        for (String p : new String[]{"api.appVersionNum", "api.apkFile", "api.appRemark", "api.distVersion", "api.versionName"}) {
            System.clearProperty(p);
        }
    }

    /** Starts the app from its launcher entry and opens the screen the saved log-in leads to. */
    static MainActivity startMain() {
        // A launcher intent, as a tap on the app icon sends, so WelcomeActivity takes its normal
        // start path.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // One second of looper time lets a delayed hand-off posted by the welcome screen run
        // before the started intent is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // The saved log-in has to lead straight to MainActivity; any other target fails here
        // before the main screen is built.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // visible() attaches the window, so clicks and the selected state of the tab views behave
        // as on a device.
        return Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
    }

    /**
     * Maps the pager's current index to the class at the same position in pages (index 2 gives
     * IotFragment), then returns the first attached fragment of that class. It returns null when
     * that page's fragment is not attached, so the order in pages has to follow the pager's page
     * order.
     */
    private static Fragment shownPage(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.main_content_viewpager);
        Class<?>[] pages = {HomeFragment.class, KnowledgeFragment.class, IotFragment.class, MeFragment.class};
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (pages[pager.getCurrentItem()].isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void theMainScreenOpensOnHomeSwitchesToEachTabAndStartsItsServices() {
        MainActivity main = startMain();
        Application app = RuntimeEnvironment.getApplication();
        // Runs what the start posted to the main thread before the first tab state is checked.
        ShadowLooper.idleMainLooper();

        assertTrue(main.findViewById(R.id.ll_menu_home).isSelected());
        assertTrue(shownPage(main) instanceof HomeFragment);
        // tabs[i] pairs with pages[i]. Home comes last, so the loop also checks the way back to
        // the first tab.
        int[] tabs = {R.id.ll_menu_knowledge, R.id.ll_menu_iot, R.id.ll_menu_me, R.id.ll_menu_home};
        Class<?>[] pages = {KnowledgeFragment.class, IotFragment.class, MeFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            // A second of looper time lets the page switch and the new fragment's view creation
            // run.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Fragment page = shownPage(main);
            assertTrue(pages[i].getSimpleName(), pages[i].isInstance(page));
            assertNotNull(page.getView());
            assertTrue(main.findViewById(tabs[i]).isSelected());
            // Exactly one tab is selected after each click: the one just clicked.
            for (int other : tabs) {
                assertEquals(other == tabs[i], main.findViewById(other).isSelected());
            }
        }

        // The services are started, the background job is scheduled, and the screen stays up.
        List<String> started = new ArrayList<>();
        Intent service;
        // getNextStartedService removes each recorded start, so this loop empties the queue; each
        // entry is written as "class/action" so a failure message lists them all.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            started.add(service.getComponent().getClassName() + "/" + service.getAction());
        }
        assertTrue(started.toString(), started.contains(ProcessorService.class.getName() + "/get_ip"));
        // getPendingJob returns null when nothing is scheduled under id 7, so the next line then
        // fails with an exception rather than an assertion.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(7);
        assertEquals(BackgroundService.class.getName(), job.getService().getClassName());
        assertFalse(main.isFinishing());
    }

    @Test
    public void anUpdatePublishedOnTheServerIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        File apk = File.createTempFile("ichat-new", ".apk");
        // A repeating byte pattern, not zeros, so a truncated or reordered copy fails the byte
        // comparison at the end.
        byte[] contents = new byte[5000];
        for (int i = 0; i < contents.length; i++) {
            contents[i] = (byte) (i * 31);
        }
        Files.write(apk.toPath(), contents);
        // The installed app is 1.0 (compared as 10); the server publishes 2.0.
        System.setProperty("api.appVersionNum", "20");
        System.setProperty("api.apkFile", apk.getPath());
        System.setProperty("api.appRemark", "faster|smaller");
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the screen starts, so the update runs with write access already held.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");

        MainActivity main = startMain();
        // The version check is answered on another thread; the dialog appears only after the reply
        // is handled on the main looper.
        MainServer.await("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_update_confirm).performClick();
        ShadowLooper.idleMainLooper();

        Intent download = null;
        Intent service;
        // Drains every recorded service start and keeps the last one aimed at DownloadService.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (DownloadService.class.getName().equals(service.getComponent().getClassName())) {
                download = service;
            }
        }
        assertNotNull(download);
        // The URL is built from the server's base URL and the published version number, so version
        // 20 gives base + "/download/ichat-20.apk".
        assertEquals(server.baseUrl() + "/download/ichat-20.apk", download.getStringExtra("url"));
        // Robolectric only records service starts, so the test builds DownloadService itself and
        // delivers the captured intent with start id 1.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        MainServer.await("the installer", () -> {
            // peek leaves the intent queued, so the later getNextStartedActivity still finds it.
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        // Through the app's FileProvider, readable by the installer, which the manifest lets it ask for.
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the content URI through the resolver has to return exactly the bytes written to
        // the temp file.
        assertArrayEquals(contents, app.getContentResolver().openInputStream(install.getData()).readAllBytes());
        assertTrue(java.util.Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.REQUEST_INSTALL_PACKAGES));
    }

    @Test
    public void theWebBundleIsDownloadedUnpackedAndOpenedFromTheMoreButton() {
        System.setProperty("api.distVersion", "3");
        // A device with shared storage, and all-files access granted.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        Context context = MyApplication.getAppContext();

        MainActivity main = startMain();
        // Unpacked off the main thread: the version is noted first, then the folder.
        MainServer.await("the bundle", () -> LoginPrefs.getInstance(context).getNtdsVersion(0) == 3
                && "ntds-3".equals(LoginPrefs.getInstance(context).getNtdsPath("")));

        // The unpacked bundle's entry page sits in the user storage dir; the zip it came from must
        // be gone after unpacking.
        File index = new File(FileUtil.getUserStorageDir(context, "index.html"));
        assertTrue(index.getPath(), index.isFile());
        assertFalse(new File(FileUtil.getStorageRoot(context), "ntds-3.zip").exists());

        main.findViewById(R.id.tab_more_btn).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(OpenWebActivity.class.getName(), web.getComponent().getClassName());
        // The more button opens the unpacked page as a file URL in OpenWebActivity.
        assertEquals("file://" + index.getPath(), web.getStringExtra("ec_url"));
    }

    @Test
    public void aRefusedKnowledgeRefreshStopsSpinning() {
        MainActivity main = startMain();
        // Opening the knowledge tab loads its feed behind a loading dialog; the first load is done
        // once that dialog is no longer showing.
        main.findViewById(R.id.ll_menu_knowledge).performClick();
        MainServer.await("the feed", () -> !ShadowDialog.getLatestDialog().isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The session has expired on the server, which refuses the pull-down refresh.
        LoginPrefs.getInstance(MyApplication.getAppContext()).setAccessToken("expired");
        PullToRefreshListView feed = main.findViewById(R.id.discover_listview);
        // Starts a pull-down refresh from code, as a pull gesture would.
        feed.setPullDownRefreshing(0);
        ShadowLooper.idleMainLooper();
        // The dialog is captured now, because a later dialog would replace it as the latest.
        Dialog loading = ShadowDialog.getLatestDialog();
        MainServer.await("the refusal", () -> !loading.isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After the refused refresh the list has to leave its refreshing state, not keep spinning.
        assertFalse(feed.isRefreshing());
    }
}
