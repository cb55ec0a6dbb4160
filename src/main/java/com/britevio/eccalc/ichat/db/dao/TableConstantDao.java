/*
 * Reads constant records, each with an id, a parent id, a name and an integer, from a database
 * file kept in the app's database folder. Each query opens the file read-only, maps the rows
 * ordered by id and closes it again, so no connection is held between calls. When the file is
 * missing, lookups give an empty list or null.
 */
package com.britevio.eccalc.ichat.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.TableConstant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the constants table (tb_constants: id, parent_id, name, more) of the bundled constant.db
 * in the app's database folder.
 */
public class TableConstantDao {

    private static final String DB_NAME = "constant.db";
    private static TableConstantDao instance;

    public static synchronized TableConstantDao getInstance() {
        if (instance == null) {
            instance = new TableConstantDao();
        }
        return instance;
    }

    private TableConstantDao() {
    }

    private SQLiteDatabase open() {
        File file = MyApplication.getAppContext().getDatabasePath(DB_NAME);
        // Returning null here, rather than opening the path, means a missing file is never created
        // as an empty database.
        if (!file.exists()) {
            return null;
        }
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    private List<TableConstant> query(String selection, String[] args) {
        List<TableConstant> result = new ArrayList<>();
        SQLiteDatabase db = open();
        if (db == null) {
            return result;
        }
        // The cursor is closed by the try-with-resources before the finally block closes the
        // database.
        try (Cursor cursor = db.query("tb_constants", new String[]{"id", "parent_id", "name", "more"},
                selection, args, null, null, "id")) {
            while (cursor.moveToNext()) {
                TableConstant constant = new TableConstant();
                // The column indexes follow the order of the projection above.
                constant.setId(cursor.getInt(0));
                constant.setParent_id(cursor.getInt(1));
                constant.setName(cursor.getString(2));
                constant.setMore(cursor.getInt(3));
                result.add(constant);
            }
        } finally {
            db.close();
        }
        return result;
    }

    public TableConstant getConstant(int id) {
        List<TableConstant> list = query("id = ?", new String[]{String.valueOf(id)});
        // Null when no row has this id or the file is missing.
        return list.isEmpty() ? null : list.get(0);
    }

    public List<TableConstant> getSubConstants(int parentId) {
        // The children of one parent, ordered by id; empty when there are none.
        return query("parent_id = ?", new String[]{String.valueOf(parentId)});
    }
}
