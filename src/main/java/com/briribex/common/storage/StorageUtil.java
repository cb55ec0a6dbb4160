/*
 * Resolves writable file paths per storage type through StorageManager. The warning variant
 * creates the parent directory and can show toast warnings for low or exhausted space. A second
 * variant warns at most once per process through a shared static flag. The class also assembles a
 * device description string from telephony, Wi-Fi, build and server-config values. Path methods
 * return null, rather than throwing, when no path can be produced.
 */
package com.briribex.common.storage;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.briribex.activity.application.ApplicationBase;
import com.briribex.common.util.NetworkUtil;
import com.briribex.common.util.StringUtil;
import com.briribex.common.util.ToastUtil;
import com.briribex.data.config.ServerConfig;

import java.io.File;

public class StorageUtil {

	/**
	 * Each constant gives a subdirectory, a shared flag and a retention-days value (0, 7 or -1
	 * here). Several thumbnail types share the "thumb/" directory.
	 */
	public static enum StorageType {
		TYPE_DATA("data/", false, 0), TYPE_TXT("txt/", false, 0), TYPE_LOG(
				"log/", false, 7), TYPE_APK("apk/", false, 0), TYPE_TEMP(
				"temp/", false, 0), TYPE_MAIL("mail/", false, 7), TYPE_HEAD(
				"avatar/", false, -1), TYPE_BG("background/", false, -1), TYPE_QRCODE(
				"qrcode/", false, -1), TYPE_STICKER("sticker/", false, -1), TYPE_PA_ICON(
				"pa_icon/", false, -1), TYPE_BMP_CACHE("img_cache/", false, 0), TYPE_IMAGE(
				"image/", true, 0), TYPE_AUDIO("audio/", true, 0), TYPE_VIDEO(
				"video/", true, 0), TYPE_THUMB_IMAGE("thumb/", true, 7), TYPE_THUMB_VIDEO(
				"thumb/", true, 7), TYPE_THUMB_MUSIC("thumb/", true, 7), TYPE_THUMB_SHARE(
				"thumb/", true, 7), TYPE_FILE("file/", false, 0);

		StorageType(String directory, boolean shared, int retentionDays) {
			this.directory = directory;
			this.shared = shared;
			// Every type gets the same cap: 20 * 1024 * 1024 = 20,971,520 bytes, set regardless of
			// constructor arguments.
			this.maxSize = 20 * 1024 * 1024;
			this.retentionDays = retentionDays;
		}

		public String directory;
		public long maxSize;
		public boolean shared;
		public int retentionDays;
	}

	/**
	 * Set by getWritablePath the first time it warns and never cleared in this class, so that
	 * method toasts at most once per process.
	 */
	private static Boolean lowSpaceWarned = false;

	public static String getStoragePath(Context context, String filename,
			StorageType type) {
		// No toasts and no custom texts, so this path resolution stays silent for background
		// callers such as LogWriter.
		return getStoragePathWithWarning(context, filename, type, false, null,
				null);
	}

	/**
	 * 描述：获取可以写文件的存在，同时在提示是否推荐使用，与系统配置相关
	 * <p>
	 * 如果返回为null表示不存在可写路径
	 */
	public static String getStoragePathWithWarning(Context context,
			String filename, StorageType type, boolean showWarning,
			String lowSpaceWarning, String failedWarning) {
		try {
			// May throw StorageFullException or IllegalArgumentException. Both are caught below
			// and lead to a null return.
			StoragePath path = StorageManager.getInstance().getStoragePath(
					filename, type);
			// status 1: little storage space left
			if (path.getStatus() == 1
					&& showWarning) {
				// The custom text wins when it is non-empty; otherwise the default low-space text
				// is shown.
				if (TextUtils.isEmpty(lowSpaceWarning)) {
					ToastUtil.showShortToast(context, "剩余存储空间很少，建议清理存储卡");
				} else {
					ToastUtil.showShortToast(context, lowSpaceWarning);
				}
			}
			// Creates missing parent directories so callers can open the returned path directly.
			File fp = new File(path.getPath()).getParentFile();
			if (!fp.exists()) {
				fp.mkdirs();
			}

			return path.getPath();

		} catch (StorageFullException e) {
			e.printStackTrace();
			// Toasts only when warnings are requested. The default text depends on whether the
			// type is TYPE_HEAD.
			if (showWarning) {
				if (TextUtils.isEmpty(failedWarning)) {
					if (type == StorageType.TYPE_HEAD)
						ToastUtil.showShortToast(context, "SD卡被拔出或存储空间不足，无法保存头像");
					else
						ToastUtil.showShortToast(context, "存储空间不足，无法保存此次多媒体消息");
				} else {
					ToastUtil.showShortToast(context, failedWarning);
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		// Reached only after a caught exception, so callers must handle null.
		return null;
	}

	/**
	 * 获取此路径上相应的存储路径，不涉及存储状况
	 */
	public static String getAvailablePath(String fileName, StorageType type) {
		// Only delegates: no status check, no directory creation and no toast here.
		return StorageManager.getInstance()
				.getAvailablePath(fileName, type);
	}
	
	public static boolean isStorageAvailable (){		
		return StorageManager.getInstance().isAvailable();
	}
	
	/**
	 * 获取可以写文件的路径，空间不足时只提示一次
	 */
	public static String getWritablePath(String filename,StorageType type){
		 // When storage is unavailable it returns null at once, with no toast and without touching
		 // the one-time flag.
		 if (!isStorageAvailable()) {
	            return null;
	        }
		 try {
			 StoragePath fp = StorageManager.getInstance().getStoragePath(filename,type);
			 
			 // Low space and full storage share one flag and the same text, so whichever happens
			 // first suppresses the warning for both afterwards.
			 if (fp.getStatus() == 1 && !lowSpaceWarned) {
				 lowSpaceWarned = true;
				 ToastUtil.showShortToast(ApplicationBase.getInstance().getApplicationContext(),"剩余存储空间很少，建议清理存储卡");
			 }
				 
			// Unlike getStoragePathWithWarning, this does not create parent directories.
			return fp.getPath();
		} catch (StorageFullException e) {
			if (!lowSpaceWarned) {
				lowSpaceWarned = true;
				ToastUtil.showShortToast(ApplicationBase.getInstance().getApplicationContext(),"剩余存储空间很少，建议清理存储卡");
			}
		}catch(Exception e){
			
		}
		return null;
	}
	  
	/**
	 * 构建当前设备的手机信息
	 */
	public static String buildDeviceInfo(Context context) {

		// Obtained outside the try block; all other service lookups and reads happen inside it.
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String info = "";
		try {
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			String macList = wm.getConnectionInfo().getMacAddress();

			String imei = tm.getDeviceId();
			String imsi = tm.getSubscriberId();
			String model = Build.MODEL;
			String brand = Build.BRAND;
			String line1number = tm.getLine1Number();
			String deviceSoftwareVersion = tm.getDeviceSoftwareVersion();
			String networkCountryIso = tm.getNetworkCountryIso();
			String networkOperator = tm.getNetworkOperator();
			String networkOperatorName = tm.getNetworkOperatorName();
			int networkType = tm.getNetworkType();
			int phoneType = tm.getPhoneType();
			String simCountryIso = tm.getSimCountryIso();
			String simOp = tm.getSimOperator();
			String simOperatorName = tm.getSimOperatorName();
			String simSerialNumber = tm.getSimSerialNumber();
			int smState = tm.getSimState();
			String voiceMailNumber = tm.getVoiceMailNumber();

			String currentType = NetworkUtil.getNetworkName(context);
			String providersName = "";
			String channelid = "";
			String channlefirst = "";
			// Channel fields are filled only when the default share config exists and its values
			// are non-empty. Otherwise they stay empty strings but are still emitted below.
			if (ServerConfig.getInstance(context).getDefaultShare() != null) {
				if (!StringUtil.isEmpty(ServerConfig.getInstance(context)
						.getDefaultShare().getChannleid())) {
					channelid = ServerConfig.getInstance(context)
							.getDefaultShare().getChannleid();
				}
				if (!StringUtil.isEmpty(ServerConfig.getInstance(context)
						.getDefaultShare().getChannlefirst())) {
					channlefirst = ServerConfig.getInstance(context)
							.getDefaultShare().getChannlefirst();
				}
			}
			// The carrier name is taken from the IMSI prefix first. An empty IMSI falls back to
			// the SIM operator code, but only when the SIM state is ready. Otherwise it is "N/A".
			// An IMSI starting "46003" takes the third branch, and unlisted prefixes give "N/A".
			if (!StringUtil.isEmpty(imsi)) {
				if (imsi.startsWith("46000") || imsi.startsWith("46002")
						|| imsi.startsWith("46007")) {
					providersName = "中国移动";
				} else if (imsi.startsWith("46001")) {
					providersName = "中国联通";
				} else if (imsi.startsWith("46003")) {
					providersName = "中国电信";
				} else {
					providersName = "N/A";
				}
			} else if (!StringUtil.isEmpty(simOp)
					&& smState == TelephonyManager.SIM_STATE_READY) {
				if (simOp.startsWith("46000") || simOp.startsWith("46002")
						|| simOp.startsWith("46007")) {
					providersName = "中国移动";
				} else if (simOp.startsWith("46001")) {
					providersName = "中国联通";
				} else if (simOp.startsWith("46003")) {
					providersName = "中国电信";
				} else {
					providersName = "N/A";
				}
			} else {
				providersName = "N/A";
			}

			// The first six pairs and the os marker are always written, even when empty. Every
			// later pair is appended only when non-empty and is preceded by its own comma, so no
			// doubled or trailing commas appear.
			StringBuffer sb = new StringBuffer();
			sb.append("channelid: " + "\"" + channelid + "\"");
			sb.append(",");
			sb.append("channelfirst: " + "\"" + channlefirst + "\"");
			sb.append(",");
			sb.append("simstate: " + "\"" + smState + "\"");
			sb.append(",");
			sb.append("networktype: " + "\"" + networkType + "\"");
			sb.append(",");
			sb.append("phonetype: " + "\"" + phoneType + "\"");
			sb.append(",");
			sb.append("currnettype: " + "\"" + currentType + "\"");

			sb.append(",");
			// Unlike the other pairs, this one has no space after the colon.
			sb.append("os:" + "\"android\"");
			if (!StringUtil.isEmpty(imei)) {
				sb.append(",");
				sb.append("imei: " + "\"" + imei + "\"");
			}
			if (!StringUtil.isEmpty(imsi)) {
				sb.append(",");
				sb.append("imsi: " + "\"" + imsi + "\"");
			}
			if (!StringUtil.isEmpty(model)) {
				sb.append(",");
				sb.append("model: " + "\"" + model + "\"");
			}
			if (!StringUtil.isEmpty(brand)) {
				sb.append(",");
				sb.append("brand: " + "\"" + brand + "\"");
			}
			if (!StringUtil.isEmpty(line1number)) {
				sb.append(",");
				sb.append("number: " + "\"" + line1number + "\"");
			}
			if (!StringUtil.isEmpty(deviceSoftwareVersion)) {
				sb.append(",");
				sb.append("devicesoftwareversion: " + "\""
						+ deviceSoftwareVersion + "\"");
			}
			if (!StringUtil.isEmpty(networkCountryIso)) {
				sb.append(",");
				sb.append("networkcountryiso: " + "\"" + networkCountryIso
						+ "\"");
			}

			if (!StringUtil.isEmpty(networkOperator)) {
				sb.append(",");
				sb.append("networkoperator: " + "\"" + networkOperator + "\"");
			}
			if (!StringUtil.isEmpty(networkOperatorName)) {
				sb.append(",");
				sb.append("networkoperatorname: " + "\"" + networkOperatorName
						+ "\"");
			}
			if (!StringUtil.isEmpty(simCountryIso)) {
				sb.append(",");
				sb.append("simcountryiso: " + "\"" + simCountryIso + "\"");
			}
			if (!StringUtil.isEmpty(simOp)) {
				sb.append(",");
				sb.append("simoperator: " + "\"" + simOp + "\"");
			}
			if (!StringUtil.isEmpty(simOperatorName)) {
				sb.append(",");
				sb.append("simoperatorname: " + "\"" + simOperatorName + "\"");
			}
			if (!StringUtil.isEmpty(simSerialNumber)) {
				sb.append(",");
				sb.append("simserialnumber: " + "\"" + simSerialNumber + "\"");
			}

			if (!StringUtil.isEmpty(voiceMailNumber)) {
				sb.append(",");
				sb.append("voicemailnumber: " + "\"" + voiceMailNumber + "\"");
			}
			// Every carrier branch above sets a non-empty value, so this pair is always present.
			if (!StringUtil.isEmpty(providersName)) {
				sb.append(",");
				sb.append("providersname: " + "\"" + providersName + "\"");
			}

			if (!StringUtil.isEmpty(macList)) {
				sb.append(",");
				sb.append("macaddr: " + "\"" + macList + "\"");
			}

			// For example, a body of channelid: "",...,os:"android" becomes {channelid:
			// "",...,os:"android"}.
			info = String.format("{%s}", sb.toString());
		} catch (Exception e) {

			// A failure anywhere above discards any partial output, because info is assigned only
			// at the format step.
			e.printStackTrace();
		}

		return info;
	}

}
