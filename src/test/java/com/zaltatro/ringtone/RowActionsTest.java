/*
 * Taps the row buttons on the recommend tab's list opened by launchHome: play and stop, setting a
 * call tone, downloading with and without a network, and the downloads screen reached from the
 * third tab. After each click a test compares the row's Ringtone, read from the hot tab's adapter,
 * with the playback service, RingtonePrefs, RingtoneManager or RingtoneDatabase. row is shared
 * with SearchJobsTest to reach a row view in any list once that row has been scrolled into place.
 */
package com.zaltatro.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zaltatro.android.R;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.framework.service.ringtone.KGRingtonePlaybackServiceUtil;
import com.zaltatro.ringtone.activity.RingtoneLauncherActivity;
import com.zaltatro.ringtone.adapter.RingtoneRbtAdapter;
import com.zaltatro.ringtone.database.RingtoneDatabase;
import com.zaltatro.ringtone.fragment.KGRingtoneDownloadFragment;
import com.zaltatro.ringtone.util.RingtonePrefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Play, set as call/SMS/alarm tone and download on an online list, and the downloads screen. */
public class RowActionsTest extends RingtoneTestBase {

    private RingtoneLauncherActivity home;
    private ListView list;

    @Before
    public void openHotList() {
        // Installed before launchHome, so it is in place before any screen starts.
        MediaStoreProvider.install();
        home = launchHome();
        list = home.findViewById(R.id.besthot_listview);
    }

    /** The row view of the list position (rows count from 0 after the header). */
    static View row(ListView list, int position) {
        // setSelection counts header views, so the position is shifted past them. Child views are
        // indexed from the first visible position. Example: with one header, position 1 selects 2,
        // and if the first visible position becomes 2 the row is child 0.
        list.setSelection(position + list.getHeaderViewsCount());
        // If layout does not bring the row into view within ten seconds, the computed index can
        // fall outside the children, and getChildAt then gives null.
        TestSupport.idleUntil(() -> list.getFirstVisiblePosition() <= position + list.getHeaderViewsCount());
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    private Ringtone ringAt(int position) {
        // Positions count rows from 0, as row() does, so ringAt(n) and row(list, n) name the same
        // entry.
        return ((RingtoneRbtAdapter) HomeJobsTest.hotTab().ringtoneAdapter).getRingtones().get(position);
    }

    @Test
    public void aTapPlaysTheRowAnotherTapStopsItAndAnotherRowTakesOver() {
        Ringtone first = ringAt(0);
        row(list, 0).findViewById(R.id.line_first_ll).performClick();
        // Playback starts through the service, so the state is polled rather than read at once.
        TestSupport.idleUntil(() -> first.getPlayState() == 1);
        assertEquals(1, first.getPlayState());
        assertEquals(first.getId(), KGRingtonePlaybackServiceUtil.getRingtoneId());

        row(list, 0).findViewById(R.id.line_first_ll).performClick();
        // The second tap is asserted without waiting, so the change happens on the click itself.
        assertEquals(6, first.getPlayState());
        assertEquals(Integer.valueOf(0), KGRingtonePlaybackServiceUtil.getRingtonePlayStatus());

        Ringtone second = ringAt(1);
        row(list, 1).findViewById(R.id.line_first_ll).performClick();
        TestSupport.idleUntil(() -> second.getPlayState() == 1);
        assertEquals(1, second.getPlayState());
        // Starting a second row puts the first back to 0, so only one ringtone is in a playing
        // state at a time.
        assertEquals(0, first.getPlayState());
    }

    @Test
    public void settingACallToneDownloadsItFirstThenMakesItTheSystemDefault() {
        Ringtone ring = ringAt(0);
        row(list, 0).findViewById(R.id.rb_call_ll).performClick();
        // The tone is downloaded before it is set, so the toast is awaited rather than read at
        // once.
        TestSupport.idleUntil(() -> "成功设置来电铃声".equals(lastToast()));
        assertEquals("成功设置来电铃声", lastToast());

        File file = new File(Constants.RINGTONE_DOWNLOAD_DIR, "夏日海风_1001.wav");
        assertTrue(file.isFile());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(uri);
        assertEquals(ring.getTitle(), RingtonePrefs.getCallRingtone(app).getTitle());
        assertEquals(file.getAbsolutePath(), RingtonePrefs.getCallRingtone(app).getFilePath());
        // The SMS and alarm tones are left as they were.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void downloadLandsInTheRingtoneFolderAndASecondTapSaysItIsThere() {
        row(list, 1).findViewById(R.id.rb_more_ll).performClick();
        // This toast is asserted straight after the click, before any download work runs. The
        // completion toast comes later.
        assertEquals("已成功加入【已下载】", lastToast());
        TestSupport.idleUntil(() -> "“清晨鸟鸣”完成下载".equals(lastToast()));
        assertEquals("“清晨鸟鸣”完成下载", lastToast());
        // 1002 is the id of the second row, the one just clicked.
        Ringtone stored = RingtoneDatabase.getDownloadedRingtone(app, "1002");
        assertEquals(1, stored.getDownloadStatus());
        assertTrue(new File(stored.getFilePath()).isFile());
        // Comparing the parent shows that the file sits directly in RINGTONE_DOWNLOAD_DIR, not in
        // a subfolder.
        assertEquals(new File(Constants.RINGTONE_DOWNLOAD_DIR).getAbsolutePath(), new File(stored.getFilePath()).getParent());

        // Tapping an already stored ringtone gives a different toast at once, with no wait.
        row(list, 1).findViewById(R.id.rb_more_ll).performClick();
        assertEquals("铃声已经存在【已下载】", lastToast());
    }

    @Test
    public void withoutANetworkNothingIsDownloadedAndTheUserIsTold() {
        // Only the active network is cleared and the server still answers, so the refusal has to
        // come from the app's own network check.
        setNetwork(false);
        row(list, 2).findViewById(R.id.rb_more_ll).performClick();
        assertEquals("未找到可用的网络连接", lastToast());
        assertNull(RingtoneDatabase.getDownloadedRingtone(app, "1003"));
    }

    @Test
    public void downloadsScreenPlaysSetsDeletesAndOpensSoundSettings() {
        row(list, 1).findViewById(R.id.rb_more_ll).performClick();
        // Waits until the database holds the download, so the downloads screen will have exactly
        // one row.
        TestSupport.idleUntil(() -> RingtoneDatabase.getDownloadedRingtone(app, "1002") != null);

        ((ViewGroup) home.findViewById(R.id.main_radio_group)).getChildAt(2).performClick();
        ListView manage = home.findViewById(R.id.mListView);
        // More than one child means the manage list has laid out something after its header.
        TestSupport.idleUntil(() -> manage.getChildCount() > 1);
        manage.getChildAt(manage.getHeaderViewsCount()).findViewById(R.id.color_one).performClick();
        // The downloads fragment is started in a new host activity, which Robolectric does not
        // launch, so openStartedFragment opens it.
        KGRingtoneDownloadFragment downloads = openStartedFragment(KGRingtoneDownloadFragment.class);
        Activity screen = downloads.getActivity();
        TestSupport.idleUntil(() -> listRows(screen, R.id.topic_rintone_listview) == 1);
        ListView rows = screen.findViewById(R.id.topic_rintone_listview);
        assertTrue(TestSupport.texts(rows).contains("清晨鸟鸣"));

        row(rows, 0).findViewById(R.id.line_first_ll).performClick();
        // The id is compared with 1002 because that is the hot-list row downloaded above.
        TestSupport.idleUntil(() -> "1002".equals(KGRingtonePlaybackServiceUtil.getRingtoneId()));
        assertEquals("1002", KGRingtonePlaybackServiceUtil.getRingtoneId());

        row(rows, 0).findViewById(R.id.rb_sms_ll).performClick();
        TestSupport.idleUntil(() -> "成功设置通知铃声".equals(lastToast()));
        // RingtoneManager has no separate SMS type, so the SMS button is checked through the
        // NOTIFICATION default.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        screen.findViewById(R.id.ring_open_sys_setting).performClick();
        Intent settings = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals("com.android.settings.SoundSettings", settings.getComponent().getClassName());

        // The path is read before deleting, because the record is gone afterwards.
        File file = new File(RingtoneDatabase.getDownloadedRingtone(app, "1002").getFilePath());
        row(rows, 0).findViewById(R.id.rb_delete_ll).performClick();
        // Deletion waits for the confirmation dialog, and its OK button carries it out.
        ShadowDialog.getLatestDialog().findViewById(R.id.ringtone_common_dialog_btn_ok).performClick();
        TestSupport.idleUntil(() -> listRows(screen, R.id.topic_rintone_listview) == 0);
        assertEquals(0, listRows(screen, R.id.topic_rintone_listview));
        assertFalse(file.exists());
        assertNull(RingtoneDatabase.getDownloadedRingtone(app, "1002"));
        assertEquals("删除成功", lastToast());
    }
}
