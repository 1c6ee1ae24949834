// Stand-in for the host music app: reports an unexpected error to its crash log.
package com.zaltatro.common.util;

import android.util.Log;

public class ErrorUtil {

    public static void report() {
        Log.w("ErrorUtil", "error reported", new Throwable());
    }
}
