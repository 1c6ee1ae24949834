/*
 * Reads the SIM subscriber ID through TelephonyManager and maps its first five digits to a carrier
 * code or to a channel string. Both methods test the same three prefix groups in the same order,
 * and fall back to a default when the ID is null or matches no group.
 */
package com.zaltatro.ringtone.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 运营商工具类
 */
public class CarrierUtil {
	
	/**
	 * 获取运营商类型
	 * 
	 * @param context
	 * @return [cmm:中国移动，unc:中国联通，ctm:中国电信, nonecard:无卡或无法识别]
	 */
	public static String getCarrierCode(Context context) {
		TelephonyManager telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = telManager.getSubscriberId();
		// A null ID, as with no card, skips every prefix test and reaches the fallback at the end.
		if (imsi != null) {
			if (imsi.startsWith("46000") || imsi.startsWith("46002")
					|| imsi.startsWith("46007")) {
				return "cmm";
			}
			if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
				return "unc";
			}
			if (imsi.startsWith("46003") || imsi.startsWith("46005")
					|| imsi.startsWith("20404"))
				return "ctm";
		}
		return "nonecard";
	}
	
	public static String getCarrierChannel(Context context) {
		TelephonyManager telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = telManager.getSubscriberId();
		
		if (imsi != null) {
			if (imsi.startsWith("46000") || imsi.startsWith("46002")
					|| imsi.startsWith("46007")) {
				// The first two groups share one channel string, which is also the no-card
				// fallback, so only the third group yields a different value.
				return "0%201%202";
			}
			if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
				return "0%201%202";
			}
			if (imsi.startsWith("46003") || imsi.startsWith("46005")
					|| imsi.startsWith("20404"))
				return "0%203";
		}
		return "0%201%202"; //无卡时默认是移动和联通的
	}

}
