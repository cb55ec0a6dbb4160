package com.britevio.eccalc.ichat.db.dao;

import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat messages, one table per conversation: "msg_" + owner id + peer id (a room's jid for group
 * chats). A table is made the first time it is used.
 */
public class ChatMessageDao {

    /** Message type of a read receipt; its content is the packet id read. */
    private static final int TYPE_READ = 26;

    private static ChatMessageDao instance;
    private final Map<String, Dao<ChatMessage, Integer>> daos = new HashMap<>();

    public static synchronized ChatMessageDao getInstance() {
        if (instance == null) {
            instance = new ChatMessageDao();
        }
        return instance;
    }

    private ChatMessageDao() {
    }

    /** How often a message of this type is re-sent before it counts as failed: media once, text five times. */
    public static int fillReCount(int type) {
        switch (type) {
            case 2: // image
            case 3: // voice
            case 6: // video
            case 9: // file
                return 1;
            default:
                return 5;
        }
    }

    public static String tableName(String ownerId, String peerId) {
        return "msg_" + ownerId + peerId;
    }

    private synchronized Dao<ChatMessage, Integer> daoForTable(String table) throws SQLException {
        Dao<ChatMessage, Integer> dao = daos.get(table);
        if (dao == null) {
            ConnectionSource source = DaoSupport.connectionSource();
            DatabaseTableConfig<ChatMessage> config = new DatabaseTableConfig<>(ChatMessage.class, table, null);
            dao = new BaseDaoImpl<ChatMessage, Integer>(source, config) {
            };
            if (!dao.isTableExists()) {
                TableUtils.createTable(dao);
            }
            daos.put(table, dao);
        }
        return dao;
    }

    private Dao<ChatMessage, Integer> dao(String ownerId, String peerId) throws SQLException {
        return daoForTable(tableName(ownerId, peerId));
    }

    /**
     * Stores a message unless one with the same packet id is there. Returns whether it was
     * stored.
     */
    public boolean saveNewSingleChatMessage(String ownerId, String peerId, ChatMessage message) {
        try {
            Dao<ChatMessage, Integer> dao = dao(ownerId, peerId);
            if (message.getPacketId() != null
                    && dao.queryBuilder().where().eq("packetId", message.getPacketId()).countOf() > 0) {
                return false;
            }
            return dao.create(message) == 1;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Stores a message the owner sent (marked as such). */
    public boolean saveNewSingleChatMessageForme(String ownerId, String peerId, ChatMessage message) {
        message.setMySend(true);
        return saveNewSingleChatMessage(ownerId, peerId, message);
    }

    public void insertMessageListToDao(String ownerId, String peerId, List<ChatMessage> messages) {
        if (messages == null) {
            return;
        }
        for (ChatMessage message : messages) {
            saveNewSingleChatMessage(ownerId, peerId, message);
        }
    }

    public ChatMessage findMsgById(String ownerId, String peerId, String packetId) {
        try {
            return dao(ownerId, peerId).queryBuilder().where().eq("packetId", packetId).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public ChatMessage getLastChatMessage(String ownerId, String peerId) {
        try {
            return dao(ownerId, peerId).queryBuilder().orderBy("timeSend", false).orderBy("_id", false).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Up to pageSize messages sent before markTime (all when markTime is 0), newest first;
     * read receipts are left out.
     */
    public List<ChatMessage> getSingleChatMessages(String ownerId, String peerId, long markTime, int pageSize) {
        try {
            QueryBuilder<ChatMessage, Integer> builder = dao(ownerId, peerId).queryBuilder();
            if (markTime > 0) {
                builder.where().lt("timeSend", markTime).and().ne("type", TYPE_READ);
            } else {
                builder.where().ne("type", TYPE_READ);
            }
            builder.orderBy("timeSend", false).orderBy("_id", false).limit((long) pageSize);
            return builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /** Messages of the given type (0 for all but read receipts), oldest first. */
    public List<ChatMessage> searchChatMessage(String ownerId, String peerId, int type) {
        try {
            QueryBuilder<ChatMessage, Integer> builder = dao(ownerId, peerId).queryBuilder();
            if (type == 0) {
                builder.where().ne("type", TYPE_READ);
            } else {
                builder.where().eq("type", type);
            }
            builder.orderBy("timeSend", true);
            return builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /** Read receipts of one room message, 20 a page (page counts from 0), oldest first. */
    public List<ChatMessage> queryFriendsByReadList(String ownerId, String roomJid, String packetId, int page) {
        try {
            QueryBuilder<ChatMessage, Integer> builder = dao(ownerId, roomJid).queryBuilder();
            builder.where().eq("type", TYPE_READ).and().eq("content", packetId);
            builder.orderBy("timeSend", true).offset((long) page * 20).limit(20L);
            return builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /** How many read receipts of one room message are kept. */
    public long countReadList(String ownerId, String roomJid, String packetId) {
        try {
            return dao(ownerId, roomJid).queryBuilder().where().eq("type", TYPE_READ).and()
                    .eq("content", new SelectArg(packetId)).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public boolean deleteSingleChatMessage(String ownerId, String peerId, ChatMessage message) {
        try {
            DeleteBuilder<ChatMessage, Integer> builder = dao(ownerId, peerId).deleteBuilder();
            builder.where().eq("packetId", message.getPacketId());
            return builder.delete() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Empties the conversation's table. */
    public void deleteMessageTable(String ownerId, String peerId) {
        deleteAllRecordsInTable(tableName(ownerId, peerId));
    }

    public void deleteAllRecordsInTable(String table) {
        try {
            daoForTable(table).deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Deletes the rows of table whose column holds one of values. */
    public void deleteRecordsByColumnName(String table, String column, List<String> values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        try {
            DeleteBuilder<ChatMessage, Integer> builder = daoForTable(table).deleteBuilder();
            builder.where().in(column, values);
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void updateByPacketId(String ownerId, String peerId, String packetId, String column, Object value) {
        try {
            UpdateBuilder<ChatMessage, Integer> builder = dao(ownerId, peerId).updateBuilder();
            builder.updateColumnValue(column, value);
            builder.where().eq("packetId", packetId);
            builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void updateMessageFilesize(String ownerId, String peerId, String packetId, int fileSize) {
        updateByPacketId(ownerId, peerId, packetId, "fileSize", fileSize);
    }

    /**
     * Turns a message into a withdrawal notice: type 10 (tip) whose content is who withdrew it
     * (name) followed by the "withdrew a message" text.
     */
    public void updateMessageBack(String ownerId, String peerId, String packetId, String name) {
        ChatMessage message = findMsgById(ownerId, peerId, packetId);
        if (message == null) {
            return;
        }
        message.setType(10);
        message.setContent(name + InternationalizationHelper.getString("JX_AlreadyWithdraw"));
        try {
            dao(ownerId, peerId).update(message);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Stores the translation fields of a text message. */
    public void updateMessageTextLang(String ownerId, String peerId, ChatMessage message) {
        ChatMessage stored = findMsgById(ownerId, peerId, message.getPacketId());
        if (stored == null) {
            return;
        }
        stored.setTextlang(message.getTextlang());
        stored.setTargetText(message.getTargetText());
        stored.setOriginalText(message.getOriginalText());
        try {
            dao(ownerId, peerId).update(stored);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Stores the recognised language and text of a voice message. */
    public void updateMessageVoiceLang(String ownerId, String peerId, ChatMessage message) {
        ChatMessage stored = findMsgById(ownerId, peerId, message.getPacketId());
        if (stored == null) {
            return;
        }
        stored.setClang(message.getClang());
        stored.setLanguageType(message.getLanguageType());
        stored.setTargetText(message.getTargetText());
        stored.setOriginalText(message.getOriginalText());
        try {
            dao(ownerId, peerId).update(stored);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Marks the message of this packet id read (a receipt was sent for it, or came for it). */
    public void updateMessageRead(String ownerId, String peerId, String packetId) {
        try {
            UpdateBuilder<ChatMessage, Integer> builder = dao(ownerId, peerId).updateBuilder();
            builder.updateColumnValue("sendRead", true);
            builder.where().eq("packetId", packetId);
            builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void updateMessageSendState(String ownerId, String peerId, int id, int messageState) {
        try {
            UpdateBuilder<ChatMessage, Integer> builder = dao(ownerId, peerId).updateBuilder();
            builder.updateColumnValue("messageState", messageState);
            builder.where().eq("_id", id);
            builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
