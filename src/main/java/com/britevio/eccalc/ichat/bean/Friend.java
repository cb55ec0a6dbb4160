/*
 * ORMLite entity for the friend table, where each row pairs an owner with a friend or a group
 * chat. Owner and target are both indexed, so one table serves several owners. The row also holds
 * the last message and the unread count for the chat list. firstLetter and wholeSpell are not
 * columns. getFirstLetter derives a letter for a loaded row from getShowName, which prefers the
 * remark over the nickname.
 */
package com.britevio.eccalc.ichat.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.io.Serializable;

/**
 * A contact row of the local friend table: a friend (roomFlag 0) or a group chat (roomFlag 1) of
 * the owner, with the last message shown in the chat list. Server JSON keys are the field names.
 */
@DatabaseTable(tableName = "friend")
public class Friend implements Serializable {

    /**
     * Filled by ORMLite on insert; it stays 0 until the row is created.
     */
    @DatabaseField(generatedId = true)
    private int _id;
    /**
     * Indexed together with userId, because rows are found by owner and then by target.
     */
    @DatabaseField(index = true)
    private String ownerId;
    @DatabaseField(index = true)
    private String userId;
    @DatabaseField
    private String nickName;
    @DatabaseField
    private String remarkName;
    @DatabaseField
    private String description;
    @DatabaseField
    private String telephone;
    @DatabaseField
    private String accid;
    @DatabaseField
    private String companyId;
    @DatabaseField
    private int roomFlag;
    @DatabaseField
    private String roomId;
    @DatabaseField
    private String roomCreateUserId;
    @DatabaseField
    private int groupStatus;
    /**
     * Holds one of the STATUS_* values below, but the setter accepts any int.
     */
    @DatabaseField
    private int status;
    @DatabaseField
    private int offlineNoPushMsg;
    @DatabaseField
    private String content;
    @DatabaseField
    private int type;
    @DatabaseField
    private long timeSend;
    /**
     * An unread counter stored as given; nothing here bounds it at zero.
     */
    @DatabaseField
    private int unReadNum;
    @DatabaseField
    private String messageId;
    @DatabaseField
    private int version;
    @DatabaseField
    private long timeCreate;
    private String firstLetter;
    /**
     * Also not a column, so it is lost between loads. Nothing in this class derives it.
     */
    private String wholeSpell;
    /**
     * fullcut and shortcut are stored columns, unlike firstLetter and wholeSpell.
     */
    @DatabaseField
    private String fullcut;
    @DatabaseField
    private String shortcut;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getRemarkName() {
        return remarkName;
    }

    public void setRemarkName(String remarkName) {
        this.remarkName = remarkName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getAccid() {
        return accid;
    }

    public void setAccid(String accid) {
        this.accid = accid;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public int getRoomFlag() {
        return roomFlag;
    }

    public void setRoomFlag(int roomFlag) {
        this.roomFlag = roomFlag;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomCreateUserId() {
        return roomCreateUserId;
    }

    public void setRoomCreateUserId(String roomCreateUserId) {
        this.roomCreateUserId = roomCreateUserId;
    }

    public int getGroupStatus() {
        return groupStatus;
    }

    public void setGroupStatus(int groupStatus) {
        this.groupStatus = groupStatus;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getOfflineNoPushMsg() {
        return offlineNoPushMsg;
    }

    public void setOfflineNoPushMsg(int offlineNoPushMsg) {
        this.offlineNoPushMsg = offlineNoPushMsg;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTimeSend() {
        return timeSend;
    }

    public void setTimeSend(long timeSend) {
        this.timeSend = timeSend;
    }

    public int getUnReadNum() {
        return unReadNum;
    }

    public void setUnReadNum(int unReadNum) {
        this.unReadNum = unReadNum;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public long getTimeCreate() {
        return timeCreate;
    }

    public void setTimeCreate(long timeCreate) {
        this.timeCreate = timeCreate;
    }

    /**
     * A non-empty value overrides the derived letter. Setting null or "" brings back the
     * derivation in getFirstLetter.
     */
    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public String getWholeSpell() {
        return wholeSpell;
    }

    public void setWholeSpell(String wholeSpell) {
        this.wholeSpell = wholeSpell;
    }

    public String getFullcut() {
        return fullcut;
    }

    public void setFullcut(String fullcut) {
        this.fullcut = fullcut;
    }

    public String getShortcut() {
        return shortcut;
    }

    public void setShortcut(String shortcut) {
        this.shortcut = shortcut;
    }

    /**
     * Fixes the serialized form, so Friend objects passed around serialized stay readable across
     * builds.
     */
    private static final long serialVersionUID = 1L;

    /** Status values kept in the status column. */
    public static final int STATUS_BLACKLIST = -1;
    public static final int STATUS_UNKNOW = 0;
    public static final int STATUS_ATTENTION = 1;
    public static final int STATUS_FRIEND = 2;
    public static final int STATUS_SYSTEM = 8;

    /** The remark the owner gave, else the nickname. */
    public String getShowName() {
        // The remark is trimmed only for this test. A remark of "  " falls back to nickName, while
        // "  Bob" is returned untrimmed. When there is no usable remark and nickName is null, the
        // result is null.
        if (remarkName != null && remarkName.trim().length() > 0) {
            return remarkName;
        }
        return nickName;
    }

    /** The stored letter, else the upper-case first character of the shown name, else "#". */
    public String getFirstLetter() {
        // A stored letter is returned as it is, even if it is lower case or not a letter at all.
        if (firstLetter != null && firstLetter.length() > 0) {
            return firstLetter;
        }
        String name = getShowName();
        // The check keeps ASCII letters only. "alice" gives "A", but "Émile" and "张伟" fail the <
        // 128 test, and "9lives" fails isLetter, so all three fall through to "#".
        if (name != null && name.length() > 0 && Character.isLetter(name.charAt(0)) && name.charAt(0) < 128) {
            return String.valueOf(Character.toUpperCase(name.charAt(0)));
        }
        // Also reached when the shown name is null or empty, so the result is never null.
        return "#";
    }
}
