package com.zaltatro.ringtone.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.zaltatro.common.utils.FileUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The device and app fields the statistics requests carry. */
public class RingtoneUtil {

	/** Network types sent to the server. */
	public static final int NET_NONE = 0;
	public static final int NET_WIFI = 1;
	public static final int NET_MOBILE = 2;

	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The device id standing for the IMEI, which apps may no longer read. */
	public static String getImei(Context context) {
		return FileUtil.getDeviceId(context);
	}

	/** The distribution channel, from the manifest's "channel" meta-data; "0" when none is set. */
	public static String getChannelId(Context context) {
		try {
			android.os.Bundle meta = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (meta != null && meta.get("channel") != null) {
				return String.valueOf(meta.get("channel"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			// the app always finds itself
		}
		return "0";
	}

	public static String getModel(Context context) {
		return Build.MODEL;
	}

	/** "<width>*<height>" in pixels. */
	public static String getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels + "*" + dm.heightPixels;
	}

	public static String getApiVersion(Context context) {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	public static String getAppVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName != null ? info.versionName : String.valueOf(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return "0";
		}
	}

	/** Whether the app runs on the platform it was built for: an Android phone. */
	public static boolean isPlatformMatched(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	public static int getNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NET_NONE;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NET_WIFI : NET_MOBILE;
	}
}
