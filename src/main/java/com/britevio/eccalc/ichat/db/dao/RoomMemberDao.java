/*
 * Keeps the members of each room in that room's own table, reached through a DAO cached per room
 * id that creates the table the first time the room is used. Members are read ordered by role and
 * then join time. Bulk inserts go through raw SQL text: getInsertSql builds a delete-then-insert
 * pair per member, callers join those strings, and insertRoomMemberTables splits the text back
 * into statements and runs them in one batch. The DAO cache is the only shared state and is
 * touched only inside the synchronized dao method.
 */
package com.britevio.eccalc.ichat.db.dao;

import com.britevio.eccalc.ichat.bean.RoomMember;
import com.britevio.eccalc.ichat.bean.message.MucRoomMember;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The members of each room, one table per room ("room_member_" + room id), made when first used.
 */
public class RoomMemberDao {

    private static RoomMemberDao instance;
    /**
     * Keyed by room id rather than table name; read and filled only inside the synchronized dao
     * method.
     */
    private final Map<String, RoomMemberDaoImpl> daos = new HashMap<>();

    public static synchronized RoomMemberDao getInstance() {
        if (instance == null) {
            instance = new RoomMemberDao();
        }
        return instance;
    }

    private RoomMemberDao() {
    }

    public static String tableName(String roomId) {
        return "room_member_" + roomId;
    }

    /**
     * Synchronized so that two threads asking for a new room at once cannot both create its DAO
     * and table.
     */
    private synchronized RoomMemberDaoImpl dao(String roomId) throws SQLException {
        RoomMemberDaoImpl dao = daos.get(roomId);
        if (dao == null) {
            ConnectionSource source = DaoSupport.connectionSource();
            DatabaseTableConfig<RoomMember> config = new DatabaseTableConfig<>(RoomMember.class, tableName(roomId), null);
            dao = new RoomMemberDaoImpl(source, config);
            // The table is created only when it is missing, so the rows of a room seen before are
            // kept.
            if (!dao.isTableExists()) {
                TableUtils.createTable(dao);
            }
            daos.put(roomId, dao);
        }
        return dao;
    }

    public List<RoomMember> getRoomMember(String roomId) {
        try {
            // Lowest role value first; members with the same role come oldest createTime first.
            return dao(roomId).queryBuilder().orderBy("role", true).orderBy("createTime", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Null becomes an unquoted NULL and numbers are written as they are; anything else is wrapped
     * in single quotes with each inner quote doubled, so O'Neil becomes 'O''Neil'.
     */
    private static String quote(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    /**
     * The statements (each ending in ';') that put member into the room's table, replacing a row
     * of the same user; the statements of several members can be joined and handed to
     * {@link #insertRoomMemberTables}. Values are quoted as SQL literals.
     */
    public String getInsertSql(String roomId, MucRoomMember member) {
        // Backticks are stripped from the name before it is wrapped in backticks, so a room id
        // cannot end the quoted identifier early.
        String table = "`" + tableName(roomId).replace("`", "") + "`";
        // The DELETE comes before the INSERT so that a user appears at most once in the room's
        // table.
        return "DELETE FROM " + table + " WHERE userId = " + quote(member.getUserId()) + ";"
                + "INSERT INTO " + table + " (roomId, userId, userName, role, createTime) VALUES ("
                + quote(roomId) + ", " + quote(member.getUserId()) + ", " + quote(member.getNickName()) + ", "
                + quote(member.getRole()) + ", " + quote(member.getCreateTime()) + ");";
    }

    /**
     * Runs the statements made by {@link #getInsertSql} one by one in a transaction.
     */
    public void insertRoomMemberTables(String roomId, String sql) {
        try {
            final RoomMemberDaoImpl dao = dao(roomId);
            final List<String> statements = splitStatements(sql);
            // An exception from any statement leaves the lambda and is only printed here, so
            // callers are never told of the failure.
            dao.callBatchTasks(() -> {
                for (String statement : statements) {
                    dao.executeRawNoArgs(statement);
                }
                return null;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Splits at the semicolons that are not inside a quoted literal. */
    private static List<String> splitStatements(String sql) {
        List<String> statements = new ArrayList<>();
        if (sql == null) {
            return statements;
        }
        StringBuilder current = new StringBuilder();
        boolean inQuote = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            // A doubled quote toggles the flag twice and so stays inside the literal: in
            // 'O''Neil;x' the semicolon is not a split point.
            if (c == '\'') {
                inQuote = !inQuote;
            }
            // Empty pieces, such as those from a trailing ';' or from ';;', are dropped.
            if (c == ';' && !inQuote) {
                if (current.toString().trim().length() > 0) {
                    statements.add(current.toString().trim());
                }
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // Text after the last semicolon still counts as a statement.
        if (current.toString().trim().length() > 0) {
            statements.add(current.toString().trim());
        }
        return statements;
    }

    /**
     * Removes every row of that user in the room; nothing happens when there is none.
     */
    public void deleteRoomMember(String roomId, String userId) {
        try {
            DeleteBuilder<RoomMember, Integer> builder = dao(roomId).deleteBuilder();
            builder.where().eq("userId", userId);
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
