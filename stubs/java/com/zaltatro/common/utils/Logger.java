// Stand-in for the host music app: its debug log.
package com.zaltatro.common.utils;

import android.util.Log;

public class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
