/*
 * Calls the module's entry points through RingtoneMethods, as the host app would, and checks what
 * the server records, counted per key. It also checks that StatisBuilder's history gains an entry
 * only when a device default actually changes. Finally, it launches the screens and counts the
 * statistics each user action sends. Counts are compared as differences from a baseline, because
 * the server may already hold requests from launch or from earlier calls.
 */
package com.zaltatro.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ListView;

import com.zaltatro.android.R;
import com.zaltatro.common.module.ringtone.RingtoneModule;
import com.zaltatro.common.module.ringtone.StatisBuilder;
import com.zaltatro.common.module.ringtone.model.PackRingtone;
import com.zaltatro.ringtone.activity.RingtoneLauncherActivity;
import com.zaltatro.ringtone.app.RingtoneMethods;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** The calls the host app makes into the module, and the statistics the screens send. */
public class ModuleCallsTest extends RingtoneTestBase {

    /**
     * A new RingtoneMethods instance is created for each test.
     */
    private final RingtoneModule module = new RingtoneMethods();

    @Test
    public void hostStatisticsReachTheServer() {
        Activity host = Robolectric.setupActivity(Activity.class);
        // The baseline is read first, and the kpi request counts immediately after the call with
        // no wait.
        int made = server.count("kpi.5.1");
        module.ringtoneStatistic(host, 5, 1);
        assertEquals(made + 1, server.count("kpi.5.1"));

        int failed = server.count("realtime.100302.0");
        module.realTimeStatistic(app, 100302, 0, "超时");
        // The real-time statistic arrives asynchronously, so the test waits until the count rises.
        TestSupport.idleUntil(() -> server.count("realtime.100302.0") > failed);
        assertEquals(failed + 1, server.count("realtime.100302.0"));
    }

    @Test
    public void historyGetsAnEntryOnlyWhenTheDeviceRingtonesChange() throws Exception {
        MediaStoreProvider.install();
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, MediaStoreProvider.mediaFile("Ringtones", "海浪"));
        assertEquals(1, StatisBuilder.getHistoryRingtones().size());
        // A second read with no default change must still find one entry.
        assertEquals(1, StatisBuilder.getHistoryRingtones().size());

        Uri bell = MediaStoreProvider.mediaFile("Alarms", "晨钟");
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM, bell);
        List<PackRingtone> history = StatisBuilder.getHistoryRingtones();
        assertEquals(2, history.size());
        // The newest entry comes first, and the older entry's alarm title is empty because no
        // alarm was set when it was recorded.
        assertEquals("晨钟", history.get(0).getAlarmRingtone().getTitle());
        assertEquals("海浪", history.get(1).getCallRingtone().getTitle());
        assertEquals("", history.get(1).getAlarmRingtone().getTitle());
        assertEquals(2, module.getHistoryTableData(app).size());

        // Equal URIs in two different Uri objects count as no change, one null counts as a change,
        // and two nulls count as no change.
        assertFalse(module.isChangeRingtone(bell, Uri.parse(bell.toString())));
        assertTrue(module.isChangeRingtone(bell, null));
        assertFalse(module.isChangeRingtone(null, null));
    }

    /**
     * Holds the baseline count for each key, filled the first time sent is called for that key.
     */
    private final java.util.Map<String, Integer> before = new java.util.HashMap<>();

    /** How many more requests of a kind the server recorded since the test first asked. */
    private int sent(String key) {
        // On the first call for a key this records the baseline and returns 0, and later calls
        // return the growth since then.
        before.putIfAbsent(key, server.count(key));
        return server.count(key) - before.get(key);
    }

    @Test
    public void screensSendTheirStatistics() {
        MediaStoreProvider.install();
        // Baselines are primed before launch so that requests sent during launch are counted.
        for (String key : new String[] { "kpi.1.0", "kpi.2.0", "kpi.4.0", "kpi.6.1", "kpi.6.2", "kpi.7.0", "kpi.8.0", "realtime.100301.1" }) {
            sent(key);
        }
        RingtoneLauncherActivity home = launchHome();
        TestSupport.idleUntil(() -> sent("kpi.7.0") == 1);
        assertEquals(1, sent("kpi.1.0"));
        ListView list = home.findViewById(R.id.besthot_listview);

        // Row 0's line plays its ringtone, row 1's call button sets a call ringtone, and row 2's
        // more button is tapped next.
        RowActionsTest.row(list, 0).findViewById(R.id.line_first_ll).performClick();
        TestSupport.idleUntil(() -> sent("kpi.2.0") == 1);
        RowActionsTest.row(list, 1).findViewById(R.id.rb_call_ll).performClick();
        // The click statistic comes from the adapter's worker, the setting's from another thread.
        TestSupport.idleUntil(() -> sent("realtime.100301.1") == 1 && sent("kpi.4.0") == 1);
        assertEquals(1, sent("kpi.4.0"));
        RowActionsTest.row(list, 2).findViewById(R.id.rb_more_ll).performClick();
        TestSupport.idleUntil(() -> sent("kpi.6.2") == 1);
        assertEquals(1, sent("kpi.6.1"));
        assertTrue(sent("kpi.8.0") > 0);

        // The first-install count is sent until it once gets through, then never again.
        open(RingtoneLauncherActivity.class, null);
        TestSupport.idleUntil(() -> sent("kpi.1.0") == 2);
        // settle lets any late request arrive before the test asserts that kpi.7.0 stayed at 1.
        TestSupport.settle();
        assertEquals(1, sent("kpi.7.0"));
    }
}
