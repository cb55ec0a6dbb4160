/*
 * Opens ichat.db through OrmLite at schema version 1 and creates one table for each entity class
 * in TABLES. onUpgrade only reruns onCreate, and createTableIfNotExists then adds just the tables
 * that are missing.
 */
package com.britevio.eccalc.ichat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.britevio.eccalc.ichat.bean.ContactsInfo;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.MyZan;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.bean.UserAvatar;
import com.britevio.eccalc.ichat.bean.VideoFile;
import com.britevio.eccalc.ichat.bean.circle.CircleMessage;
import com.britevio.eccalc.ichat.bean.message.NewFriendMessage;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database. Fixed tables are made here; the per-conversation message tables
 * ("msg_" + owner + peer) and per-room member tables are made by their DAOs when first used.
 */
public class SQLiteHelper extends OrmLiteSqliteOpenHelper {

    public static final String DATABASE_NAME = "ichat.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * A class added here gets its table on a fresh install or after a version bump.
     */
    private static final Class<?>[] TABLES = {
            User.class, Friend.class, NewFriendMessage.class, CircleMessage.class, MyZan.class,
            VideoFile.class, UserAvatar.class, ContactsInfo.class
    };

    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            // onCreate cannot throw the checked SQLException, so it is wrapped, and opening the
            // database fails.
            throw new IllegalStateException("cannot create tables", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Existing tables keep their columns and rows; no column is altered and no data is moved.
        onCreate(database, connectionSource);
    }
}
