/*
 * Builds a ringtone clip from a local audio file. onCreate posts read() to a worker looper, which
 * decodes the file with PcmAudio and hands progress and the result to the main-thread handler;
 * onRead then draws the peaks and clicks the auto-catch button to choose the first selection. The
 * selection is held in start and end (seconds) and is changed by the length buttons, marker drags,
 * key steps and held nudge buttons, all of which end in showSelection to lay out markers and
 * labels. Preview writes the selection to a wav file in the cache folder and plays it under a
 * fixed id. Save writes and records the clip on the worker, then returns to the main thread. Every
 * entry point checks audio for null because nothing is loaded until onRead sets it.
 */
package com.zaltatro.ringtone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.zaltatro.android.R;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.ringtone.app.RingtonePlaybackProxy;
import com.zaltatro.ringtone.database.RingtoneDatabase;
import com.zaltatro.ringtone.dialog2.AboutDialog;
import com.zaltatro.ringtone.dialog2.ReadFileDialog;
import com.zaltatro.ringtone.dialog2.SaveRingtoneDialog;
import com.zaltatro.ringtone.request.RingtoneApi;
import com.zaltatro.ringtone.util.PcmAudio;
import com.zaltatro.ringtone.util.ToastUtil;
import com.zaltatro.ringtone.widget.MarkerView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Makes a ringtone from a local song: reads the file, shows its waveform between the start and end
 * markers, selects 30/40/50 seconds, a free part or the loudest part, previews it and saves it as
 * a made ringtone.
 */
public class KGMusicMakeActivity extends KGMusicMakeBaseActivity implements MarkerView.MarkerListener {

	/**
	 * Width of one waveform peak and the size of one key step: 0.05 s gives 20 peaks per second of
	 * audio.
	 */
	private static final double FRAME_SECONDS = 0.05;
	/**
	 * Shortest selection moveTo allows between the two markers.
	 */
	private static final double MIN_SECONDS = 1;
	/**
	 * A held nudge button moves its marker 0.5 s every 150 ms, which is about 3.3 s for each
	 * second it is held.
	 */
	private static final double NUDGE_SECONDS = 0.5;
	private static final long NUDGE_REPEAT_MS = 150;
	/**
	 * Id the preview plays under; isPreviewing compares the player's current id with it to tell
	 * this screen's preview from other playback.
	 */
	private static final String PREVIEW_ID = "make_preview";

	/**
	 * Main-thread handler: worker results and dialog messages reach the UI through it, and
	 * onDestroy drops anything still queued on it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// SaveRingtoneDialog sends 1 with the name the user gave.
			if (msg.what == 1) {
				// The trimmed name later becomes the file name through RingtoneApi.toFileName.
				save(msg.obj.toString().trim());
			}
		}
	};
	/**
	 * Handler on the looper from getWorkerLooper; reading and saving run there, off the main
	 * thread, in the order they were posted.
	 */
	private Handler worker;
	private PcmAudio audio;
	private ReadFileDialog readDialog;
	private String songName;
	/**
	 * Selection bounds in seconds, read by showSelection, the preview and save.
	 */
	private double start;
	private double end;
	/** The length chosen with the 30/40/50 buttons; 0 for a free selection. */
	private int chosenLength = 30;
	/**
	 * Finger x and marker time at press; drags are measured from these so the marker follows the
	 * finger without drifting.
	 */
	private float pressX;
	private double pressSeconds;
	/**
	 * The button being held; nudge reads its id on every repeat.
	 */
	private View nudgeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		songName = getIntent().getStringExtra("songName");
		if (TextUtils.isEmpty(songName)) {
			// Strips the last extension from the file name: "song.mp3" gives "song", "a.b.mp3"
			// gives "a.b", and a name with no dot stays whole.
			songName = new File(filePath).getName().replaceFirst("\\.[^.]*$", "");
		}
		startMarker.setListener(this);
		endMarker.setListener(this);
		// secondsToPixels depends on the waveform's width, so markers are placed again whenever
		// its layout changes, including the first layout, when the width stops being 0.
		waveformView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				showSelection();
			}
		});
		worker = new Handler(getWorkerLooper());
		showLoading();
		// The dialog is shown before the read is posted, so progress updates always have a dialog
		// to reach.
		readDialog = new ReadFileDialog(this);
		readDialog.show();
		worker.post(new Runnable() {
			@Override
			public void run() {
				read();
			}
		});
	}

	/** Runs on the worker: reads the song, telling the progress dialog as it goes. */
	private void read() {
		PcmAudio read = null;
		try {
			read = PcmAudio.read(new File(filePath), new PcmAudio.ProgressListener() {
				@Override
				public void onProgress(final int percent) {
					// onProgress runs on the worker, so each percent is posted to the main thread
					// before it touches the dialog.
					handler.post(new Runnable() {
						@Override
						public void run() {
							readDialog.setProgress(percent);
						}
					});
				}
			});
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		final PcmAudio result = read;
		handler.post(new Runnable() {
			@Override
			public void run() {
				onRead(result);
			}
		});
	}

	private void onRead(PcmAudio result) {
		// The screen may have closed during a long read; its dialog and views are then left alone.
		if (isFinishing()) {
			return;
		}
		readDialog.dismiss();
		if (result == null) {
			new AboutDialog(this, "无法读取该文件，请换一首歌曲", "提示").show();
			return;
		}
		audio = result;
		waveformView.setWaveform(audio.peaks(FRAME_SECONDS), FRAME_SECONDS);
		hideLoading();
		// Clicks the auto-catch button so the first selection is made exactly as a user's tap
		// would make it.
		autoCatchButton.performClick();
	}

	@Override
	public boolean canSelectDuration(int duration) {
		if (audio == null) {
			return false;
		}
		// Refuses lengths longer than the song and shows a toast; the current selection stays as
		// it was.
		if (duration > audio.getDuration()) {
			ToastUtil.show(this, "歌曲不足" + duration + "秒", 0);
			return false;
		}
		chosenLength = duration;
		// Keeps start if the window fits, otherwise pulls it back: for a 200 s song with start 185
		// and 30 s, start becomes min(185, 170) = 170 and end becomes 200.
		start = Math.min(start, audio.getDuration() - duration);
		end = start + duration;
		showSelection();
		return true;
	}

	@Override
	public void onAutoCatchSelected() {
		if (audio == null) {
			return;
		}
		// Uses the chosen length, or the current free length when chosenLength is 0, capped at the
		// song: the initial 30 s on a 20 s song gives 20 s.
		double length = Math.min(chosenLength > 0 ? chosenLength : end - start, audio.getDuration());
		start = audio.loudestStart(length);
		end = start + length;
		showSelection();
	}

	@Override
	public void onButtonClicked(int id) {
		if (id == R.id.zoomIn) {
			waveformView.zoomIn();
			showSelection();
		} else if (id == R.id.zoomOut) {
			waveformView.zoomOut();
			showSelection();
		}
	}

	/** Plays the selection, or pauses it while it plays. */
	@Override
	public void onPauseClicked() {
		if (audio == null) {
			return;
		}
		// Pauses only when this preview is the current ringtone and the player reports the status
		// value checked here; otherwise the clip is rewritten and played from the start.
		if (isPreviewing() && RingtonePlaybackProxy.getPlayStatus() == 3) {
			RingtonePlaybackProxy.pause();
			pauseButton.setSelected(false);
			return;
		}
		// The same file is overwritten on every preview, so it always holds the current selection.
		File preview = new File(Constants.RING_CACHE_PATH, PREVIEW_ID + ".wav");
		try {
			preview.getParentFile().mkdirs();
			audio.writeWav(preview, start, end);
		} catch (IOException e) {
			ToastUtil.show(this, "试听失败", 0);
			return;
		}
		Ringtone ringtone = new Ringtone();
		ringtone.setId(PREVIEW_ID);
		ringtone.setTitle(songName);
		ringtone.setFilePath(preview.getAbsolutePath());
		ringtone.setPlayPath(preview.getAbsolutePath());
		RingtonePlaybackProxy.playNewRingtone(ringtone);
		pauseButton.setSelected(true);
	}

	private boolean isPreviewing() {
		return PREVIEW_ID.equals(RingtonePlaybackProxy.getRingtoneId());
	}

	@Override
	public void onSaveClicked() {
		if (audio == null) {
			return;
		}
		// Stops the preview before the name dialog so the pause button no longer shows it playing.
		if (isPreviewing()) {
			RingtonePlaybackProxy.stop();
			pauseButton.setSelected(false);
		}
		// The dialog posts message 1 with the entered name to handler, which calls save.
		new SaveRingtoneDialog(this, handler, songName).show();
	}

	/** Writes the selection into the made-ringtones folder, records it and shows the saved screen. */
	private void save(final String name) {
		// The bounds are copied before posting, so the saved clip is the selection at the moment
		// the name was confirmed, even if markers move while the worker writes.
		final double from = start;
		final double to = end;
		showLoading();
		worker.post(new Runnable() {
			@Override
			public void run() {
				File dir = new File(Constants.RING_MAKE_PATH);
				// The file name comes from the user's name, so saving twice with the same name
				// targets the same file.
				File file = new File(dir, RingtoneApi.toFileName(name) + ".wav");
				boolean saved = false;
				try {
					dir.mkdirs();
					audio.writeWav(file, from, to);
					Ringtone ringtone = new Ringtone();
					// The id is the current time in milliseconds, so each save gets a new id.
					ringtone.setId("make_" + System.currentTimeMillis());
					ringtone.setTitle(name);
					ringtone.setFilePath(file.getAbsolutePath());
					// Duration is rounded to whole seconds: 29.6 s is stored as 30.
					ringtone.setDuration((int) Math.round(to - from));
					ringtone.setExt("wav");
					RingtoneDatabase.deleteMadeByPath(KGMusicMakeActivity.this, file.getAbsolutePath());
					RingtoneDatabase.saveMadeRingtone(KGMusicMakeActivity.this, ringtone);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				final boolean done = saved;
				handler.post(new Runnable() {
					@Override
					public void run() {
						hideLoading();
						if (done) {
							startActivity(new Intent(KGMusicMakeActivity.this, SaveOKActivity.class));
							// Finishing this screen means back from the saved screen does not
							// return to the maker.
							finish();
						} else {
							ToastUtil.show(KGMusicMakeActivity.this, "保存失败", 0);
						}
					}
				});
			}
		});
	}

	/** The long-press buttons move a marker while they are held: 1 and 3 the start, 4 and 6 the end. */
	@Override
	public void OnDown(View v) {
		nudgeButton = v;
		// Removes any pending repeat first so that a second down event cannot start a second
		// repeat chain.
		handler.removeCallbacks(nudge);
		nudge.run();
	}

	@Override
	public void OnUp(View v) {
		handler.removeCallbacks(nudge);
	}

	private final Runnable nudge = new Runnable() {
		@Override
		public void run() {
			int id = nudgeButton.getId();
			// Buttons 1 and 4 step back and the others step forward; buttons 1 and 3 move the
			// start and the rest move the end.
			double step = id == R.id.mButton1 || id == R.id.mButton4 ? -NUDGE_SECONDS : NUDGE_SECONDS;
			if (id == R.id.mButton1 || id == R.id.mButton3) {
				moveTo(startMarker, start + step);
			} else {
				moveTo(endMarker, end + step);
			}
			// Posts itself again, so the marker keeps moving until OnUp or onDestroy removes it.
			handler.postDelayed(this, NUDGE_REPEAT_MS);
		}
	};

	/** Moves a marker to a time, keeping the selection at least MIN_SECONDS long: a free selection. */
	private void moveTo(MarkerView marker, double seconds) {
		if (audio == null) {
			return;
		}
		if (marker == startMarker) {
			// Keeps start between 0 and one second before the end: with end at 10, a request for
			// 9.7 gives 9.
			start = Math.max(0, Math.min(seconds, end - MIN_SECONDS));
		} else {
			// Keeps end between one second after the start and the song's length.
			end = Math.min(audio.getDuration(), Math.max(seconds, start + MIN_SECONDS));
		}
		// Any manual move makes the selection free, so a later auto-catch keeps the current length
		// instead of a button's length.
		chosenLength = 0;
		// A free selection is what the undefined-length button stands for.
		timeClickListener.onClick(undefinedTimeButton);
		showSelection();
	}

	/** Places the markers and lines at the selection and shows its times. */
	private void showSelection() {
		waveformView.setSelection(start, end);
		// Markers are centred on their time by subtracting half their width; lines put their left
		// edge at the time.
		place(startMarker, start, startMarker.getWidth() / 2);
		place(endMarker, end, endMarker.getWidth() / 2);
		place(startLine, start, 0);
		place(endLine, end, 0);
		startText.setText(time(start));
		stopText.setText(time(end));
		lengthText.setText(String.format(Locale.US, "%.1f秒", end - start));
	}

	private void place(View view, double seconds, int halfWidth) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		// Keeps the view inside the waveform: with width 1000, a 40 px marker at pixel 990 gives
		// 990 − 20 = 970, clamped to 960.
		int x = Math.max(0, Math.min(waveformView.getWidth() - view.getWidth(),
				waveformView.secondsToPixels(seconds) - halfWidth));
		// Layout params are reapplied only when the margin changed, which avoids a layout pass for
		// a marker that did not move.
		if (lp.leftMargin != x) {
			lp.leftMargin = x;
			view.setLayoutParams(lp);
		}
	}

	private static String time(double seconds) {
		// Formats as minutes, seconds and tenths: 75.36 s is 754 tenths, which gives "01:15.4".
		int tenths = (int) Math.round(seconds * 10);
		return String.format(Locale.US, "%02d:%02d.%d", tenths / 600, tenths / 10 % 60, tenths % 10);
	}

	@Override
	public void onMarkerPressed(MarkerView marker, float x) {
		pressX = x;
		pressSeconds = marker == startMarker ? start : end;
	}

	@Override
	public void onMarkerDragged(MarkerView marker, float x) {
		// Adds the finger's offset since the press to the pressed time's pixel, then converts back
		// to seconds.
		int from = waveformView.secondsToPixels(pressSeconds);
		moveTo(marker, waveformView.pixelsToSeconds(from + x - pressX));
	}

	@Override
	public void onMarkerReleased(MarkerView marker) {
	}

	@Override
	public void onMarkerStepLeft(MarkerView marker, int delta) {
		// Each key step moves the marker by delta frames of 0.05 s.
		moveTo(marker, (marker == startMarker ? start : end) - delta * FRAME_SECONDS);
	}

	@Override
	public void onMarkerStepRight(MarkerView marker, int delta) {
		moveTo(marker, (marker == startMarker ? start : end) + delta * FRAME_SECONDS);
	}

	@Override
	public void onMarkerCenterKey(MarkerView marker) {
	}

	@Override
	public void onMarkerKeyReleased() {
	}

	@Override
	public void onMarkerFocused(MarkerView marker) {
	}

	@Override
	public void onMarkerRedraw() {
	}

	@Override
	protected void onDestroy() {
		// Drops queued nudge repeats and posted read or save results so none of them run against a
		// destroyed screen.
		handler.removeCallbacksAndMessages(null);
		// Stops playback only when it is this screen's preview.
		if (isPreviewing()) {
			RingtonePlaybackProxy.stop();
		}
		if (readDialog != null) {
			readDialog.dismiss();
		}
		super.onDestroy();
	}
}
