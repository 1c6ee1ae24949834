/*
 * Opens the pack category list from the ringtones tab and drives the buttons on a pack row. Each
 * row holds a call, an SMS and an alarm ringtone. Results are checked through the playback
 * service, RingtonePrefs, the media store defaults, RingtoneDatabase, alert dialogs and toasts.
 * The tests also cover a VIP-only pack, a one-key set with and without a network, and carrier
 * marks that depend on the IMSI set before the list opens. A fresh media store is installed before
 * each test, so setting a default has rows to point at.
 */
package com.zaltatro.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.RingtoneManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.framework.service.ringtone.KGRingtonePlaybackServiceUtil;
import com.zaltatro.ringtone.activity.RingtoneLauncherActivity;
import com.zaltatro.ringtone.database.RingtoneDatabase;
import com.zaltatro.ringtone.fragment.PackRingtoneListFragment;
import com.zaltatro.ringtone.util.RingtonePrefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The pack rows: play, set and download each ringtone, one-key set, and the carrier marks. */
public class PackJobsTest extends RingtoneTestBase {

    @Before
    public void mediaStore() {
        // Setting a device default through the app needs the media store provider to be present.
        MediaStoreProvider.install();
    }

    /** The pack category's list: home, ringtones tab, the pack tile. */
    private ListView openPackList() {
        RingtoneLauncherActivity home = launchHome();
        ((ViewGroup) home.findViewById(R.id.main_radio_group)).getChildAt(1).performClick();
        TestSupport.idleUntil(() -> shown(home.findViewById(R.id.main_linearlayout)));
        home.findViewById(R.id.color_classify_iv_five).performClick();
        Activity screen = openStartedFragment(PackRingtoneListFragment.class).getActivity();
        // The test waits for exactly five pack rows before returning the list.
        TestSupport.idleUntil(() -> listRows(screen, R.id.besthot_listview) == 5);
        return screen.findViewById(R.id.besthot_listview);
    }

    @Test
    public void eachRingtoneOfAPackPlaysSetsAndDownloads() {
        ListView packs = openPackList();
        View pack = RowActionsTest.row(packs, 0);
        // The play button on the SMS line of the first pack plays ringtone 2002.
        pack.findViewById(R.id.ringtone_sms_line_first_ll).performClick();
        TestSupport.idleUntil(() -> Integer.valueOf(3).equals(KGRingtonePlaybackServiceUtil.getRingtonePlayStatus()));
        assertEquals("2002", KGRingtonePlaybackServiceUtil.getRingtoneId());

        // The alarm button on the call line sets that call ringtone, 心动来电, as the alarm in the
        // preferences and as a device default.
        pack.findViewById(R.id.ringtone_call_rb_alarm_ll).performClick();
        TestSupport.idleUntil(() -> "成功设置闹钟铃声".equals(lastToast()));
        assertEquals("成功设置闹钟铃声", lastToast());
        assertEquals("心动来电", RingtonePrefs.getAlarmRingtone(app).getTitle());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // The more button on the alarm line downloads 晨光闹钟, and its record then has download
        // status 1.
        pack.findViewById(R.id.ringtone_alarm_rb_more_ll).performClick();
        TestSupport.idleUntil(() -> "“晨光闹钟”完成下载".equals(lastToast()));
        assertEquals(1, RingtoneDatabase.getDownloadedRingtone(app, "2003").getDownloadStatus());
    }

    @Test
    public void aRingtoneThatIsNotFreeAsksForVip() {
        ListView packs = openPackList();
        View pack = RowActionsTest.row(packs, 1);
        // The second pack's SMS ringtone is VIP-only, so play shows a dialog instead of starting
        // playback. The message is read from the latest dialog, or is null if no dialog was shown.
        pack.findViewById(R.id.ringtone_sms_line_first_ll).performClick();
        assertEquals("该铃声为VIP专享，开通VIP后即可使用",
                ShadowAlertDialog.getShownDialogs().isEmpty() ? null
                        : org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse("2005".equals(KGRingtonePlaybackServiceUtil.getRingtoneId()));

        // The set and more buttons on the same line are refused as well, and settle lets any
        // background work finish before the test checks that nothing was stored.
        pack.findViewById(R.id.ringtone_sms_rb_call_ll).performClick();
        pack.findViewById(R.id.ringtone_sms_rb_more_ll).performClick();
        TestSupport.settle();
        assertNull(RingtoneDatabase.getDownloadedRingtone(app, "2005"));
        assertNull(RingtonePrefs.getCallRingtone(app));
    }

    @Test
    public void oneKeySetDownloadsThePackAndSetsAllThreeTones() {
        ListView packs = openPackList();
        // One-key set downloads all three ringtones of the first pack and sets each type, and the
        // toast lists all three.
        RowActionsTest.row(packs, 0).findViewById(R.id.btn_one_key_set).performClick();
        TestSupport.idleUntil(() -> "成功设置来电、通知、闹钟铃声".equals(lastToast()));
        assertEquals("成功设置来电、通知、闹钟铃声", lastToast());
        assertEquals("心动来电", RingtonePrefs.getCallRingtone(app).getTitle());
        assertEquals("甜蜜短信", RingtonePrefs.getMessageRingtone(app).getTitle());
        assertEquals("晨光闹钟", RingtonePrefs.getAlarmRingtone(app).getTitle());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void oneKeySetWithoutANetworkSetsNothing() {
        ListView packs = openPackList();
        // The network is switched off only after the list has loaded, so the failure comes from
        // the one-key set itself and its toast shows straight away.
        setNetwork(false);
        RowActionsTest.row(packs, 0).findViewById(R.id.btn_one_key_set).performClick();
        assertEquals("未找到可用的网络连接", lastToast());
        TestSupport.settle();
        assertNull(RingtonePrefs.getCallRingtone(app));
        // Neither a call preference nor a database record for call ringtone 2001 may exist.
        assertNull(RingtoneDatabase.getRingtoneById(app, "2001"));
    }

    @Test
    public void carrierMarksFollowTheSim() {
        // The IMSI is set before openPackList, so the list is built with that carrier's marks.
        setImsi("460001234567890");
        View pack = RowActionsTest.row(openPackList(), 0);
        // China Mobile: the call ringtone (a China Mobile tone) can be ordered, the SMS one cannot.
        assertEquals("彩铃", ((TextView) pack.findViewById(R.id.sms_rbt_text)).getText().toString());
        assertTrue(pack.findViewById(R.id.ringtone_call_rb_rbt_ll).isEnabled());
        assertFalse(pack.findViewById(R.id.ringtone_sms_rb_rbt_ll).isEnabled());
        assertTrue(shown(pack.findViewById(R.id.img_call_state_tag)));
        // The screens are closed so that the next openPackList builds new rows that read the new
        // IMSI.
        closeScreens();

        // With this IMSI the call line is labelled 炫铃, and only the SMS order button is enabled.
        setImsi("460011234567890");
        pack = RowActionsTest.row(openPackList(), 0);
        assertEquals("炫铃", ((TextView) pack.findViewById(R.id.call_rbt_text)).getText().toString());
        assertFalse(pack.findViewById(R.id.ringtone_call_rb_rbt_ll).isEnabled());
        assertTrue(pack.findViewById(R.id.ringtone_sms_rb_rbt_ll).isEnabled());
        closeScreens();

        // With this IMSI the call line's order button is not shown at all.
        setImsi("460031234567890");
        pack = RowActionsTest.row(openPackList(), 0);
        assertFalse(shown(pack.findViewById(R.id.ringtone_call_rb_rbt_ll)));
    }
}
