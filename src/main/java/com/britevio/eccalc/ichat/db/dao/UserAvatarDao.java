/*
 * Stores one timestamp per user in the UserAvatar table through a lazily created singleton that
 * wraps an ORMLite Dao. saveUpdateTime stamps a user's row with the current time, creating the row
 * when none exists. getUpdateTime reads that stamp, and for an unknown user it calls
 * saveUpdateTime, so the first read also records a time. Both methods match on the userId column
 * and print SQL errors instead of throwing them.
 */
package com.britevio.eccalc.ichat.db.dao;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.UserAvatar;
import com.britevio.eccalc.ichat.db.SQLiteHelper;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

public class UserAvatarDao {

    public Dao<UserAvatar, String> userDao;
    private static UserAvatarDao instance;

    /**
     * The first caller builds the instance while holding the class lock; later calls return it
     * without locking.
     */
    public static final UserAvatarDao getInstance() {
        if (instance == null) {
            synchronized (UserAvatarDao.class) {
                if (instance == null) {
                    instance = new UserAvatarDao();
                }
            }
        }
        return instance;
    }

    private UserAvatarDao() {
        try {
            // If creation throws, the exception is only printed and userDao stays null, which
            // every later method dereferences.
            userDao = DaoManager.createDao(OpenHelperManager.getHelper(MyApplication.getApp(), SQLiteHelper.class).getConnectionSource(), UserAvatar.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Releases the helper that the constructor obtained from OpenHelperManager.
        OpenHelperManager.releaseHelper();
    }

    public long saveUpdateTime(String userId) {
        QueryBuilder<UserAvatar, String> queryBuilder = userDao.queryBuilder();
        // Stays 0 if the query or save throws, so callers receive 0 on failure.
        long uCurrentTime = 0;
        try {
            Where<UserAvatar, String> eq = queryBuilder.where().eq("userId", userId);
            UserAvatar user = eq.queryForFirst();
            if (user == null) {
                user = new UserAvatar();
                user.setUserId(userId);
            }
            uCurrentTime = TimeUtil.getCurrentTime();
            user.setTime(uCurrentTime);
            userDao.createOrUpdate(user);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return uCurrentTime;
    }

    public String getUpdateTime(String userId) {
        long uTime = 0;
        QueryBuilder<UserAvatar, String> queryBuilder = userDao.queryBuilder();
        try {
            Where<UserAvatar, String> where = queryBuilder.where();
            UserAvatar user = where.eq("userId", userId).queryForFirst();
            if (user == null) {
                user = new UserAvatar();
                user.setUserId(userId);
                // For an unknown user, the current time is stored now and returned, so the first
                // read creates the row.
                uTime = saveUpdateTime(userId);
            } else {
                uTime = user.getTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is returned as decimal text, and "0" means the lookup or save failed.
        return String.valueOf(uTime);
    }

}
