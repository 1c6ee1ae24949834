/*
 * Background thread that makes a local copy of a ringtone's audio once and records it in the
 * database. It writes to a ".part" file and renames it, so a cached name only ever stands for a
 * complete copy. Start it with start(); run does all its work on this thread and reports nothing
 * back.
 */
package com.zaltatro.ringtone.request;

import android.app.Activity;
import android.net.Uri;

import com.zaltatro.common.constant.Constants;
import com.zaltatro.ringtone.database.RingtoneDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps a local copy of a ringtone being played: its audio (a URL or a local file) is copied into
 * the ringtone cache folder, under the name the file manager looks for (the source's last path
 * segment), and recorded as cached. A copy already there is kept.
 */
public class RingtoneCopyThread extends Thread {

	private final String id;
	private final String source;
	private final Activity activity;

	public RingtoneCopyThread(String id, String source, Activity activity) {
		this.id = id;
		this.source = source;
		this.activity = activity;
	}

	@Override
	public void run() {
		// An empty source, or the literal text "null", means there is no audio, so nothing is
		// copied.
		if (source == null || source.length() == 0 || "null".equals(source)) {
			return;
		}
		String name = Uri.parse(source).getLastPathSegment();
		// A URL with no path segment, such as one ending in just the host, has no name to store
		// under.
		if (name == null) {
			return;
		}
		File dir = new File(Constants.RING_CACHE_PATH);
		File target = new File(dir, name);
		// Only the name is checked; an existing file is never compared with the source or recorded
		// again.
		if (target.isFile()) {
			return;
		}
		dir.mkdirs();
		File part = new File(dir, name + ".part");
		try {
			// Only http and https are fetched over the network; any other string is opened as a
			// local file path.
			boolean remote = source.startsWith("http://") || source.startsWith("https://");
			HttpURLConnection conn = remote ? (HttpURLConnection) new URL(source).openConnection() : null;
			try (InputStream in = remote ? conn.getInputStream() : new FileInputStream(source);
					OutputStream out = new FileOutputStream(part)) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
				}
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			// The database records the copy only when the rename succeeds and an id is known; a
			// failed rename leaves the .part file behind.
			if (part.renameTo(target) && id != null) {
				RingtoneDatabase.saveCachedRingtone(activity, id, target.getAbsolutePath());
			}
		} catch (IOException e) {
			part.delete();
		}
	}
}
