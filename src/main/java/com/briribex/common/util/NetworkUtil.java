/*
 * Classifies the active network through ConnectivityManager. getNetworkType maps the transport and
 * mobile subtype to a numeric code, and the boolean checks and getNetworkName are built on that
 * code. isWifi checks the transport separately. Each call queries the system service afresh.
 */
package com.briribex.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

public class NetworkUtil {

	private static final Uri preferApnUri = Uri
			.parse("content://telephony/carriers/preferapn");

	public static byte networkTypeCache = 0;

	public static boolean connectedFlag = false;

	/**
	 * Checks run in the order Wi-Fi, 4G, 3G. Anything else, including no network at all, is not
	 * counted as connected by isConnected, and so is named "2G".
	 */
	public static String getNetworkName(Context context) {
		if (isWifi(context)) {
			return "wifi";
		}
		if (is4G(context)) {
			return "4G";
		}
		if (is3G(context)) {
			return "3G";
		}
		if (isDisconnected(context)) {
			return "2G";
		}
		return "Unknow";
	}

	/**
	 * 是否已连接
	 * 
	 * @return
	 */
	public static boolean isConnected(Context context) {
		// Only Wi-Fi, code 2 and code 3 count as connected; code 1 (EDGE, GPRS and similar) and
		// code 0 both return false.
		boolean isConnected = isWifi(context);
		if (isConnected)
			return true;
		isConnected = is3G(context) || is4G(context);
		return isConnected;
	}

	/**
	 * 网络是否未连接
	 */
	public static boolean isDisconnected(Context context) {
		return !isConnected(context);
	}

	/***
	 * 是否3G网络
	 * 
	 * @return
	 */
	public static boolean is3G(Context context) {
		return getNetworkType(context) == 2;
	}

	/***
	 * 是否4G网
	 * 
	 * @return
	 */
	public static boolean is4G(Context context) {
		return getNetworkType(context) == 3;
	}

	/***
	 * 是否wifi网络
	 * 
	 * @return
	 */
	public static boolean isWifi(Context context) {
		// Any exception, such as one from a null context, yields false instead of propagating.
		try {
			ConnectivityManager conMan = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = conMan.getActiveNetworkInfo();
			if (info == null) {
				return false;
			}
			return info.getType() == ConnectivityManager.TYPE_WIFI;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 获取当前网络类型 0 无连接 1 2G 2 3G 3 4G 10 Wifi
	 * 
	 * @return
	 */
	public static int getNetworkType(Context context) {
		// Unlike isWifi, nothing is caught here, so a null context throws.
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return 0;
		}
		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
		if (activeNetwork == null) {
			return 0;
		}
		if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
			// Subtypes not listed, including any newer than LTE, fall to default and give 0, the
			// same as no connection.
			switch (activeNetwork.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				return 0;
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return 1;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return 2;
			case TelephonyManager.NETWORK_TYPE_LTE:
				return 3;
			default:
				return 0;
			}
		}
		if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
			return 10;
		}

		// Other transport types, such as Ethernet or Bluetooth, give 0.
		return 0;
	}

}
