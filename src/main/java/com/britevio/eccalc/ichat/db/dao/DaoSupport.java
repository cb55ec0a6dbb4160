package com.britevio.eccalc.ichat.db.dao;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.db.SQLiteHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Shared access to the app database for the DAOs of this package.
 */
final class DaoSupport {

    private DaoSupport() {
    }

    static SQLiteHelper helper() {
        return OpenHelperManager.getHelper(MyApplication.getApp(), SQLiteHelper.class);
    }

    static ConnectionSource connectionSource() {
        return helper().getConnectionSource();
    }

    /** The DAO of a fixed table, or null (with the error printed) when it cannot be made. */
    static <T, ID> Dao<T, ID> createDao(Class<T> type) {
        try {
            return DaoManager.createDao(connectionSource(), type);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
}
