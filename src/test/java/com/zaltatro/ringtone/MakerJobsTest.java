/*
 * Tests the ringtone maker from picking a song to saving it. It writes real WAV files into the
 * public music folder and opens KGMusicMakeActivity with an ACTION_EDIT intent on a file. The
 * selection is driven by button clicks and by raw touch events on the markers. The maker's view
 * fields are read directly, and results are checked in the made-ringtone folder, RingtoneDatabase,
 * the preview cache file and the toasts. Sizes are predictable because the output is a WAV with a
 * 44-byte header: 30 seconds of 16-bit mono at 8000 samples a second gives 44 + 480000 bytes.
 */
package com.zaltatro.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.ringtone.activity.KGMusicMakeActivity;
import com.zaltatro.ringtone.activity.RingtoneLauncherActivity;
import com.zaltatro.ringtone.activity.SaveOKActivity;
import com.zaltatro.ringtone.app.RingtonePlaybackProxy;
import com.zaltatro.ringtone.database.RingtoneDatabase;
import com.zaltatro.ringtone.fragment.KGRingtoneDownloadFragment;
import com.zaltatro.ringtone.fragment.KGSelectMusicFragment;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The ringtone maker: picking a local song, selecting a part of it, previewing and saving it. */
public class MakerJobsTest extends RingtoneTestBase {

    /**
     * Samples per second of every generated WAV; the expected file sizes below are computed from
     * it.
     */
    private static final int RATE = 8000;

    private static File musicDir() {
        // The folder is created if missing, so the WAV files can be written into it.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        dir.mkdirs();
        return dir;
    }

    /** A 16-bit mono WAV of a 440 Hz tone, quiet except from loudFrom to loudTo seconds. */
    private static File wav(String name, int seconds, int loudFrom, int loudTo) throws IOException {
        File file = new File(musicDir(), name);
        int count = seconds * RATE;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // DataOutputStream writes big-endian, so every header number is byte-reversed to get
            // the little-endian layout WAV uses.
            out.writeBytes("RIFF");
            // The RIFF size counts everything after its own 8 bytes, that is 36 header bytes plus
            // the data; 60 seconds gives 480000 samples, 960000 data bytes and a RIFF size of
            // 960036.
            out.writeInt(Integer.reverseBytes(36 + count * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeInt(Integer.reverseBytes(0x00010001));
            out.writeInt(Integer.reverseBytes(RATE));
            // The byte rate is two bytes per second per sample, since each mono sample is 16 bits.
            out.writeInt(Integer.reverseBytes(RATE * 2));
            out.writeInt(Integer.reverseBytes(0x00100002));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(count * 2));
            for (int i = 0; i < count; i++) {
                // Samples from loudFrom up to but not including loudTo seconds get amplitude 20000
                // and the rest get 1000. For 晴天 with 25 to 55, samples 200000 through 439999 are
                // loud.
                int amplitude = i >= loudFrom * RATE && i < loudTo * RATE ? 20000 : 1000;
                // Each sine sample is scaled, cast to short and byte-reversed just like the header
                // fields.
                out.writeShort(Short.reverseBytes((short) (amplitude * Math.sin(2 * Math.PI * 440 * i / RATE))));
            }
        }
        return file;
    }

    private KGMusicMakeActivity openMaker(File song) {
        // The intent carries the song's file URI and is aimed explicitly at the maker.
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(song)).setClass(app, KGMusicMakeActivity.class);
        KGMusicMakeActivity maker = open(KGMusicMakeActivity.class, intent);
        // Returns once the length text is filled, meaning the file was read, or once an error
        // dialog with an OK button is up, so the unreadable-file test can use the same helper.
        TestSupport.idleUntil(() -> maker.lengthText.getText().length() > 0 || ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_ok) != null);
        return maker;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The touch lands at y 5 and the given x. The event is recycled after dispatch because
        // MotionEvent.obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 5, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void songFromThePickerIsCutSavedAndListedInTheDownloads() throws Exception {
        MediaStoreProvider.install();
        wav("晴天.wav", 60, 25, 55);
        wav("Apple.wav", 10, 0, 10);
        // A file that is not audio, which the picker must leave out of its two rows.
        new File(musicDir(), "notes.txt").createNewFile();

        RingtoneLauncherActivity home = launchHome();
        home.findViewById(R.id.common_title_action).performClick();
        Activity picker = openStartedFragment(KGSelectMusicFragment.class).getActivity();
        TestSupport.idleUntil(() -> listRows(picker, R.id.mListView) == 2);
        ListView list = picker.findViewById(R.id.mListView);
        // Rows are ordered by their index letter: Apple comes first, and 晴天 shows Q as its alpha
        // header.
        assertEquals("Apple", text(RowActionsTest.row(list, 0).findViewById(R.id.name)));
        assertEquals("晴天", text(RowActionsTest.row(list, 1).findViewById(R.id.name)));
        assertEquals("Q", text(RowActionsTest.row(list, 1).findViewById(R.id.alpha)));
        assertTrue(shown(picker.findViewById(R.id.mSideBar)));

        list.performItemClick(RowActionsTest.row(list, 1), 1, 1);
        KGMusicMakeActivity maker = openStartedActivity(KGMusicMakeActivity.class);
        TestSupport.idleUntil(() -> maker.lengthText.getText().length() > 0);
        // The loudest 30 seconds are picked first.
        assertEquals("00:25.0", text(maker.startText));
        // With the loud part at 25 to 55 seconds, the automatic selection covers exactly that
        // span.
        assertEquals("00:55.0", text(maker.stopText));
        assertEquals("30.0秒", text(maker.lengthText));
        assertTrue(maker.autoCatchButton.isSelected());

        maker.saveButton.performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        // The save dialog suggests the song's own name before the user changes it.
        assertEquals("晴天", ((EditText) save.findViewById(R.id.search_view_mEditText)).getText().toString());
        ((EditText) save.findViewById(R.id.search_view_mEditText)).setText("我的铃声");
        save.findViewById(R.id.ringtone_common_dialog_btn_ok).performClick();
        // Saving finishes the maker; isFinishing is polled until it turns true.
        TestSupport.idleUntil(maker::isFinishing);

        File made = new File(Constants.RING_MAKE_PATH, "我的铃声.wav");
        // Exactly 30 seconds are written: 44 + 30 × 8000 × 2 = 480044 bytes.
        assertEquals(44 + 30 * RATE * 2, made.length());
        Ringtone stored = RingtoneDatabase.getMadeRingtones(app).get(0);
        assertEquals("我的铃声", stored.getTitle());
        assertEquals(made.getAbsolutePath(), stored.getFilePath());
        // The stored duration is in whole seconds.
        assertEquals(30, stored.getDuration());

        SaveOKActivity saved = openStartedActivity(SaveOKActivity.class);
        saved.findViewById(R.id.ring_navigate_download_page).performClick();
        Activity downloads = openStartedFragment(KGRingtoneDownloadFragment.class).getActivity();
        TestSupport.idleUntil(() -> listRows(downloads, R.id.topic_rintone_listview) == 1);
        ListView rows = downloads.findViewById(R.id.topic_rintone_listview);
        // The downloads list includes made ringtones, and its call-ringtone button works on them
        // as well.
        assertTrue(TestSupport.texts(rows).contains("我的铃声"));
        RowActionsTest.row(rows, 0).findViewById(R.id.rb_call_ll).performClick();
        TestSupport.idleUntil(() -> "成功设置来电铃声".equals(lastToast()));
        assertEquals("成功设置来电铃声", lastToast());
    }

    @Test
    public void anEmptyMusicFolderSaysThereIsNoMusic() {
        RingtoneLauncherActivity home = launchHome();
        home.findViewById(R.id.common_title_action).performClick();
        Activity picker = openStartedFragment(KGSelectMusicFragment.class).getActivity();
        // With no audio files the list shows an empty-state text, yet listRows counts 0, so that
        // text is not a data row.
        TestSupport.idleUntil(() -> TestSupport.texts(picker.findViewById(R.id.mListView)).contains("暂未发现音乐"));
        assertEquals(0, listRows(picker, R.id.mListView));
        assertFalse(shown(picker.findViewById(R.id.mSideBar)));

        // The letter hint floats in a window of its own, which goes with the screen.
        ShadowWindowManagerImpl windows = Shadow.extract(picker.getSystemService(Context.WINDOW_SERVICE));
        assertTrue(windows.getViews().stream().anyMatch(v -> v instanceof TextView));
        closeScreens();
        assertFalse(windows.getViews().stream().anyMatch(v -> v instanceof TextView));
    }

    @Test
    public void lengthsLongerThanTheSongAreRefusedAndDraggingMakesAFreeSelection() throws Exception {
        KGMusicMakeActivity maker = openMaker(wav("短歌.wav", 35, 0, 35));
        // A 35-second song still opens with a 30-second selection.
        assertEquals("30.0秒", text(maker.lengthText));

        maker.fortySecondButton.performClick();
        // 40 seconds exceed the 35-second song, so the length stays at 30 and the button stays
        // unselected.
        assertEquals("歌曲不足40秒", lastToast());
        assertEquals("30.0秒", text(maker.lengthText));
        assertFalse(maker.fortySecondButton.isSelected());

        // Dragging the end marker a third of the view to the left takes about 11.7 of the 35 seconds off.
        float x = maker.endMarker.getLeft();
        touch(maker.endMarker, MotionEvent.ACTION_DOWN, x);
        touch(maker.endMarker, MotionEvent.ACTION_MOVE, x - maker.waveformView.getWidth() / 3f);
        touch(maker.endMarker, MotionEvent.ACTION_UP, x - maker.waveformView.getWidth() / 3f);
        double length = Double.parseDouble(text(maker.lengthText).replace("秒", ""));
        // The expected length is 30 − 35/3 ≈ 18.3 seconds, allowed within 0.3.
        assertEquals(30 - 35 / 3.0, length, 0.3);
        assertTrue(maker.undefinedTimeButton.isSelected());
        assertFalse(maker.autoCatchButton.isSelected());

        // Holding "start +" moves the start on until it is let go.
        touch(maker.longPressButton3, MotionEvent.ACTION_DOWN, 1);
        // A start text no longer beginning "00:0" means the start has passed ten seconds.
        TestSupport.idleUntil(() -> !text(maker.startText).startsWith("00:0"));
        touch(maker.longPressButton3, MotionEvent.ACTION_UP, 1);
        String start = text(maker.startText);
        // After the release and settling, the start must not move on, which shows ACTION_UP stops
        // the repeat.
        TestSupport.settle();
        assertEquals(start, text(maker.startText));
    }

    @Test
    public void pauseButtonPreviewsTheSelectionAndPausesIt() throws Exception {
        KGMusicMakeActivity maker = openMaker(wav("试听.wav", 40, 5, 10));
        maker.pauseButton.performClick();
        assertEquals(3, RingtonePlaybackProxy.getPlayStatus());
        // The preview is written as a separate 30-second WAV in the cache folder, of the same 44 +
        // 30 × 8000 × 2 bytes.
        assertEquals(44 + 30 * RATE * 2, new File(Constants.RING_CACHE_PATH, "make_preview.wav").length());
        maker.pauseButton.performClick();
        assertEquals(6, RingtonePlaybackProxy.getPlayStatus());
    }

    @Test
    public void mp3SongsAreReadWholeWhenShorterThanTheLength() throws Exception {
        File song = new File(musicDir(), "short.mp3");
        // getResourceAsStream returns null if the resource is absent, which would make Files.copy
        // throw.
        try (InputStream in = getClass().getResourceAsStream("/maker/short.mp3")) {
            Files.copy(in, song.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        KGMusicMakeActivity maker = openMaker(song);
        assertEquals("00:00.0", text(maker.startText));
        // For a song shorter than 30 seconds the whole file is selected, so the length matches the
        // waveform's duration within 0.06.
        assertEquals(maker.waveformView.getDuration(), Double.parseDouble(text(maker.lengthText).replace("秒", "")), 0.06);
        assertTrue(maker.waveformView.getDuration() > 1);
    }

    @Test
    public void anUnreadableFileIsExplainedAndClosesTheMaker() throws Exception {
        File song = new File(musicDir(), "坏文件.mp3");
        // Plain text under an .mp3 name cannot be decoded, so openMaker returns on the error
        // dialog.
        Files.write(song.toPath(), "not a song".getBytes("UTF-8"));
        KGMusicMakeActivity maker = openMaker(song);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("无法读取该文件，请换一首歌曲", text(about.findViewById(R.id.search_view_mEditText)));
        about.findViewById(R.id.common_dialog_btn_ok).performClick();
        assertTrue(maker.isFinishing());
    }

    @Test
    public void anEmptyNameIsRefusedAndCancellingAsksFirst() throws Exception {
        KGMusicMakeActivity maker = openMaker(wav("名字.wav", 31, 0, 31));
        maker.saveButton.performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.search_view_mEditText)).setText("");
        // An empty name is refused by a toast, and the dialog stays open for another try.
        save.findViewById(R.id.ringtone_common_dialog_btn_ok).performClick();
        assertEquals("请输入铃声名称", lastToast());
        assertTrue(save.isShowing());
        save.findViewById(R.id.ringtone_common_dialog_btn_cancel).performClick();
        // Cancelling the name dialog saves nothing.
        assertEquals(0, RingtoneDatabase.getMadeRingtones(app).size());

        // Cancelling the maker asks first: the dialog's cancel keeps it open, and only its OK
        // finishes it.
        maker.cancelButton.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("确定放弃制作铃声吗？", text(ask.findViewById(R.id.promote_text)));
        ask.findViewById(R.id.ringtone_common_dialog_btn_cancel).performClick();
        assertFalse(maker.isFinishing());
        maker.cancelButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ringtone_common_dialog_btn_ok).performClick();
        assertTrue(maker.isFinishing());
    }
}
