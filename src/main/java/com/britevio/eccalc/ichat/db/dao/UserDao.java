package com.britevio.eccalc.ichat.db.dao;

import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.session.LoginSession;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

/**
 * The users who logged in on this device, keyed by user id.
 */
public class UserDao {

    private static UserDao instance;
    private final Dao<User, String> userDao;

    public static synchronized UserDao getInstance() {
        if (instance == null) {
            instance = new UserDao();
        }
        return instance;
    }

    private UserDao() {
        userDao = DaoSupport.createDao(User.class);
    }

    public User getUserByUserId(String userId) {
        try {
            return userDao.queryForId(userId);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Stores the user who has just logged in. Returns false when the database refused it. */
    public boolean saveUserLogin(User user, LoginSession.LoginStateListener listener) {
        try {
            userDao.createOrUpdate(user);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void updateUnLineTime(String userId, long offlineTime) {
        try {
            UpdateBuilder<User, String> builder = userDao.updateBuilder();
            builder.updateColumnValue("offlineTime", offlineTime);
            builder.where().eq("userId", userId);
            builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
