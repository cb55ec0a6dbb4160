/*
 * Checks the main screen's rules under Robolectric against the local API replacement: loading the
 * server's config, when an update is offered, when a web bundle is fetched again, and what
 * unpacking keeps out of its target. Each test gets a fresh server and a logged-in account from
 * MainServer, and most start the screen through MainActivityTest.startMain. Server replies are
 * steered with api.* system properties, which tearDown clears. The last test calls ZipExtractor
 * directly on an archive it builds.
 */
package com.britevio.eccalc.ichat.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.AppConfigPrefs;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.module.download.ZipExtractor;
import com.britevio.eccalc.ichat.ui.MainActivity;
import com.britevio.eccalc.ichat.util.FileUtil;
import com.britevio.eccalc.ichat.view.dialog.UpdateDialog;
import com.britevio.eccalc.ichat.xmpp.ProcessorService;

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
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import replacement.api.ApiServer;

/** The main screen's rules: the server config, when an update is offered, when a bundle is fetched, what is unpacked. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {

    private ApiServer server;
    /**
     * The application context is taken after logIn, which has already written the log-in prefs the
     * tests read.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = MainServer.start();
        MainServer.logIn(server, "13800000075", "secret1", "Rue");
        context = MyApplication.getAppContext();
    }

    @After
    public void tearDown() {
        server.stop();
        // Each key a test here may set is cleared, because system properties outlive the test in
        // the same JVM.
        for (String p : new String[]{"api.appVersionNum", "api.appForce", "api.distVersion", "api.versionName", "api.versionCode"}) {
            System.clearProperty(p);
        }
    }

    @Test
    public void theProcessorServiceLoadsTheServersConfigIntoTheApp() {
        System.setProperty("api.versionName", "2.5");
        System.setProperty("api.versionCode", "25");
        // The load_config action, delivered by hand because Robolectric does not run started
        // services.
        Intent load = new Intent(context, ProcessorService.class).setAction("load_config");
        Robolectric.buildService(ProcessorService.class, load).create().startCommand(0, 1);
        // The version name is awaited first; once it has arrived, the version code is already
        // readable as the string "25".
        MainServer.await("the config", () -> "2.5".equals(AppConfigPrefs.getInstance(context).getVersionName()));
        assertEquals("25", AppConfigPrefs.getInstance(context).getVersionCode());
    }

    @Test
    public void noUpdateIsOfferedWhenTheServersVersionIsNotNewer() {
        // The same number as the installed build (10), so no update is newer.
        System.setProperty("api.appVersionNum", "10");
        MainActivity main = MainActivityTest.startMain();
        ShadowLooper.idleMainLooper();
        // Give the check its round trip, then look.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        assertFalse(main.isFinishing());
    }

    @Test
    public void aForcedUpdateHasNoCloseButton() {
        // 30 is newer than the installed 10, and the update is marked forced.
        System.setProperty("api.appVersionNum", "30");
        System.setProperty("api.appForce", "true");
        MainActivityTest.startMain();
        MainServer.await("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.iv_update_close).getVisibility());
    }

    @Test
    public void aNewerBundleReplacesTheOldFolderAndTheSameVersionIsNotFetchedAgain() throws Exception {
        // A device with shared storage, and all-files access granted.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        // Sets up what an earlier unpack leaves behind: a folder with a nested directory and an
        // index page, and prefs naming version 1 and folder ntds-1.
        File old = new File(FileUtil.getStorageRoot(context), "ntds-1");
        assertTrue(new File(old, "sub").mkdirs());
        Files.write(new File(old, "index.html").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        LoginPrefs.getInstance(context).setNtdsVersion(1);
        LoginPrefs.getInstance(context).setNtdsPath("ntds-1");
        // Version 2 is newer than the saved 1, so the bundle is fetched.
        System.setProperty("api.distVersion", "2");

        MainActivityTest.startMain();
        MainServer.await("the new bundle", () -> LoginPrefs.getInstance(context).getNtdsVersion(0) == 2
                && "ntds-2".equals(LoginPrefs.getInstance(context).getNtdsPath("")));
        // The old folder is removed along with its nested subdirectory.
        assertFalse(old.exists());
        assertTrue(new File(FileUtil.getStorageRoot(context), "ntds-2/index.html").isFile());

        // The same version again: nothing is fetched (the unpacked folder stays as it is).
        File index = new File(FileUtil.getStorageRoot(context), "ntds-2/index.html");
        // Overwrites the index page with a marker, so a second unpack would show up as changed
        // content.
        Files.write(index.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // A second start with prefs already at version 2 while the server still publishes 2.
        MainActivityTest.startMain();
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals("kept", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(FileUtil.getStorageRoot(context), "ntds-2.zip").exists());
    }

    @Test
    public void anEntryLeadingOutOfTheTargetIsNotUnpacked() throws Exception {
        // The target sits inside a temp dir, so an entry that climbs one level up would land
        // beside it as dir/evil.txt.
        File dir = Files.createTempDirectory("bundle").toFile();
        File target = new File(dir, "out");
        assertTrue(target.mkdirs());
        File zip = new File(dir, "b.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("ok/index.html"));
            out.write("ok".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            // An entry name starting with "..", which resolves outside the target directory.
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write("evil".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        ZipExtractor.getInstance().extract(zip.getPath(), target.getPath(), "", null);
        assertTrue(new File(target, "ok/index.html").isFile());
        // The entry inside the target is written, and the one that climbs out is not.
        assertFalse(new File(dir, "evil.txt").exists());
    }
}
