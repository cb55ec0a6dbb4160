/*
 * Holds one reply's result code, message, user id and nickname, a token with its lifetime and a
 * nested Login record, added to the fields it inherits from LoginAuto. Nothing is computed or
 * checked: each getter returns its field as last set by a setter, and an unset field reads 0,
 * false or null. Login is a separate static class, so a reply without a login record leaves
 * getLogin() null rather than an empty object.
 */
package com.britevio.eccalc.ichat.bean;

/**
 * Data of the login, register and status-check replies: the servers to use and the token state
 * (LoginAuto), the token, and the user's login record.
 */
public class LoginRegisterResult extends LoginAuto {

    /**
     * resultCode is 0 until set, so an unset code cannot be told apart from a reply whose code
     * really is 0.
     */
    private int resultCode;
    private String resultMsg;
    private String userId;
    private String nickName;
    private String access_token;
    /**
     * expires_in is a long with no unit given here; it stays 0 when the reply omits it.
     */
    private long expires_in;
    /**
     * Null until set; callers must check it before reading the login times or flag.
     */
    private Login login;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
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

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public long getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(long expires_in) {
        this.expires_in = expires_in;
    }

    public Login getLogin() {
        return login;
    }

    public void setLogin(Login login) {
        this.login = login;
    }

    /** The login record the server keeps for this session. */
    public static class Login {
        /**
         * loginTime and offlineTime are longs with no unit given here, both 0 when absent.
         */
        private long loginTime;
        private long offlineTime;
        private String serial;
        /**
         * isFirstLogin is kept as an int, not a boolean, so whatever number arrives is held as is.
         */
        private int isFirstLogin;

        public long getLoginTime() {
            return loginTime;
        }

        public void setLoginTime(long loginTime) {
            this.loginTime = loginTime;
        }

        public long getOfflineTime() {
            return offlineTime;
        }

        public void setOfflineTime(long offlineTime) {
            this.offlineTime = offlineTime;
        }

        public String getSerial() {
            return serial;
        }

        public void setSerial(String serial) {
            this.serial = serial;
        }

        public int getIsFirstLogin() {
            return isFirstLogin;
        }

        public void setIsFirstLogin(int isFirstLogin) {
            this.isFirstLogin = isFirstLogin;
        }
    }
}
