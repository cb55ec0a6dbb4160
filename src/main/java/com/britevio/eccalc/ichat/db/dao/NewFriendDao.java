package com.britevio.eccalc.ichat.db.dao;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.message.NewFriendMessage;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Friend requests and friend-state messages: one row per owner and peer, the newest message of
 * that relation, with its state and whether it is still unread.
 */
public class NewFriendDao {

    private static NewFriendDao instance;
    private final Dao<NewFriendMessage, Integer> newFriendDao;

    public static synchronized NewFriendDao getInstance() {
        if (instance == null) {
            instance = new NewFriendDao();
        }
        return instance;
    }

    private NewFriendDao() {
        newFriendDao = DaoSupport.createDao(NewFriendMessage.class);
    }

    private NewFriendMessage get(String ownerId, String userId) throws SQLException {
        return newFriendDao.queryBuilder().where().eq("ownerId", ownerId).and().eq("userId", userId).queryForFirst();
    }

    /**
     * Keeps message as the relation's row (replacing the older one); a message from the peer
     * counts as unread. Returns whether it was stored.
     */
    public boolean createOrUpdateNewFriend(NewFriendMessage message) {
        if (message.getFromUserId() != null && !message.getFromUserId().equals(message.getOwnerId())) {
            message.setUnRead(1);
        }
        try {
            NewFriendMessage old = get(message.getOwnerId(), message.getUserId());
            if (old == null) {
                return newFriendDao.create(message) == 1;
            }
            message.set_id(old.get_id());
            return newFriendDao.update(message) == 1;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Sets the state of the logged-in user's row for userId. */
    public void changeNewFriendState(String userId, int state) {
        try {
            UpdateBuilder<NewFriendMessage, Integer> builder = newFriendDao.updateBuilder();
            builder.updateColumnValue("state", state);
            builder.where().eq("ownerId", MyApplication.getApp().getUserId()).and().eq("userId", userId);
            builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The request was accepted: the row takes the new state and the sender becomes a friend
     * (friendStatus) in the friend table.
     */
    public void ascensionNewFriend(NewFriendMessage message, int friendStatus) {
        Friend friend = FriendDao.getInstance().getFriend(message.getOwnerId(), message.getUserId());
        if (friend == null) {
            friend = new Friend();
            friend.setOwnerId(message.getOwnerId());
            friend.setUserId(message.getUserId());
            friend.setTimeCreate(System.currentTimeMillis() / 1000);
        }
        if (message.getNickName() != null) {
            friend.setNickName(message.getNickName());
        }
        friend.setStatus(friendStatus);
        FriendDao.getInstance().createOrUpdateFriend(friend);
        createOrUpdateNewFriend(message);
    }

    public List<NewFriendMessage> getAllNewFriendMsg(String ownerId) {
        try {
            return newFriendDao.queryBuilder().orderBy("timeSend", false).where().eq("ownerId", ownerId).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public void markNewFriendRead(String ownerId) {
        try {
            UpdateBuilder<NewFriendMessage, Integer> builder = newFriendDao.updateBuilder();
            builder.updateColumnValue("unRead", 0);
            builder.where().eq("ownerId", ownerId);
            builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
