/*
 * Queues ringtone downloads on one background thread, streams each into a temporary file that is
 * renamed into place, and records the result in the database. It also broadcasts the outcome and
 * then either calls the task's listener or applies a pending ringtone setting. The static progress
 * map is shared with readers such as getProgress and is the only record of which ringtones are
 * queued. addTask must run before a download exists, and removeTask only affects tasks that have
 * not started yet.
 */
package com.zaltatro.ringtone.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.ringtone.database.RingtoneDatabase;
import com.zaltatro.ringtone.entity.DownloadProgress;
import com.zaltatro.ringtone.util.RingtoneSettingNotifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads ringtones one after another into the ringtone folder, keeps each one's progress,
 * records finished downloads in the database and tells the screens by the "load_down" broadcast
 * (download state 1 done, 12 failed).
 */
public class DownloadManager {

	public static final String ACTION_LOAD_DOWN = "com.zaltatro.android.ringtone.load_down";
	public static final String EXTRA_DOWN_STATE = "com.zaltatro.android.ringtone.down_state";
	public static final int STATE_DONE = 1;
	public static final int STATE_FAILED = 12;

	/**
	 * One thread, so downloads run strictly one at a time in the order they were queued.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Keyed by ringtone id. A ConcurrentHashMap because callers read and write it while the
	 * executor thread runs.
	 */
	private static final Map<String, DownloadProgress> progresses = new ConcurrentHashMap<String, DownloadProgress>();

	/** Queues the task; a ringtone already waiting or downloading is not queued twice. */
	public static void addTask(final DownloadTask task) {
		final String id = task.getRingtoneId();
		// Only a WAITING or DOWNLOADING entry blocks a new task. A FINISHED or FAILED entry is
		// replaced, so a failed ringtone can be queued again.
		DownloadProgress running = progresses.get(id);
		if (running != null && (running.getStatus() == DownloadProgress.STATUS_WAITING
				|| running.getStatus() == DownloadProgress.STATUS_DOWNLOADING)) {
			return;
		}
		final DownloadProgress progress = new DownloadProgress();
		// The entry goes in before the job is queued, so a second addTask made at once already
		// sees WAITING.
		progresses.put(id, progress);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Identity check: if removeTask dropped the entry, or a later addTask replaced it,
				// this queued job does nothing.
				if (progresses.get(id) == progress) {
					download(task, progress);
				}
			}
		});
	}

	public static DownloadProgress getProgress(String id) {
		return id == null ? null : progresses.get(id);
	}

	/** Forgets the ringtone's download; one still waiting does not start. */
	public static void removeTask(String id) {
		if (id != null) {
			progresses.remove(id);
		}
	}

	private static void download(DownloadTask task, DownloadProgress progress) {
		// Uses the application context instead of the activity itself; a task with no activity
		// falls back to the common application's context.
		Context context = task.getActivity() != null ? task.getActivity().getApplicationContext()
				: KGCommonApplication.getContext();
		Ringtone ring = task.getRingtone();
		progress.setStatus(DownloadProgress.STATUS_DOWNLOADING);
		try {
			File file = save(ring, progress);
			// The path and download status are set on the ringtone before it is saved, so the
			// database row and the broadcast both carry the local file.
			ring.setFilePath(file.getAbsolutePath());
			ring.setDownloadStatus(1);
			RingtoneDatabase.saveDownloadedRingtone(context, ring);
			progress.setStatus(DownloadProgress.STATUS_FINISHED);
			broadcast(context, ring, STATE_DONE);
			// Runs on the executor thread. With a listener the setting is never applied
			// automatically; without one, only a task the user did not request applies it, posted
			// through a main-thread handler.
			if (task.getListener() != null) {
				task.getListener().onComplete(ring, (int) file.length());
			} else if (!task.isUserRequested()) {
				RingtoneSettingNotifier.applySettingAsync(new Handler(Looper.getMainLooper()), context, ring);
			}
		} catch (IOException e) {
			progress.setStatus(DownloadProgress.STATUS_FAILED);
			broadcast(context, ring, STATE_FAILED);
			if (task.getListener() != null) {
				// Percent of bytes received, e.g. 50000 of 200000 gives 25. When the content
				// length was unknown (-1) or 0, it reports 0.
				int percent = progress.getTotal() > 0 ? (int) (100 * progress.getDownloaded() / progress.getTotal()) : 0;
				task.getListener().onError(ring, percent, e);
			}
		}
	}

	/** Writes the ringtone's audio to its file in the ringtone folder. */
	private static File save(Ringtone ring, DownloadProgress progress) throws IOException {
		// A missing URL, including the literal text "null", becomes an IOException, so it takes
		// the same failure path as a network error.
		if (ring.getUrl() == null || ring.getUrl().length() == 0 || "null".equals(ring.getUrl())) {
			throw new IOException("no audio address for " + ring.getId());
		}
		File dir = new File(Constants.RINGTONE_DOWNLOAD_DIR);
		dir.mkdirs();
		// A ringtone that already has a file path is written to that path again. Otherwise
		// FileUtil chooses the name inside the download folder.
		File file = ring.getFilePath() != null ? new File(ring.getFilePath()) : FileUtil.getRingtoneFile(dir, ring);
		file.getParentFile().mkdirs();
		File part = new File(file.getPath() + ".part");
		HttpURLConnection conn = (HttpURLConnection) new URL(ring.getUrl()).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(15000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + ring.getUrl());
			}
			// getContentLength gives -1 when the server sends no length; the failure percent in
			// download handles that.
			progress.setTotal(conn.getContentLength());
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buf = new byte[8192];
				long done = 0;
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
					done += n;
					// Progress advances after each chunk of up to 8192 bytes, and readers see it
					// through DownloadProgress's volatile fields.
					progress.setDownloaded(done);
				}
			}
			if (!part.renameTo(file)) {
				throw new IOException("cannot write " + file);
			}
			return file;
		} catch (IOException e) {
			// Any failure, including a failed rename, removes the partial file before the
			// exception is rethrown; finally always disconnects.
			part.delete();
			throw e;
		} finally {
			conn.disconnect();
		}
	}

	private static void broadcast(Context context, Ringtone ring, int state) {
		// Receivers read the outcome from the ringtone's own download state. The extra named by
		// EXTRA_DOWN_STATE carries the whole serialized ringtone, not an int.
		ring.setDownloadState(state);
		Intent intent = new Intent(ACTION_LOAD_DOWN);
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXTRA_DOWN_STATE, ring);
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
	}
}
