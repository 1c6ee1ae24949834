// Stand-in for the host music app's statistics service: it logs each event.
package com.zaltatro.common.service.statistics;

import android.util.Log;

import com.zaltatro.common.statistics.trace.task.StatisticsEvent;

public class StatisticsManager {

    public static void onEvent(StatisticsEvent event) {
        Log.i("StatisticsManager", "event " + event);
    }
}
