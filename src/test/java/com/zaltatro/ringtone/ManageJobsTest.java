/*
 * Drives the launcher through its manage tab to check the header's device ringtone titles, the
 * call-ringtone detail list, the ringtone history and the shutdown of list worker threads. Before
 * each test, deviceRingtones installs a fresh media store and sets a call and an alarm default.
 * The downloaded helper adds a ringtone file and its database record. openManageTab and
 * openHistory navigate and then wait until their screens have rows, and titleOf reads a device
 * default back from the media store. headerText and openHistory use home, so openManageTab or
 * launchHome must run before them.
 */
package com.zaltatro.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.framework.service.ringtone.KGRingtonePlaybackServiceUtil;
import com.zaltatro.ringtone.activity.RingtoneLauncherActivity;
import com.zaltatro.ringtone.database.RingtoneDatabase;
import com.zaltatro.ringtone.fragment.KGManageFragment;
import com.zaltatro.ringtone.fragment.KGPackTopicFragment;
import com.zaltatro.ringtone.fragment.KGRingtoneMainFragment;
import com.zaltatro.ringtone.fragment.ManageDetailFragment;
import com.zaltatro.ringtone.fragment.RingtoneHistoryFragment;
import com.zaltatro.ringtone.util.RingtonePrefs;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The manage tab's header, the per-type ringtone lists and the ringtone history. */
public class ManageJobsTest extends RingtoneTestBase {

    /**
     * Set by openManageTab or launchHome and read by headerText and openHistory, so those helpers
     * need one of these calls first.
     */
    private RingtoneLauncherActivity home;
    private Uri ocean;

    @Before
    public void deviceRingtones() throws IOException {
        // The provider has to be registered before mediaFile inserts through the content resolver
        // under MediaStore's authority.
        MediaStoreProvider.install();
        ocean = MediaStoreProvider.mediaFile("Ringtones", "海浪");
        // Only the call and alarm defaults are set, and the header test relies on this when it
        // expects select_music2 to be empty.
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, ocean);
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM, MediaStoreProvider.mediaFile("Alarms", "晨钟"));
    }

    /** A ringtone downloaded earlier: its file in the ringtone folder and its record. */
    private Ringtone downloaded(String id, String title) throws IOException {
        Ringtone ring = new Ringtone();
        ring.setId(id);
        ring.setTitle(title);
        // The file is named title_id.wav, for example 星空漫步_1005.wav, and mkdirs creates the
        // download folder if it does not exist yet.
        File file = new File(Constants.RINGTONE_DOWNLOAD_DIR, title + "_" + id + ".wav");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 64 zero bytes are written so the file exists and is not empty.
            out.write(new byte[64]);
        }
        ring.setFilePath(file.getAbsolutePath());
        // The URL holds the same local path as the file path.
        ring.setUrl(file.getAbsolutePath());
        // The record goes through the database so the screens that list downloads can find it, and
        // the returned object is what later assertions compare preferences against.
        RingtoneDatabase.saveDownloadedRingtone(app, ring);
        return ring;
    }

    private View openManageTab() {
        home = launchHome();
        ((ViewGroup) home.findViewById(R.id.main_radio_group)).getChildAt(2).performClick();
        View header = home.findViewById(R.id.call_view);
        // Waits until the header's first title is visible before the header is used.
        TestSupport.idleUntil(() -> shown(header.findViewById(R.id.select_music1)));
        return header.getRootView();
    }

    private String headerText(int id) {
        TextView text = home.findViewById(id);
        // A hidden view counts as no title, so an unset type reads as "".
        return shown(text) ? text.getText().toString() : "";
    }

    @Test
    public void headerShowsTheDevicesRingtonesAndTheColourRowFollowsTheSim() {
        openManageTab();
        assertEquals("海浪", headerText(R.id.select_music1));
        assertEquals("", headerText(R.id.select_music2));
        assertEquals("晨钟", headerText(R.id.select_music3));
        // Row counts subtract header views, because the adapter count includes them.
        ListView rows = home.findViewById(R.id.mListView);
        // No known SIM: the downloads row only.
        assertEquals(1, rows.getAdapter().getCount() - rows.getHeaderViewsCount());
        // Closing the screens first makes the next openManageTab build new views that read the SIM
        // set on the following line.
        closeScreens();

        // With this IMSI the list gains a second row, the one labelled 彩铃管理.
        setImsi("460001234567890");
        openManageTab();
        ListView cmm = home.findViewById(R.id.mListView);
        assertEquals(2, cmm.getAdapter().getCount() - cmm.getHeaderViewsCount());
        assertTrue(TestSupport.texts(cmm).contains("彩铃管理"));
    }

    @Test
    public void aTypesListMarksTheCurrentRingtoneAndATapSetsAnother() throws IOException {
        // The download should appear in the call-ringtone list ahead of the device's own ringtone.
        Ringtone song = downloaded("1005", "星空漫步");
        openManageTab();
        // Tapping the header opens ManageDetailFragment for calls, which is why the title is 来电铃声.
        home.findViewById(R.id.call_view).performClick();
        ManageDetailFragment detail = openStartedFragment(ManageDetailFragment.class);
        Activity screen = detail.getActivity();
        // Two rows are expected: the download and the current device ringtone.
        TestSupport.idleUntil(() -> listRows(screen, R.id.mListView) == 2);
        assertEquals("来电铃声", ((TextView) screen.findViewById(R.id.common_title_text)).getText().toString());
        ListView list = screen.findViewById(R.id.mListView);
        assertEquals("星空漫步", text(list, 0));
        assertEquals("海浪", text(list, 1));
        // The icon marks the current ringtone, which starts as 海浪 in row 1.
        assertFalse(shown(RowActionsTest.row(list, 0).findViewById(R.id.icon)));
        assertTrue(shown(RowActionsTest.row(list, 1).findViewById(R.id.icon)));

        // performItemClick takes an adapter position, so the header count is added to reach the
        // first real row.
        list.performItemClick(RowActionsTest.row(list, 0), list.getHeaderViewsCount(), 0);
        TestSupport.idleUntil(() -> "成功设置来电铃声".equals(lastToast()));
        assertEquals(song.getFilePath(), RingtonePrefs.getCallRingtone(app).getFilePath());
        // The list refreshes asynchronously, so the test waits before checking that the mark has
        // moved from row 1 to row 0.
        TestSupport.idleUntil(() -> shown(RowActionsTest.row(list, 0).findViewById(R.id.icon)));
        assertTrue(shown(RowActionsTest.row(list, 0).findViewById(R.id.icon)));
        assertFalse(shown(RowActionsTest.row(list, 1).findViewById(R.id.icon)));
        // The tap also hands ringtone 1005 to the playback service.
        assertEquals("1005", KGRingtonePlaybackServiceUtil.getRingtoneId());
        // The header on the same home activity picks up the new call ringtone title as well.
        TestSupport.idleUntil(() -> "星空漫步".equals(headerText(R.id.select_music1)));
        assertEquals("星空漫步", headerText(R.id.select_music1));
    }

    private static String text(ListView list, int position) {
        return ((TextView) RowActionsTest.row(list, position).findViewById(R.id.name)).getText().toString();
    }

    private Activity openHistory() {
        // The header's memory_view opens the history, and the wait ends once the list has at least
        // one row.
        home.findViewById(R.id.memory_view).performClick();
        Activity screen = openStartedFragment(RingtoneHistoryFragment.class).getActivity();
        TestSupport.idleUntil(() -> listRows(screen, R.id.besthot_listview) > 0);
        return screen;
    }

    @Test
    public void historyListsTheCurrentSetFirstThenEarlierSets() throws IOException {
        openManageTab();
        Activity first = openHistory();
        // Only the set from deviceRingtones exists at this point, so there is a single history
        // row.
        assertEquals(1, listRows(first, R.id.besthot_listview));
        ListView list = first.findViewById(R.id.besthot_listview);
        // The current set is labelled 当前铃声, and 静音 appears among its texts next to the two set
        // titles.
        assertEquals("当前铃声", ((TextView) RowActionsTest.row(list, 0).findViewById(R.id.pack_ringtone_title)).getText());
        assertTrue(TestSupport.texts(list).containsAll(java.util.List.of("海浪", "静音", "晨钟")));

        // Changing the call default creates a new history entry, so reopening the history lists 雨声
        // first and the older 海浪 set second.
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, MediaStoreProvider.mediaFile("Ringtones", "雨声"));
        Activity second = openHistory();
        assertEquals(2, listRows(second, R.id.besthot_listview));
        ListView both = second.findViewById(R.id.besthot_listview);
        assertEquals("雨声", ((TextView) RowActionsTest.row(both, 0).findViewById(R.id.ringtone_call_title)).getText());
        assertEquals("海浪", ((TextView) RowActionsTest.row(both, 1).findViewById(R.id.ringtone_call_title)).getText());

        // The earlier set's call ringtone plays, and the whole set can be made current again.
        View earlier = RowActionsTest.row(both, 1);
        // The tap on the older row's call line plays its call ringtone, and the test waits for
        // play status 3.
        earlier.findViewById(R.id.ringtone_call_line_first_ll).performClick();
        TestSupport.idleUntil(() -> Integer.valueOf(3).equals(KGRingtonePlaybackServiceUtil.getRingtonePlayStatus()));
        assertTrue(KGRingtonePlaybackServiceUtil.getRingtonePlayStatus() == 3);
        // One-key set restores the older set, whose toast names only call and alarm, and titleOf
        // confirms that the media store default is 海浪 again.
        earlier.findViewById(R.id.btn_one_key_set).performClick();
        assertEquals("成功设置来电、闹钟", lastToast());
        assertEquals("海浪", titleOf(RingtoneManager.TYPE_RINGTONE));
    }

    /** The list adapters' worker threads alive now. */
    private static long listWorkers() {
        // Counts threads named "activity worker:" followed by a word ending in Adapter or
        // Adapter2.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().matches("activity worker:\\w+Adapter2?")).count();
    }

    @Test
    public void closedScreensQuitTheirListWorkersAndTheTabGoesBackLikeTheBackKey() throws IOException {
        // The baseline is taken first, so threads left over from earlier tests are not counted.
        long before = listWorkers();
        downloaded("1005", "星空漫步");
        home = launchHome();
        // The second banner page opens the pack topic screen, which is one of the screens with a
        // list worker.
        HomeJobsTest.bannerPage(HomeJobsTest.bannerPager(home), 1).performClick();
        openStartedFragment(KGPackTopicFragment.class);
        ((ViewGroup) home.findViewById(R.id.main_radio_group)).getChildAt(2).performClick();
        TestSupport.idleUntil(() -> shown(home.findViewById(R.id.select_music1)));
        openHistory();
        home.findViewById(R.id.call_view).performClick();
        openStartedFragment(ManageDetailFragment.class);
        // Pack topic, home, history and detail screens are open, so at least four more workers
        // than the baseline are expected.
        assertTrue(listWorkers() >= before + 4);

        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so
        // position 2 finds the manage tab's fragment.
        KGManageFragment manage = (KGManageFragment) KGRingtoneMainFragment.instance.getFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.main_pager + ":2");
        // finish(false) on the manage tab must finish the home activity, as the back key does.
        manage.finish(false);
        assertTrue(home.isFinishing());

        closeScreens();
        // After every screen closes, the worker count must return to the baseline.
        TestSupport.idleUntil(() -> listWorkers() == before);
        assertEquals(before, listWorkers());
    }

    private String titleOf(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The default's URI ends in an id, so the provider matches by id, and moveToFirst expects
        // that row to be present.
        try (android.database.Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        }
    }
}
