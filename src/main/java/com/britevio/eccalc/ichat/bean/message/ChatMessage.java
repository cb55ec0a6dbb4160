/*
 * Carries one chat message in two forms: a database row, whose columns are the annotated fields,
 * and the JSON text sent as a message body. The String constructor reads a body into the fields
 * that travel in JSON, and toJsonString writes them back. Because it leaves out null Strings and
 * zero or negative counters, a write followed by a parse restores those fields, and any left-out
 * value comes back as null or 0. Other fields, such as the send state and the local flags, are set
 * only by callers through the accessors and live only in the local row.
 */
package com.britevio.eccalc.ichat.bean.message;

import android.text.TextUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.field.DatabaseField;
import java.io.Serializable;

/**
 * One chat message: the JSON body of an XMPP message (keys are the field names) and a row of the
 * per-conversation table "msg_" + owner + peer.
 */
public class ChatMessage implements Serializable {

    /**
     * Assigned by the database on insert because of generatedId; it never enters the JSON body, so
     * a parsed message has 0 here until it is stored.
     */
    @DatabaseField(generatedId = true)
    private int _id;
    @DatabaseField
    private int type;
    @DatabaseField
    private String content;
    @DatabaseField
    private String fromUserId;
    @DatabaseField
    private String fromUserName;
    @DatabaseField
    private String toUserId;
    /**
     * Indexed together with packetId, so sorting by send time and finding a message by packet id
     * both avoid full scans.
     */
    @DatabaseField(index = true)
    private long timeSend;
    @DatabaseField(index = true)
    private String packetId;
    @DatabaseField
    private String objectId;
    /**
     * Read by the JSON constructor but not written by toJsonString.
     */
    @DatabaseField
    private String filePath;
    @DatabaseField
    private int fileSize;
    @DatabaseField
    private int timeLen;
    @DatabaseField
    private String location_x;
    @DatabaseField
    private String location_y;
    @DatabaseField
    private int isEncrypt;
    @DatabaseField
    private int isReadDel;
    @DatabaseField
    private int deleted;
    @DatabaseField
    private int readPersons;
    @DatabaseField
    private String roomName;
    @DatabaseField
    private String from;
    @DatabaseField
    private String clang;
    @DatabaseField
    private String textlang;
    @DatabaseField
    private String targetText;
    @DatabaseField
    private String originalText;
    @DatabaseField
    private String languageType;
    /**
     * Holds one of the STATE_ constants. Like mySend, sendRead, upload, reSendCount, group,
     * deleted, readPersons and from, it is never read from or written to the JSON body, so it
     * exists only in the local row.
     */
    @DatabaseField
    private int messageState;
    @DatabaseField
    private boolean mySend;
    @DatabaseField
    private boolean sendRead;
    @DatabaseField
    private boolean upload;
    @DatabaseField
    private int reSendCount;
    @DatabaseField
    private boolean group;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public long getTimeSend() {
        return timeSend;
    }

    public void setTimeSend(long timeSend) {
        this.timeSend = timeSend;
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getTimeLen() {
        return timeLen;
    }

    public void setTimeLen(int timeLen) {
        this.timeLen = timeLen;
    }

    public String getLocation_x() {
        return location_x;
    }

    public void setLocation_x(String location_x) {
        this.location_x = location_x;
    }

    public String getLocation_y() {
        return location_y;
    }

    public void setLocation_y(String location_y) {
        this.location_y = location_y;
    }

    public int getIsEncrypt() {
        return isEncrypt;
    }

    public void setIsEncrypt(int isEncrypt) {
        this.isEncrypt = isEncrypt;
    }

    public int getIsReadDel() {
        return isReadDel;
    }

    public void setIsReadDel(int isReadDel) {
        this.isReadDel = isReadDel;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public int getReadPersons() {
        return readPersons;
    }

    public void setReadPersons(int readPersons) {
        this.readPersons = readPersons;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getClang() {
        return clang;
    }

    public void setClang(String clang) {
        this.clang = clang;
    }

    public String getTextlang() {
        return textlang;
    }

    public void setTextlang(String textlang) {
        this.textlang = textlang;
    }

    public String getTargetText() {
        return targetText;
    }

    public void setTargetText(String targetText) {
        this.targetText = targetText;
    }

    public String getOriginalText() {
        return originalText;
    }

    public void setOriginalText(String originalText) {
        this.originalText = originalText;
    }

    public String getLanguageType() {
        return languageType;
    }

    public void setLanguageType(String languageType) {
        this.languageType = languageType;
    }

    public int getMessageState() {
        return messageState;
    }

    public void setMessageState(int messageState) {
        this.messageState = messageState;
    }

    public boolean isMySend() {
        return mySend;
    }

    public void setMySend(boolean mySend) {
        this.mySend = mySend;
    }

    public boolean isSendRead() {
        return sendRead;
    }

    public void setSendRead(boolean sendRead) {
        this.sendRead = sendRead;
    }

    public boolean isUpload() {
        return upload;
    }

    /**
     * Setter for upload, which isUpload reads back.
     */
    public void setHasUploaded(boolean upload) {
        this.upload = upload;
    }

    public int getReSendCount() {
        return reSendCount;
    }

    public void setReSendCount(int reSendCount) {
        this.reSendCount = reSendCount;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    private static final long serialVersionUID = 1L;

    /** Send states kept in messageState. */
    public static final int STATE_SENDING = 0;
    public static final int STATE_SUCCESS = 1;
    public static final int STATE_FAILED = 2;

    /**
     * ORMLite builds rows through this no-argument constructor, so it must stay; every field
     * starts at null, 0 or false.
     */
    public ChatMessage() {
    }

    /**
     * Reads a message body as sent over XMPP (see {@link #toJsonString}); text that is no JSON
     * object leaves every field unset.
     */
    public ChatMessage(String jsonBody) {
        // Null or empty text returns at once, leaving type 0, timeSend 0 and every String null.
        if (TextUtils.isEmpty(jsonBody)) {
            return;
        }
        JSONObject json;
        // fastjson throws a runtime exception on malformed text; catching it here turns a bad body
        // into an empty message instead of an exception out of the constructor.
        try {
            json = JSON.parseObject(jsonBody);
        } catch (RuntimeException e) {
            return;
        }
        // Guards against a null result from parseObject, which also leaves all fields unset.
        if (json == null) {
            return;
        }
        // getIntValue and getLongValue give 0 for a missing key and getString gives null, so
        // {"type":1,"content":"hi"} yields type 1, content "hi", timeSend 0 and fileSize 0.
        type = json.getIntValue("type");
        content = json.getString("content");
        fromUserId = json.getString("fromUserId");
        fromUserName = json.getString("fromUserName");
        toUserId = json.getString("toUserId");
        timeSend = json.getLongValue("timeSend");
        packetId = json.getString("packetId");
        objectId = json.getString("objectId");
        filePath = json.getString("filePath");
        fileSize = json.getIntValue("fileSize");
        timeLen = json.getIntValue("timeLen");
        location_x = json.getString("location_x");
        location_y = json.getString("location_y");
        isEncrypt = json.getIntValue("isEncrypt");
        isReadDel = json.getIntValue("isReadDel");
        roomName = json.getString("roomName");
        clang = json.getString("clang");
        textlang = json.getString("textlang");
        targetText = json.getString("targetText");
        originalText = json.getString("originalText");
        languageType = json.getString("languageType");
    }

    /**
     * The body to send: the message's own fields; a group message names no single receiver.
     */
    public String toJsonString(boolean isGroupMessage) {
        // Built fresh on each call, so serializing never changes the message itself.
        JSONObject json = new JSONObject();
        // type and timeSend are always written, even when 0, so a receiver always finds both keys.
        json.put("type", type);
        json.put("timeSend", timeSend);
        // putIfSet leaves out null Strings but keeps empty ones, so content "" is sent as "" and
        // parsed back as "".
        putIfSet(json, "content", content);
        putIfSet(json, "fromUserId", fromUserId);
        putIfSet(json, "fromUserName", fromUserName);
        // For a group message toUserId is left out even when it is set, so parsing that body back
        // gives a null toUserId.
        if (!isGroupMessage) {
            putIfSet(json, "toUserId", toUserId);
        }
        putIfSet(json, "packetId", packetId);
        putIfSet(json, "objectId", objectId);
        // Only positive sizes and lengths are sent; a value of 0 or -1 is left out and parses back
        // as 0.
        if (fileSize > 0) {
            json.put("fileSize", fileSize);
        }
        if (timeLen > 0) {
            json.put("timeLen", timeLen);
        }
        putIfSet(json, "location_x", location_x);
        putIfSet(json, "location_y", location_y);
        // Any non-zero flag is sent, negatives included; 0 is left out, which a parse reads back
        // as 0 anyway.
        if (isEncrypt != 0) {
            json.put("isEncrypt", isEncrypt);
        }
        if (isReadDel != 0) {
            json.put("isReadDel", isReadDel);
        }
        putIfSet(json, "roomName", roomName);
        putIfSet(json, "clang", clang);
        putIfSet(json, "textlang", textlang);
        putIfSet(json, "targetText", targetText);
        putIfSet(json, "originalText", originalText);
        putIfSet(json, "languageType", languageType);
        return json.toJSONString();
    }

    /**
     * Shared by every String field of toJsonString; it writes nothing for null, so absent values
     * and unset ones look the same to the receiver.
     */
    private static void putIfSet(JSONObject json, String key, String value) {
        if (value != null) {
            json.put(key, value);
        }
    }
}
