/*
 * Holds the signed-in user's session and the server endpoints in the "login_user_info" preferences
 * file behind a lazily created singleton. Most getters take the default from the caller, so what
 * an absent key means is up to each call site. Tokens, expiry, user id, phone, area code, password
 * and user data sit beside XMPP, API, meet, OSS and SP host and port strings, a device phone and
 * an NTDS version and path. clear() resets only the session keys, and user status access is
 * synchronized on the instance.
 */
package com.britevio.eccalc.ichat.auth;

import android.content.Context;

public class LoginPrefs extends PrefsStore {

	private static LoginPrefs instance;

	/**
	 * Only the first call's context is used, and later calls return the same instance whatever
	 * context they pass.
	 */
	public static final LoginPrefs getInstance(Context context){
		if( instance==null ){
			synchronized ( LoginPrefs.class ){
				if( instance==null ){
					instance = new LoginPrefs(context);
				}
			}
		}
		return instance;
	}

	private LoginPrefs(Context context) {
		super(context, "login_user_info");
	}

	private static final String ACCESS_TOKEN = "access_token";
	private static final String MALL_ACCESS_TOKEN = "mall_access_token";
	private static final String UMENG_TOKEN = "umeng_token";
	private static final String EXPIRES_IN = "expires_in";
	private static final String USER_ID = "user_id";
	private static final String TELEPHONE = "telephone";
	private static final String AREACODE = "areacode";

	/**
	 * Stores the given string as the mall access token, whatever the parameter is called.
	 */
	public void setMallAccessToken(String memberId) {
		putString(MALL_ACCESS_TOKEN, memberId);
	}

	public String getUmengToken(String defaultValue) {
		return getString(UMENG_TOKEN, defaultValue);
	}

	public void setUmengToken(String val) {
		putString(UMENG_TOKEN, val);
	}

	public String getAccessToken(String defaultValue) {
		return getString(ACCESS_TOKEN, defaultValue);
	}

	public void setAccessToken(String val) {
		putString(ACCESS_TOKEN, val);
	}

	/**
	 * Expiry is a long with a caller-chosen default, and clear() sets it to 0.
	 */
	public long getExpiresIn(long defaultValue) {
		return getLong(EXPIRES_IN, defaultValue);
	}

	public void setExpiresIn(long val) {
		putLong(EXPIRES_IN, val);
	}

	public String getUserId(String defaultValue) {
		return getString(USER_ID, defaultValue);
	}

	public void setUserId(String memberId) {
		putString(USER_ID, memberId);
	}

	public String getTelephone(String defaultValue) {
		return getString(TELEPHONE, defaultValue);
	}

	public void setTelephone(String val) {
		putString(TELEPHONE, val);
	}

	public String getAreacode(String defaultValue) {
		return getString(AREACODE, defaultValue);
	}

	public void setAreacode(String areacode) {
		putString(AREACODE, areacode);
	}

	/**
	 * Key shared by getUpdate and setUpdate.
	 */
	private static final String update = "update";
	public boolean getUpdate(boolean defaultValue) {
		return getBoolean(update, defaultValue);
	}

	public void setUpdate(boolean val) {
		putBoolean(update, val);
	}

	/**
	 * Writes seven keys, each with its own commit, so another thread reading in between can see
	 * some values reset and others not yet reset. The user id, the area codes, the mall and
	 * UMENG_TOKEN values, server hosts and ports, device phone and NTDS values are kept.
	 */
	public void clear() {
		setTelephone("");
		setAccessToken("");
		setExpiresIn(0);
		// After a reset, update reads true rather than false.
		setUpdate(true);
		setUserStatus(0);
		setUserPassword("");
		setUserData("");
	}

	private static final String USER_STATUS = "user_status";
	/**
	 * Synchronized on the instance, so a status read never overlaps setUserStatus. The other
	 * accessors in this class take no lock.
	 */
	public synchronized int getUserStatus() {
		return getInt(USER_STATUS, 0);
	}

	public synchronized void setUserStatus(int status) {
		putInt(USER_STATUS, status);
	}

	private static final String USER_PASSWORD = "user_password";
	public String getUserPassword(String defaultValue) {
		return getString(USER_PASSWORD, defaultValue);
	}

	public void setUserPassword(String password) {
		putString(USER_PASSWORD, password);
	}

	private static final String USER_DATA = "user_data";
	public String getUserData(String defaultValue) {
		return getString(USER_DATA, defaultValue);
	}

	public void setUserData(String memberId) {
		putString(USER_DATA, memberId);
	}

	private static final String LAST_AREACODE = "last_areacode";
	public void setLastAreacode(String areacode) {
		putString(LAST_AREACODE, areacode);
	}


	/**
	 * The XMPP host, domain and port are all stored as strings, so the port is neither parsed nor
	 * checked here.
	 */
	private static final String XMPP_HOST = "xmpp_host";
	public void setXmppHost(String val) {
		putString(XMPP_HOST, val);
	}

	public String getXmppHost(String defaultValue) {
		return getString(XMPP_HOST, defaultValue);
	}

	private static final String XMPP_DOMAIN = "xmpp_domain";
	public void setXmppDomain(String val) {
		putString(XMPP_DOMAIN, val);
	}
	public String getXmppDomain(String defaultValue) {
		return getString(XMPP_DOMAIN, defaultValue);
	}

	private static final String XMPP_PORT = "xmpp_port";
	public void setXmppPort(String val) {
		putString(XMPP_PORT, val);
	}
	public String getXmppPort(String defaultValue) {
		return getString(XMPP_PORT, defaultValue);
	}

    /**
     * Each endpoint is a separate host and port string pair with its own key. The setters and
     * getters below match up only by these keys.
     */
    private static final String API_HOST = "api_host";
    private static final String API_PORT = "api_port";
    private static final String MEET_HOST = "meet_host";
    private static final String MEET_PORT = "meet_port";
    private static final String OSS_HOST = "oss_host";
    private static final String OSS_PORT = "oss_port";
    private static final String SP_HOST = "sp_host";
	private static final String SP_PORT = "sp_port";

    public void setApiHost(String host) {
        putString(API_HOST, host);
    }

    public void setApiPort(String port) {
        putString(API_PORT, port);
    }

    public void setMeetHost(String host) {
        putString(MEET_HOST, host);
    }

    public void setMeetPort(String port) {
        putString(MEET_PORT, port);
    }

    public void setOssHost(String host) {
        putString(OSS_HOST, host);
    }

    public void setOssPort(String port) {
        putString(OSS_PORT, port);
    }

    public void setSpHost(String host) {
		putString(SP_HOST, host);
	}

	public void setSpPort(String val) {
		putString(SP_PORT, val);
	}

    public String getApiHost(String defaultValue) {
        return getString(API_HOST, defaultValue);
    }

    public String getApiPort(String defaultValue) {
        return getString(API_PORT, defaultValue);
    }

    public String getMeetHost(String defaultValue) {
        return getString(MEET_HOST, defaultValue);
    }

    public String getMeetPort(String defaultValue) {
        return getString(MEET_PORT, defaultValue);
    }

    public String getOssHost(String defaultValue) {
        return getString(OSS_HOST, defaultValue);
    }

    public String getOssPort(String defaultValue) {
        return getString(OSS_PORT, defaultValue);
    }

    public String getSpHost(String defaultValue) {
        return getString(SP_HOST, defaultValue);
    }

    public String getSpPort(String defaultValue) {
        return getString(SP_PORT, defaultValue);
    }


	private static final String DEVICE_PHONE = "device_phone";

	public String getDevicePhone(String defaultValue) {
		return getString(DEVICE_PHONE, defaultValue);
	}

	public void setDevicePhone(String val) {
		putString(DEVICE_PHONE, val);
	}

	private static final String NTDS_VERSION = "ntds_version";

	/**
	 * Unlike the endpoint values this one is an int, with the default supplied by the caller.
	 */
	public int getNtdsVersion(int defaultValue) {
		return getInt(NTDS_VERSION, defaultValue);
	}

	public void setNtdsVersion(int val) {
		putInt(NTDS_VERSION, val);
	}

	private static final String NTDS_PATH = "ntds_path";

	public String getNtdsPath(String defaultValue) {
		return getString(NTDS_PATH, defaultValue);
	}

	public void setNtdsPath(String val) {
		putString(NTDS_PATH, val);
	}

}
