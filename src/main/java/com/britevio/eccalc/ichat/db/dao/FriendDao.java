/*
 * Wraps a singleton ORMLite DAO over the Friend table. Each row is looked up by ownerId plus
 * userId and holds a contact's profile, status, room flag, and the summary of its conversation. A
 * row is changed in one of two ways: fetched through getFriend, edited, and saved whole through
 * createOrUpdateFriend, or changed in a single column through the private update helper. List
 * queries are built as QueryBuilders and run through query, which turns SQL errors into an empty
 * list. Unread counts live on each row and are summed for badges, with the new-friend account
 * counted separately.
 */
package com.britevio.eccalc.ichat.db.dao;

import android.os.Handler;
import android.text.TextUtils;

import com.britevio.eccalc.ichat.bean.AttentionUser;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The owner's contacts: friends (roomFlag 0) and rooms (roomFlag 1) with the last message of each
 * conversation and its unread count. System accounts are 10000 (system messages) and 10001 (new
 * friends).
 */
public class FriendDao {

    /**
     * Fixed user ids for the two system accounts. checkSystemFriend creates them with
     * STATUS_SYSTEM and uses the id itself as the nickname.
     */
    public static final String SYSTEM_MESSAGE_ID = "10000";
    public static final String NEW_FRIEND_ID = "10001";

    private static FriendDao instance;

    /**
     * Public and set once in the constructor from DaoSupport.
     */
    public Dao<Friend, Integer> friendDao;

    /**
     * Built lazily on first call; synchronized so that concurrent first calls still produce a
     * single instance.
     */
    public static synchronized FriendDao getInstance() {
        if (instance == null) {
            instance = new FriendDao();
        }
        return instance;
    }

    private FriendDao() {
        friendDao = DaoSupport.createDao(Friend.class);
    }

    public Friend getFriend(String ownerId, String userId) {
        try {
            // Returns the first row for the owner and user, or null when none exists or the query
            // fails.
            return friendDao.queryBuilder().where().eq("ownerId", ownerId).and().eq("userId", userId).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Inserts the friend, or updates the row of the same owner and user. */
    public boolean createOrUpdateFriend(Friend friend) {
        try {
            // Copying the stored _id makes update overwrite that row instead of inserting a second
            // row for the same owner and user. The update writes every column of friend, so
            // callers pass a fully filled object.
            Friend old = getFriend(friend.getOwnerId(), friend.getUserId());
            if (old == null) {
                friendDao.create(friend);
            } else {
                friend.set_id(old.get_id());
                friendDao.update(friend);
            }
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Makes sure the two system accounts exist for the owner. */
    public void checkSystemFriend(String ownerId) {
        ensureSystemFriend(ownerId, SYSTEM_MESSAGE_ID);
        ensureSystemFriend(ownerId, NEW_FRIEND_ID);
    }

    /**
     * Does nothing when a row already exists, so repeated calls keep one row per system account.
     */
    private void ensureSystemFriend(String ownerId, String userId) {
        if (getFriend(ownerId, userId) != null) {
            return;
        }
        Friend friend = new Friend();
        friend.setOwnerId(ownerId);
        friend.setUserId(userId);
        friend.setNickName(userId);
        friend.setStatus(Friend.STATUS_SYSTEM);
        createOrUpdateFriend(friend);
    }

    private List<Friend> query(QueryBuilder<Friend, Integer> builder) {
        try {
            // Any SQL error yields an empty list, so the list getters never return null.
            return builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /** Friends of the owner (status friend), not rooms and not system accounts. */
    public List<Friend> getAllFriends(String ownerId) {
        QueryBuilder<Friend, Integer> builder = friendDao.queryBuilder();
        try {
            builder.where().eq("ownerId", ownerId).and().eq("roomFlag", 0).and().eq("status", Friend.STATUS_FRIEND);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return query(builder);
    }

    /** Friends and followed users (status attention or friend) that are not rooms. */
    public List<Friend> getAllFriendsForBusiness(String ownerId) {
        QueryBuilder<Friend, Integer> builder = friendDao.queryBuilder();
        try {
            builder.where().eq("ownerId", ownerId).and().eq("roomFlag", 0)
                    .and().in("status", Friend.STATUS_ATTENTION, Friend.STATUS_FRIEND);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return query(builder);
    }

    public List<Friend> getAllBlacklists(String ownerId) {
        QueryBuilder<Friend, Integer> builder = friendDao.queryBuilder();
        try {
            builder.where().eq("ownerId", ownerId).and().eq("status", Friend.STATUS_BLACKLIST);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return query(builder);
    }

    public List<Friend> getAllRooms(String ownerId) {
        QueryBuilder<Friend, Integer> builder = friendDao.queryBuilder();
        try {
            // Rooms are the rows with roomFlag 1, whatever their status.
            builder.where().eq("ownerId", ownerId).and().eq("roomFlag", 1);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return query(builder);
    }

    public List<String> getAllRoomId(String ownerId) {
        List<String> ids = new ArrayList<>();
        for (Friend room : getAllRooms(ownerId)) {
            // Rooms whose server room id is null or empty are left out.
            if (!TextUtils.isEmpty(room.getRoomId())) {
                ids.add(room.getRoomId());
            }
        }
        return ids;
    }

    /** Conversations with a last message, newest first: friends and rooms to forward to. */
    public List<Friend> getInstantFriends(String ownerId) {
        QueryBuilder<Friend, Integer> builder = friendDao.queryBuilder();
        try {
            // There is no roomFlag filter, so friends and rooms both appear. Rows whose content is
            // null are dropped.
            builder.where().eq("ownerId", ownerId).and().ne("status", Friend.STATUS_SYSTEM)
                    .and().ne("status", Friend.STATUS_BLACKLIST).and().isNotNull("content");
            // false means descending order, so the newest timeSend comes first.
            builder.orderBy("timeSend", false);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return query(builder);
    }

    /** Friends with recent messages first, then the others. */
    public List<Friend> getNearlyFriendMsg(String ownerId) {
        QueryBuilder<Friend, Integer> builder = friendDao.queryBuilder();
        try {
            builder.where().eq("ownerId", ownerId).and().eq("roomFlag", 0).and().eq("status", Friend.STATUS_FRIEND);
            builder.orderBy("timeSend", false);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return query(builder);
    }

    /** The room row whose room id (the server's id) is roomId. */
    public Friend getMucFriendByRoomId(String roomId, String ownerId) {
        try {
            return friendDao.queryBuilder().where().eq("ownerId", ownerId).and().eq("roomFlag", 1)
                    .and().eq("roomId", roomId).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The room row whose jid (kept as its userId) is roomJid. */
    public Friend getMucFriendByUserId(String roomJid, String ownerId) {
        try {
            return friendDao.queryBuilder().where().eq("ownerId", ownerId).and().eq("roomFlag", 1)
                    .and().eq("userId", roomJid).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes every row matching that owner and user, whether or not it is a room.
     */
    public void deleteFriend(String ownerId, String userId) {
        try {
            com.j256.ormlite.stmt.DeleteBuilder<Friend, Integer> builder = friendDao.deleteBuilder();
            builder.where().eq("ownerId", ownerId).and().eq("userId", userId);
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteFriendByRoomId(String ownerId, String roomId) {
        try {
            com.j256.ormlite.stmt.DeleteBuilder<Friend, Integer> builder = friendDao.deleteBuilder();
            // Only room rows match, so a non-room row with the same roomId value stays.
            builder.where().eq("ownerId", ownerId).and().eq("roomFlag", 1).and().eq("roomId", roomId);
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one column directly on the rows matching the owner and user, leaving the other
     * columns untouched. When no row matches, nothing changes and no error is raised.
     */
    private void update(String ownerId, String userId, String column, Object value) {
        try {
            UpdateBuilder<Friend, Integer> builder = friendDao.updateBuilder();
            builder.updateColumnValue(column, value);
            builder.where().eq("ownerId", ownerId).and().eq("userId", userId);
            builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void setRemarkName(String ownerId, String userId, String remarkName) {
        update(ownerId, userId, "remarkName", remarkName);
    }

    public void updateFriendStatus(String ownerId, String userId, int status) {
        update(ownerId, userId, "status", status);
    }

    /** Sets the last message shown for the conversation. */
    public void updateFriendContent(String ownerId, String userId, String content, int type, long timeSend) {
        // No row is created here, so a conversation without an existing row gets no preview.
        Friend friend = getFriend(ownerId, userId);
        if (friend == null) {
            return;
        }
        friend.setContent(content);
        friend.setType(type);
        friend.setTimeSend(timeSend);
        createOrUpdateFriend(friend);
    }

    /** Shows message as the conversation's last one and counts it unread unless sent by the owner. */
    public void updateLastChatMessage(String ownerId, String userId, ChatMessage message) {
        Friend friend = getFriend(ownerId, userId);
        if (friend == null) {
            return;
        }
        friend.setContent(message.getContent());
        friend.setType(message.getType());
        friend.setTimeSend(message.getTimeSend());
        // The packet id stored here is what getLastMessageId later returns.
        friend.setMessageId(message.getPacketId());
        // The user's own messages update the preview but leave unReadNum unchanged. For example, 2
        // unread plus one incoming message gives 3.
        if (!message.isMySend()) {
            friend.setUnReadNum(friend.getUnReadNum() + 1);
        }
        createOrUpdateFriend(friend);
    }

    public String getLastMessageId(String ownerId, String userId) {
        Friend friend = getFriend(ownerId, userId);
        return friend == null ? null : friend.getMessageId();
    }

    public void markUserMessageRead(String ownerId, String userId) {
        update(ownerId, userId, "unReadNum", 0);
    }

    /** Counts one more unread message for the conversation. */
    public void markUserMessageUnRead(String ownerId, String userId) {
        // Reads the current count, then writes it plus one; for example, 4 becomes 5. If there is
        // no row, nothing changes.
        Friend friend = getFriend(ownerId, userId);
        if (friend != null) {
            update(ownerId, userId, "unReadNum", friend.getUnReadNum() + 1);
        }
    }

    /** Unread messages of all conversations except the new-friend one. */
    public int getMsgUnReadNumTotal(String ownerId) {
        int total = 0;
        try {
            // Sums every row of the owner except 10001, so rooms and the system-message account
            // are counted too. For example, friend 2, room 3 and new-friend 5 give 5. A failed
            // query leaves 0.
            for (Friend friend : friendDao.queryBuilder().where().eq("ownerId", ownerId).and().ne("userId", NEW_FRIEND_ID).query()) {
                total += friend.getUnReadNum();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return total;
    }

    public int getNewFriendUnReadNumTotal(String ownerId) {
        Friend friend = getFriend(ownerId, NEW_FRIEND_ID);
        // Returns 0 when the new-friend row does not exist.
        return friend == null ? 0 : friend.getUnReadNum();
    }

    /** A user who sent the owner a friend request gets a row (status unknown) if none exists. */
    public void addNewFriendInMsgTable(String ownerId, String userId) {
        // An existing row of any status is kept as it is.
        if (getFriend(ownerId, userId) != null) {
            return;
        }
        Friend friend = new Friend();
        friend.setOwnerId(ownerId);
        friend.setUserId(userId);
        friend.setStatus(Friend.STATUS_UNKNOW);
        // The creation time is in seconds.
        friend.setTimeCreate(System.currentTimeMillis() / 1000);
        createOrUpdateFriend(friend);
    }

    /**
     * Stores the followed users the server listed, on this thread, then runs onDone on handler's
     * thread.
     */
    public void addAttentionUsers(Handler handler, String ownerId, List<AttentionUser> users, Runnable onDone) {
        if (users != null) {
            for (AttentionUser user : users) {
                // Entries that are null or lack a target user id are skipped.
                if (user == null || TextUtils.isEmpty(user.getToUserId())) {
                    continue;
                }
                // An existing row keeps its _id, timeCreate, room flag and conversation fields.
                // Only the profile fields set below and the status are replaced.
                Friend friend = getFriend(ownerId, user.getToUserId());
                if (friend == null) {
                    friend = new Friend();
                    friend.setOwnerId(ownerId);
                    friend.setUserId(user.getToUserId());
                    friend.setTimeCreate(user.getCreateTime());
                }
                friend.setNickName(user.getToNickName());
                friend.setRemarkName(user.getRemarkName());
                friend.setAccid(user.getAccid());
                friend.setTelephone(user.getTelephone());
                friend.setShortcut(user.getShortcut());
                friend.setFullcut(user.getFullcut());
                friend.setCompanyId(user.getCompanyId());
                // A blacklist flag of 1 overrides whatever status the server sent.
                friend.setStatus(user.getBlacklist() == 1 ? Friend.STATUS_BLACKLIST : user.getStatus());
                createOrUpdateFriend(friend);
            }
        }
        // onDone still runs when users is null. Without a handler, it runs synchronously on the
        // calling thread.
        if (onDone != null) {
            if (handler != null) {
                handler.post(onDone);
            } else {
                onDone.run();
            }
        }
    }
}
