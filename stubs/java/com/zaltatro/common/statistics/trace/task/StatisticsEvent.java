// Stand-in for the host music app: one click statistics event.
package com.zaltatro.common.statistics.trace.task;

import android.content.Context;

import com.zaltatro.common.statistics.trace.StatisticsKeys;

public class StatisticsEvent {

    private final StatisticsKeys key;
    private final long time = System.currentTimeMillis();

    public StatisticsEvent(Context context, StatisticsKeys key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key + "@" + time;
    }
}
