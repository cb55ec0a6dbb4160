/*
 * Checks the shared database through DatabaseManager after app start: the file exists in the app's
 * data directory, and its dbversion row in the phone table matches SqlMapRegistry.version. It also
 * checks two repairs, each made by reopening through the same singleton. A file overwritten with
 * junk is replaced, and a row set to an older version is raised again.
 */
package com.briribex.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.britevio.eccalc.ichat.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** The library's database, opened at app start from the bundled copy config.xml names, its version from SqlMapRegistry. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private static File dbFile() {
        Context context = MyApplication.getAppContext();
        return new File(context.getApplicationInfo().dataDir, "briribex");
    }

    private static String version(SQLiteDatabase db) {
        // Returns the stored version as text, or null when the row is missing; try-with-resources
        // closes the cursor.
        try (Cursor c = db.rawQuery("select pvalue from phone where pkey = ?", new String[]{"dbversion"})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void appStartCopiesAndOpensTheBundledDatabase() {
        // Nothing opens the database before this check, so the file must come from application
        // start.
        assertTrue("the bundled database was copied at start", dbFile().exists());
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(MyApplication.getAppContext());
        assertEquals(String.valueOf(SqlMapRegistry.version), version(db));
        // Pins the registry version at 1, so the check above compared against "1".
        assertEquals(1, SqlMapRegistry.version);
    }

    @Test
    public void damagedDatabaseFileIsReplacedByTheBundledOne() throws Exception {
        // The database is closed first so that the next open reads the overwritten file and not a
        // handle that is already open.
        DatabaseManager.getInstance().closeDatabase();
        try (FileOutputStream out = new FileOutputStream(dbFile())) {
            // Plain text like this lacks a SQLite file header.
            out.write("not a database at all, just some bytes...........................".getBytes("UTF-8"));
        }
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(MyApplication.getAppContext());
        // A result of "1" shows that the bundled copy, at version 1, took the junk file's place.
        assertEquals("1", version(db));
    }

    @Test
    public void olderDatabaseIsRaisedToTheRegistryVersionOnOpen() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(MyApplication.getAppContext());
        // Sets the stored version below the registry's, so the next open sees an older database.
        db.execSQL("update phone set pvalue = ? where pkey = ?", new Object[]{"0", "dbversion"});
        // This is opened again with no close in between, and the assertion needs this call to
        // raise the version.
        db = DatabaseManager.getInstance().openDatabase(MyApplication.getAppContext());
        assertEquals(String.valueOf(SqlMapRegistry.version), version(db));
    }
}
