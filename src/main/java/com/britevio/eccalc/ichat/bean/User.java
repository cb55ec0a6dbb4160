/*
 * ORMLite stores this class in table user, keyed by userId. It also implements Serializable, so
 * one object can be written out whole. Every field except loginLog is a database column. loginLog
 * is a nested LoginLog of latitude, longitude and time, held in memory and in serialized form but
 * never in the table. There is no logic: each getter returns its field as last set.
 */
package com.britevio.eccalc.ichat.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.io.Serializable;

/**
 * The logged-in user (and users returned by the server); keys follow the server JSON.
 */
@DatabaseTable(tableName = "user")
public class User implements Serializable {

    /**
     * id = true makes userId the primary key supplied by the code, not the database. It must be
     * set before the row is saved, and no two rows can share one userId.
     */
    @DatabaseField(id = true)
    private String userId;
    @DatabaseField
    private String nickName;
    @DatabaseField
    private String password;
    /**
     * telephone and phone are two separate columns, and this class does not keep them in step.
     */
    @DatabaseField
    private String telephone;
    @DatabaseField
    private String phone;
    @DatabaseField
    private String areaCode;
    /**
     * countryId is an int, 0 until set, and it is stored apart from the areaCode string.
     */
    @DatabaseField
    private int countryId;
    @DatabaseField
    private String accid;
    @DatabaseField
    private String description;
    /**
     * birthday and offlineTime are longs with no unit given here; both are 0 when unset.
     */
    @DatabaseField
    private long birthday;
    @DatabaseField
    private String companyId;
    @DatabaseField
    private String momentCover;
    @DatabaseField
    private long offlineTime;
    /**
     * roleid is a bare int whose values this class does not define.
     */
    @DatabaseField
    private int roleid;
    /**
     * Without a DatabaseField annotation, ORMLite neither writes nor reads loginLog, so a User
     * loaded from the table has it null.
     */
    private LoginLog loginLog;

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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public String getAccid() {
        return accid;
    }

    public void setAccid(String accid) {
        this.accid = accid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getBirthday() {
        return birthday;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getMomentCover() {
        return momentCover;
    }

    public void setMomentCover(String momentCover) {
        this.momentCover = momentCover;
    }

    public long getOfflineTime() {
        return offlineTime;
    }

    public void setOfflineTime(long offlineTime) {
        this.offlineTime = offlineTime;
    }

    public int getRoleid() {
        return roleid;
    }

    public void setRoleid(int roleid) {
        this.roleid = roleid;
    }

    public LoginLog getLoginLog() {
        return loginLog;
    }

    public void setLoginLog(LoginLog loginLog) {
        this.loginLog = loginLog;
    }

    /**
     * A fixed serialVersionUID stops the runtime from computing one from the class shape, so
     * adding a field does not by itself make earlier serialized Users unreadable.
     */
    private static final long serialVersionUID = 1L;

    /** Where and when the user last logged in. */
    public static class LoginLog implements Serializable {
        /**
         * LoginLog must be Serializable because User's non-transient loginLog field is written
         * along with it; otherwise serializing a User with a non-null loginLog would throw
         * NotSerializableException.
         */
        private static final long serialVersionUID = 1L;
        /**
         * latitude and longitude are doubles, 0.0 until set.
         */
        private double latitude;
        private double longitude;
        private long loginTime;

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public long getLoginTime() {
            return loginTime;
        }

        public void setLoginTime(long loginTime) {
            this.loginTime = loginTime;
        }
    }
}
