/*
 * Stores a friend version number per member in the "table_version" file through one shared
 * instance, keying each entry by prefixing the member id.
 */
package com.britevio.eccalc.ichat.auth;

import android.content.Context;

public class VersionPrefs extends PrefsStore {

	private static VersionPrefs instance;

	public static final VersionPrefs getInstance(Context context){
		if( instance==null ){
			synchronized ( VersionPrefs.class ){
				if( instance==null ){
					instance = new VersionPrefs(context);
				}
			}
		}
		return instance;
	}
	
	private VersionPrefs(Context context) {
		super(context, "table_version");
	}

	public int getFriendVersion(String memberId){
		// The key is "friend_" plus the id, so id "42" reads "friend_42". An id never stored
		// returns 0.
		return getInt("friend_"+memberId, 0);
	}

	public void setFriendVersion(String memberId, int version){
		putInt("friend_"+memberId, version);
	}
}
