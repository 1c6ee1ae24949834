/*
 * Formats a count for display and switches to units of ten thousand (万) at 10000 and above.
 */
package com.zaltatro.ringtone.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberFormatUtil{
	
	public static String formatCount(long Nums) {
		String OnlineNums = ""; 
		if (Nums >= 10000l) {
			BigDecimal num = new BigDecimal(Nums);
			// Rounded half-up to whole units and capped at 9999: 15000 gives "2万", 14999 gives
			// "1万".
			BigDecimal resultnum = num.divide(new BigDecimal(10000), 0,
					RoundingMode.HALF_UP);
			if (resultnum.compareTo(BigDecimal.valueOf(9999l)) > 0) {
				resultnum = BigDecimal.valueOf(9999l);
			}
			OnlineNums = resultnum.toPlainString() + "万";
		} else {
			OnlineNums = String.valueOf(Nums);
		}
		
		return OnlineNums;
	}
}
