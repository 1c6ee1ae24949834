/*
 * Opens the home screen through launchHome, then checks the tab labels in order and that the
 * recommend list holds one 20-row page of server rows, including a known title.
 */
package com.zaltatro.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltatro.android.R;
import com.zaltatro.ringtone.activity.RingtoneLauncherActivity;

import org.junit.Test;

import java.util.List;

/** The start: the launcher opens the home with its three tabs and the recommend list from the server. */
public class StartTest extends RingtoneTestBase {

    @Test
    public void launcherOpensHomeWithTabsAndHotList() {
        RingtoneLauncherActivity home = launchHome();

        // texts skips empty and invisible text views, so only the three tab labels remain.
        List<String> texts = TestSupport.texts(home.findViewById(R.id.main_radio_group));
        assertEquals(List.of("推荐", "铃声", "管理"), texts);
        // The first page of the first recommend category: 20 rows, the server's most played first.
        assertEquals(20, listRows(home, R.id.besthot_listview));
        assertTrue(TestSupport.texts(home.findViewById(R.id.besthot_listview)).contains("夏日海风"));
    }
}
