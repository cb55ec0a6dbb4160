/*
 * Keeps one singleton ORMLite DAO over the CircleMessage table and uses it to record, per owner,
 * which friend posted which post id. addMessage and the one-argument deleteMessage take the owner
 * from MyApplication's logged-in user id. addFriendMessages and the two-argument deleteMessage
 * take the owner as a parameter. Every SQL error is printed and swallowed, so callers see false or
 * nothing instead of an exception.
 */
package com.britevio.eccalc.ichat.db.dao;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.circle.CircleMessage;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * Moments of friends kept for the owner: which post ids came from which friend.
 */
public class CircleMessageDao {

    private static CircleMessageDao instance;
    private final Dao<CircleMessage, Integer> circleDao;

    /**
     * Built lazily on first call; synchronized so that concurrent first calls still produce a
     * single instance.
     */
    public static synchronized CircleMessageDao getInstance() {
        if (instance == null) {
            instance = new CircleMessageDao();
        }
        return instance;
    }

    private CircleMessageDao() {
        circleDao = DaoSupport.createDao(CircleMessage.class);
    }

    /** Records that the friend userId posted msgId, for the logged-in user. */
    public boolean addMessage(String userId, String msgId) {
        CircleMessage message = new CircleMessage();
        message.setOwnerId(MyApplication.getApp().getUserId());
        message.setUserId(userId);
        message.setMsgId(msgId);
        // The time is stored in seconds, not milliseconds.
        message.setTime(System.currentTimeMillis() / 1000);
        try {
            // If a row with the same owner and msgId already exists, nothing is added and false is
            // returned.
            if (circleDao.queryBuilder().where().eq("ownerId", message.getOwnerId()).and().eq("msgId", msgId).countOf() > 0) {
                return false;
            }
            return circleDao.create(message) == 1;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void addFriendMessages(String ownerId, String friendId, List<CircleMessage> messages) {
        if (messages == null) {
            return;
        }
        try {
            // Unlike addMessage, there is no duplicate check here. The given owner and friend
            // overwrite those of each message. An exception stops the loop, and rows created
            // before it stay.
            for (CircleMessage message : messages) {
                message.setOwnerId(ownerId);
                message.setUserId(friendId);
                circleDao.create(message);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Forgets the post msgId for the logged-in user (it was deleted). */
    public void deleteMessage(String msgId) {
        try {
            DeleteBuilder<CircleMessage, Integer> builder = circleDao.deleteBuilder();
            builder.where().eq("ownerId", MyApplication.getApp().getUserId()).and().eq("msgId", msgId);
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every post recorded for that friend under that owner.
     */
    public void deleteMessage(String ownerId, String friendId) {
        try {
            DeleteBuilder<CircleMessage, Integer> builder = circleDao.deleteBuilder();
            builder.where().eq("ownerId", ownerId).and().eq("userId", friendId);
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
