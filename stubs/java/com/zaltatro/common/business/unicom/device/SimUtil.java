// Stand-in for the host music app: the SIM's IMSI.
package com.zaltatro.common.business.unicom.device;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zaltatro.common.app.KGCommonApplication;

public class SimUtil {

    public static String getImsi() {
        TelephonyManager tm = (TelephonyManager) KGCommonApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getSubscriberId();
    }
}
