// Stand-in for the host music app's statistics sender: it logs what it is given.
package com.zaltatro.common.statistics;

import android.util.Log;

public class StatisSender {

    public static void send(Object statistic) {
        Log.i("StatisSender", "send " + statistic);
    }
}
