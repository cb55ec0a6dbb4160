/*
 * Holds one entry of a followed-user list as plain getter and setter pairs, with no logic of its
 * own. Every field keeps whatever value it is given. Both ids and every text field stay null until
 * set. The ints and the long default to 0 when a reply leaves them out.
 */
package com.britevio.eccalc.ichat.bean;

/**
 * A followed user as the attention-list call returns it; status and blacklist describe the
 * relation.
 */
public class AttentionUser {

    /**
     * The user id on one side of the relation. This class never checks that it differs from
     * toUserId or links the two.
     */
    private String userId;
    private String toUserId;
    private String toNickName;
    private String remarkName;
    private String accid;
    private String telephone;
    private String shortcut;
    private String fullcut;
    private String companyId;
    /**
     * Kept as a raw int with no range check. Nothing here maps it onto Friend's STATUS_*
     * constants; a caller that needs that must do the mapping.
     */
    private int status;
    /**
     * An int rather than a boolean, so callers compare it themselves. It stays 0 when unset.
     */
    private int blacklist;
    /**
     * Stored exactly as given; no unit is applied or converted here.
     */
    private long createTime;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public String getToNickName() {
        return toNickName;
    }

    public void setToNickName(String toNickName) {
        this.toNickName = toNickName;
    }

    public String getRemarkName() {
        return remarkName;
    }

    public void setRemarkName(String remarkName) {
        this.remarkName = remarkName;
    }

    public String getAccid() {
        return accid;
    }

    public void setAccid(String accid) {
        this.accid = accid;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    /** The name's spellings the server keeps: initials and whole. */
    public String getShortcut() {
        return shortcut;
    }

    public void setShortcut(String shortcut) {
        this.shortcut = shortcut;
    }

    /**
     * Pairs with shortcut. Both are stored as received, and neither is derived from toNickName or
     * remarkName.
     */
    public String getFullcut() {
        return fullcut;
    }

    public void setFullcut(String fullcut) {
        this.fullcut = fullcut;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getBlacklist() {
        return blacklist;
    }

    public void setBlacklist(int blacklist) {
        this.blacklist = blacklist;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
