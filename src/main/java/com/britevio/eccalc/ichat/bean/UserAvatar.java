package com.britevio.eccalc.ichat.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The time a user's avatar last changed, used to bust image caches.
 */
@DatabaseTable(tableName = "user_avatar")
public class UserAvatar {

    @DatabaseField(id = true)
    private String userId;
    @DatabaseField
    private long time;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
