/*
 * Holds one friend-request row of the new_friend table and builds the outgoing ones. The three
 * createWillSendMessage overloads only take the peer's user id and nick name from a Friend, a User
 * or a stored message and pass them to create. create fills the sender fields from the logged-in
 * user, stamps the time and a packet id, and copies the type into state. toJsonString turns the
 * outgoing fields into the message body, while _id, ownerId, userId, nickName, state and unRead
 * stay in the local row only.
 */
package com.britevio.eccalc.ichat.bean.message;

import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.User;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.io.Serializable;
import java.util.UUID;

/**
 * A friend request or friend-state message (types 500-520) between the owner and userId; one row
 * per peer in the new_friend table, state is the request's state.
 */
@DatabaseTable(tableName = "new_friend")
public class NewFriendMessage implements Serializable {

    /**
     * Filled in by ORMLite when the row is inserted; it stays 0 on a message that has not been
     * saved.
     */
    @DatabaseField(generatedId = true)
    private int _id;
    /**
     * ownerId and userId are both indexed; together they name the account that keeps the row and
     * the peer the row is about.
     */
    @DatabaseField(index = true)
    private String ownerId;
    @DatabaseField(index = true)
    private String userId;
    @DatabaseField
    private String nickName;
    @DatabaseField
    private String fromUserId;
    @DatabaseField
    private String fromUserName;
    @DatabaseField
    private String toUserId;
    @DatabaseField
    private int type;
    @DatabaseField
    private String content;
    @DatabaseField
    private long timeSend;
    @DatabaseField
    private String packetId;
    /**
     * create sets this to the message type, so a new outgoing row starts in the state named by its
     * type.
     */
    @DatabaseField
    private int state;
    @DatabaseField
    private int unRead;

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

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getUnRead() {
        return unRead;
    }

    public void setUnRead(int unRead) {
        this.unRead = unRead;
    }

    private static final long serialVersionUID = 1L;

    public static NewFriendMessage createWillSendMessage(User loginUser, int type, String content, Friend friend) {
        return create(loginUser, type, content, friend.getUserId(), friend.getNickName());
    }

    public static NewFriendMessage createWillSendMessage(User loginUser, int type, String content, User toUser) {
        return create(loginUser, type, content, toUser.getUserId(), toUser.getNickName());
    }

    /**
     * For answering a stored message: its userId is the peer, so the reply goes back to whoever
     * that row is about.
     */
    public static NewFriendMessage createWillSendMessage(User loginUser, int type, String content, NewFriendMessage received) {
        return create(loginUser, type, content, received.getUserId(), received.getNickName());
    }

    /**
     * A message from the logged-in user to toUserId with a fresh packet id; the row it makes is
     * owned by the sender and keyed by the receiver, and counts as read.
     */
    private static NewFriendMessage create(User loginUser, int type, String content, String toUserId, String toNickName) {
        NewFriendMessage message = new NewFriendMessage();
        message.setOwnerId(loginUser.getUserId());
        message.setFromUserId(loginUser.getUserId());
        message.setFromUserName(loginUser.getNickName());
        message.setToUserId(toUserId);
        message.setUserId(toUserId);
        message.setNickName(toNickName);
        message.setType(type);
        message.setContent(content);
        // Seconds, not milliseconds: for example, 12345678 ms becomes 12345 after the integer
        // division.
        message.setTimeSend(System.currentTimeMillis() / 1000);
        // A random UUID with its four hyphens removed, which leaves 32 hex characters that
        // identify the packet.
        message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        // state starts out equal to type, as stated at the state field.
        message.setState(type);
        return message;
    }

    /** The XMPP body of this message. */
    public String toJsonString() {
        // Only the fields a receiver needs are put in the body; the owner, peer, state and unread
        // fields stay out.
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("fromUserId", fromUserId);
        json.put("fromUserName", fromUserName);
        json.put("toUserId", toUserId);
        json.put("timeSend", timeSend);
        json.put("packetId", packetId);
        // Only content is checked for null here; a null content is left out instead of being
        // written as a key.
        if (content != null) {
            json.put("content", content);
        }
        return json.toJSONString();
    }
}
