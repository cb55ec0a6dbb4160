/*
 * Keeps a singleton ORMLite DAO over the MyZan table and scopes every read to the logged-in user's
 * id from MyApplication. SQL errors are printed and turned into false, an empty list or 0.
 */
package com.britevio.eccalc.ichat.db.dao;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.MyZan;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Likes on the logged-in user's posts that the user has not looked at yet.
 */
public class MyZanDao {

    private static MyZanDao instance;
    private final Dao<MyZan, Integer> zanDao;

    public static synchronized MyZanDao getInstance() {
        if (instance == null) {
            instance = new MyZanDao();
        }
        return instance;
    }

    private MyZanDao() {
        zanDao = DaoSupport.createDao(MyZan.class);
    }

    public boolean addZan(MyZan zan) {
        try {
            // An ownerId the caller already set is kept; only a missing one is filled with the
            // logged-in user's id.
            if (zan.getOwnerId() == null) {
                zan.setOwnerId(MyApplication.getApp().getUserId());
            }
            return zanDao.create(zan) == 1;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The logged-in user's likes, newest first. */
    public List<MyZan> queryZan() {
        try {
            // An SQL error gives an empty list rather than null.
            return zanDao.queryBuilder().orderBy("time", false).where().eq("ownerId", MyApplication.getApp().getUserId()).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public int getZansize() {
        try {
            // Counts in the database instead of loading the rows, then casts the long count to
            // int.
            return (int) zanDao.queryBuilder().where().eq("ownerId", MyApplication.getApp().getUserId()).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
