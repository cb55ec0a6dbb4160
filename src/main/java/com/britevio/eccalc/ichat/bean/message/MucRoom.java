/*
 * Holds a group room's details, counts and int flags together with an optional single member, a
 * member list and a list of pending Invites entries. Both lists stay null until set, and nothing
 * here keeps userSize in step with members. The room and its nested Invites are Serializable, and
 * so is MucRoomMember, so a room can be passed whole when the list implementations are
 * serializable too.
 */
package com.britevio.eccalc.ichat.bean.message;

import java.io.Serializable;
import java.util.List;

/**
 * A group chat room as the server returns it (room get/list calls); members and invites come with
 * the detail call.
 */
public class MucRoom implements Serializable {

    private String id;
    private String jid;
    private String name;
    private String desc;
    private String userId;
    private String nickname;
    /**
     * category, showRead and isNeedVerify are ints kept as sent; this class gives no meaning to
     * their values and checks none of them.
     */
    private int category;
    private long createTime;
    /**
     * ts is separate from createTime, and nothing here derives one from the other.
     */
    private long ts;
    /**
     * A count as sent, not computed from members, so it can differ from members.size() and still
     * holds a value when members is null.
     */
    private int userSize;
    private int showRead;
    private int isNeedVerify;
    /**
     * A single member kept apart from the members list; nothing here checks that it also appears
     * in that list.
     */
    private MucRoomMember member;
    /**
     * Both lists stay null, not empty, until set, so callers must check before iterating.
     */
    private List<MucRoomMember> members;
    private List<Invites> invites;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public int getUserSize() {
        return userSize;
    }

    public void setUserSize(int userSize) {
        this.userSize = userSize;
    }

    public int getShowRead() {
        return showRead;
    }

    public void setShowRead(int showRead) {
        this.showRead = showRead;
    }

    public int getIsNeedVerify() {
        return isNeedVerify;
    }

    public void setIsNeedVerify(int isNeedVerify) {
        this.isNeedVerify = isNeedVerify;
    }

    public MucRoomMember getMember() {
        return member;
    }

    public void setMember(MucRoomMember member) {
        this.member = member;
    }

    public List<MucRoomMember> getMembers() {
        return members;
    }

    public void setMembers(List<MucRoomMember> members) {
        this.members = members;
    }

    public List<Invites> getInvites() {
        return invites;
    }

    public void setInvites(List<Invites> invites) {
        this.invites = invites;
    }

    /**
     * Fixed at 1, like the nested Invites, so serialized rooms stay readable as long as the fields
     * remain compatible.
     */
    private static final long serialVersionUID = 1L;

    /** A request to join the room, waiting for an owner or manager. */
    public static class Invites implements Serializable {
        private static final long serialVersionUID = 1L;
        private String id;
        private String roomId;
        private String userId;
        private String userName;
        /**
         * memberId and memberName are stored beside userId and userName with no link between the
         * pairs, and none of the four is checked.
         */
        private String memberId;
        private String memberName;
        private String memo;
        /**
         * Kept as sent; pending requests are not sorted or expired here.
         */
        private long createTime;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getRoomId() {
            return roomId;
        }

        public void setRoomId(String roomId) {
            this.roomId = roomId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getMemberId() {
            return memberId;
        }

        public void setMemberId(String memberId) {
            this.memberId = memberId;
        }

        public String getMemberName() {
            return memberName;
        }

        public void setMemberName(String memberName) {
            this.memberName = memberName;
        }

        public String getMemo() {
            return memo;
        }

        public void setMemo(String memo) {
            this.memo = memo;
        }

        public long getCreateTime() {
            return createTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }
    }
}
