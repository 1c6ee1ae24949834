/*
 * Holds two SQLite tables: ringtones, whose rows are identified by kind plus ring_id, and history,
 * one row per observed set of call, SMS and alarm ringtones. Everything is static and goes through
 * db(), which keeps one helper for the application context and rebuilds it when that context
 * differs. Reads go through query, which sorts by kind and then by newest creation, so first()
 * returns the lowest kind and the newest row. Writes through replace delete the kind and id pair
 * and insert again, keeping at most one row per pair. System rows are updated or inserted by media
 * id. dealChangeData adds a history row only when some slot's URI differs from the newest stored
 * row.
 */
package com.zaltatro.ringtone.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.zaltatro.common.module.ringtone.model.PackRingtone;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.ringtone.adapter.RingManageAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The module's own records: the ringtones on the device (downloaded, made with the maker, cached
 * while previewing, and the system ringtones seen as defaults) and the history of the device's
 * call, SMS and alarm ringtones.
 */
public class RingtoneDatabase extends SQLiteOpenHelper {

	/**
	 * Kind values stored in the kind column; query sorts by this column, so lower kinds come
	 * first.
	 */
	public static final int KIND_SYSTEM = 1;
	public static final int KIND_DOWNLOAD = 2;
	public static final int KIND_MADE = 3;
	public static final int KIND_CACHE = 4;

	/** Make status of a ringtone made with the maker. */
	public static final int MADE = 11;

	private static final String DB_NAME = "ringtone.db";
	private static final int DB_VERSION = 1;
	private static final String RINGTONES = "ringtones";
	private static final String HISTORY = "history";
	/**
	 * Slot order matches the URI array in dealChangeData; each slot has four history columns.
	 */
	private static final String[] SLOTS = { "call", "sms", "alarm" };

	private static RingtoneDatabase instance;
	private final Context appContext;

	private RingtoneDatabase(Context appContext) {
		super(appContext, DB_NAME, null, DB_VERSION);
		this.appContext = appContext;
	}

	/** The database of the application the context belongs to. */
	private static synchronized SQLiteDatabase db(Context context) {
		Context app = context.getApplicationContext();
		// A different application context gets a new helper.
		if (instance == null || instance.appContext != app) {
			instance = new RingtoneDatabase(app);
		}
		return instance.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No unique constraint exists; one row per kind and ring_id is kept only by replace.
		db.execSQL("CREATE TABLE " + RINGTONES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ring_id TEXT,"
				+ " kind INTEGER, title TEXT, singer TEXT, file_path TEXT, url TEXT, duration INTEGER,"
				+ " status INTEGER, ext TEXT, rbt_type INTEGER, validity TEXT, price TEXT, created INTEGER)");
		// Gives columns such as call_uri, call_title, call_path and call_id after time.
		StringBuilder history = new StringBuilder("CREATE TABLE " + HISTORY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER");
		for (String slot : SLOTS) {
			history.append(", ").append(slot).append("_uri TEXT, ").append(slot).append("_title TEXT, ")
					.append(slot).append("_path TEXT, ").append(slot).append("_id TEXT");
		}
		db.execSQL(history.append(")").toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// ---- reading ringtones

	private static Ringtone toRingtone(Cursor c) {
		Ringtone r = new Ringtone();
		r.setId(c.getString(c.getColumnIndexOrThrow("ring_id")));
		r.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
		r.setSingerName(c.getString(c.getColumnIndexOrThrow("singer")));
		r.setFilePath(c.getString(c.getColumnIndexOrThrow("file_path")));
		r.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
		r.setDuration(c.getInt(c.getColumnIndexOrThrow("duration")));
		r.setDownloadStatus(c.getInt(c.getColumnIndexOrThrow("status")));
		r.setExt(c.getString(c.getColumnIndexOrThrow("ext")));
		r.setRbtType(c.getInt(c.getColumnIndexOrThrow("rbt_type")));
		r.setValidity(c.getString(c.getColumnIndexOrThrow("validity")));
		r.setPrice(c.getString(c.getColumnIndexOrThrow("price")));
		if (c.getInt(c.getColumnIndexOrThrow("kind")) == KIND_MADE) {
			r.setMakeStatus(MADE);
		}
		return r;
	}

	private static ArrayList<Ringtone> query(Context context, String selection, String[] args) {
		ArrayList<Ringtone> list = new ArrayList<Ringtone>();
		// Within each kind the newest row comes first; _id breaks ties between rows created in the
		// same millisecond.
		Cursor c = db(context).query(RINGTONES, null, selection, args, null, null, "kind, created DESC, _id DESC");
		try {
			while (c.moveToNext()) {
				list.add(toRingtone(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Loads every matching row and returns the first, or null when none match.
	 */
	private static Ringtone first(Context context, String selection, String[] args) {
		ArrayList<Ringtone> list = query(context, selection, args);
		return list.isEmpty() ? null : list.get(0);
	}

	private static String[] kindAndId(int kind, String id) {
		// String.valueOf turns a null id into the text "null", which matches only rows stored with
		// that text.
		return new String[] { String.valueOf(kind), String.valueOf(id) };
	}

	public static Ringtone getDownloadedRingtone(Context context, String id) {
		return first(context, "kind=? AND ring_id=?", kindAndId(KIND_DOWNLOAD, id));
	}

	public static Ringtone getCachedRingtone(Context context, String id) {
		return first(context, "kind=? AND ring_id=?", kindAndId(KIND_CACHE, id));
	}

	public static Ringtone getMadeRingtone(Context context, String id) {
		return first(context, "kind=? AND ring_id=?", kindAndId(KIND_MADE, id));
	}

	/** Any record of the ringtone, a download first. */
	public static Ringtone getRingtoneById(Context context, String id) {
		// Rows sort by kind, so a system record (1) comes before a download (2), made (3) or cache
		// (4) record with the same id.
		return first(context, "ring_id=?", new String[] { String.valueOf(id) });
	}

	public static ArrayList<Ringtone> getDownloadRingtones(Context context) {
		return query(context, "kind=?", new String[] { String.valueOf(KIND_DOWNLOAD) });
	}

	public static ArrayList<Ringtone> getMadeRingtones(Context context) {
		return query(context, "kind=?", new String[] { String.valueOf(KIND_MADE) });
	}

	/** The ringtones on the device that can be set: downloaded and made. */
	public static ArrayList<Ringtone> queryRingtones(Context context) {
		return query(context, "kind IN (?,?)", new String[] { String.valueOf(KIND_DOWNLOAD), String.valueOf(KIND_MADE) });
	}

	/**
	 * The ringtones of a manage list: "type_down" the downloaded ones; "type_call",
	 * "type_message" and "type_Alarm" the system ringtones seen as the device's defaults.
	 */
	public static ArrayList<Ringtone> queryByType(Context context, String type) {
		// Any type other than "type_down", unknown strings included, selects the system kind.
		int kind = "type_down".equals(type) ? KIND_DOWNLOAD : KIND_SYSTEM;
		return query(context, "kind=?", new String[] { String.valueOf(kind) });
	}

	// ---- writing ringtones

	private static ContentValues values(Ringtone r, String id, int kind, int status) {
		ContentValues v = new ContentValues();
		v.put("ring_id", id);
		v.put("kind", kind);
		v.put("title", r.getTitle());
		v.put("singer", r.getSingerName());
		v.put("file_path", r.getFilePath());
		v.put("url", r.getUrl());
		v.put("duration", r.getDuration());
		v.put("status", status);
		v.put("ext", r.getExt());
		v.put("rbt_type", r.getRbtType());
		v.put("validity", r.getValidity());
		v.put("price", r.getPrice());
		// Every write stamps the current time, so a replaced or updated row moves to the top of
		// its kind.
		v.put("created", System.currentTimeMillis());
		return v;
	}

	private static void replace(Context context, Ringtone r, int kind) {
		SQLiteDatabase db = db(context);
		// Delete and then insert, not an update, and the status is always 1; the two steps do not
		// share a transaction.
		db.delete(RINGTONES, "kind=? AND ring_id=?", kindAndId(kind, r.getId()));
		db.insert(RINGTONES, null, values(r, r.getId(), kind, 1));
	}

	/** Records a finished download (status 1). */
	public static void saveDownloadedRingtone(Context context, Ringtone r) {
		replace(context, r, KIND_DOWNLOAD);
	}

	/** Records a ringtone made with the maker. */
	public static void saveMadeRingtone(Context context, Ringtone r) {
		replace(context, r, KIND_MADE);
	}

	/** Records the cached copy of a ringtone. */
	public static void saveCachedRingtone(Context context, String id, String path) {
		Ringtone r = new Ringtone();
		r.setId(id);
		r.setFilePath(path);
		replace(context, r, KIND_CACHE);
	}

	/** Updates the record of a system ringtone by its media id; the number of rows changed. */
	public static int updateRingtone(Context context, Ringtone r, int mediaId, int status) {
		String id = String.valueOf(mediaId);
		// Returns 0 when no system row has this media id; unlike replace, nothing is inserted in
		// that case.
		return db(context).update(RINGTONES, values(r, id, KIND_SYSTEM, status), "kind=? AND ring_id=?",
				kindAndId(KIND_SYSTEM, id));
	}

	public static long insertRingtone(Context context, Ringtone r, int mediaId, int status) {
		// Returns the new row id, or −1 when the insert fails.
		return db(context).insert(RINGTONES, null, values(r, String.valueOf(mediaId), KIND_SYSTEM, status));
	}

	/** Removes the downloaded ringtone at the path, and its file. */
	public static int deleteByPath(Context context, String path) {
		return deleteWithFile(context, KIND_DOWNLOAD, path);
	}

	/** Removes the made ringtone at the path, and its file. */
	public static int deleteMadeByPath(Context context, String path) {
		return deleteWithFile(context, KIND_MADE, path);
	}

	private static int deleteWithFile(Context context, int kind, String path) {
		// Matches the exact stored path; the file is deleted only when a row matched, so a file
		// with no record stays on disk.
		int rows = db(context).delete(RINGTONES, "kind=? AND file_path=?", new String[] { String.valueOf(kind), path });
		if (rows > 0) {
			new File(path).delete();
		}
		return rows;
	}

	/** Removes every record of the ringtone; the number of rows removed. */
	public static int deleteRingtone(Context context, Ringtone r) {
		// A null id returns 0 without touching the database; otherwise rows of every kind with
		// this id are removed.
		if (r.getId() == null) {
			return 0;
		}
		return db(context).delete(RINGTONES, "ring_id=?", new String[] { r.getId() });
	}

	/** The media store id of the audio file at the path, or -1. */
	public static long queryAudioId(Context context, String path) {
		// Chooses the internal or external media store from the path, then looks up the row whose
		// DATA column equals it.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
		Cursor c = context.getContentResolver().query(uri, new String[] { MediaStore.Audio.Media._ID },
				MediaStore.Audio.Media.DATA + "=?", new String[] { path }, null);
		// The resolver can return null, which is reported as −1 like a missing file.
		if (c == null) {
			return -1;
		}
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	// ---- ringtone history

	/** The sets of ringtones the device had, newest first. */
	public static List<PackRingtone> queryHistory(Context context) {
		List<PackRingtone> list = new ArrayList<PackRingtone>();
		Cursor c = db(context).query(HISTORY, null, null, null, null, null, "time DESC, _id DESC");
		try {
			while (c.moveToNext()) {
				PackRingtone pack = new PackRingtone();
				pack.setLastModified(c.getLong(c.getColumnIndexOrThrow("time")));
				pack.setCallRingtone(slot(c, "call"));
				pack.setSmsRingtone(slot(c, "sms"));
				pack.setAlarmRingtone(slot(c, "alarm"));
				list.add(pack);
			}
		} finally {
			c.close();
		}
		return list;
	}

	private static Ringtone slot(Cursor c, String slot) {
		Ringtone r = new Ringtone();
		r.setId(c.getString(c.getColumnIndexOrThrow(slot + "_id")));
		r.setTitle(c.getString(c.getColumnIndexOrThrow(slot + "_title")));
		r.setFilePath(c.getString(c.getColumnIndexOrThrow(slot + "_path")));
		// The url is set to the same local path.
		r.setUrl(r.getFilePath());
		return r;
	}

	/**
	 * Records the device's current ringtones as the newest history entry when they differ from
	 * the newest one in the list, and returns the history then.
	 */
	public static List<PackRingtone> dealChangeData(Context context, Uri phoneUri, Uri smsUri, Uri alarmUri,
			List<PackRingtone> list) {
		Uri[] uris = { phoneUri, smsUri, alarmUri };
		// Compares only when the caller's list is non-empty; a null or empty list always adds a
		// new row. The comparison uses the newest stored row, not the list's contents.
		if (list != null && !list.isEmpty()) {
			Cursor c = db(context).query(HISTORY, null, null, null, null, null, "time DESC, _id DESC", "1");
			try {
				if (c.moveToFirst() && !isChangeRingtone(uri(c, "call"), phoneUri)
						&& !isChangeRingtone(uri(c, "sms"), smsUri) && !isChangeRingtone(uri(c, "alarm"), alarmUri)) {
					// All three slots unchanged: the caller's list is returned untouched and
					// nothing is written.
					return list;
				}
			} finally {
				c.close();
			}
		}
		ContentValues v = new ContentValues();
		v.put("time", System.currentTimeMillis());
		for (int i = 0; i < SLOTS.length; i++) {
			// Slots without a URI store nulls; a URI that ringtoneFromUri cannot resolve keeps the
			// URI but has no path or id.
			Ringtone r = uris[i] == null ? null : RingManageAdapter.ringtoneFromUri(uris[i], context, RingtoneManager.TYPE_ALL);
			v.put(SLOTS[i] + "_uri", uris[i] == null ? null : uris[i].toString());
			// The title is the resolved title, a fixed label when the URI could not be resolved,
			// or empty when the slot has no URI.
			v.put(SLOTS[i] + "_title", r != null ? r.getTitle() : uris[i] == null ? "" : "系统铃声");
			v.put(SLOTS[i] + "_path", r != null ? r.getFilePath() : null);
			v.put(SLOTS[i] + "_id", r != null ? r.getId() : null);
		}
		db(context).insert(HISTORY, null, v);
		// Re-reads the whole history so the new row appears in newest-first order.
		return queryHistory(context);
	}

	private static Uri uri(Cursor c, String slot) {
		String s = c.getString(c.getColumnIndexOrThrow(slot + "_uri"));
		return s == null ? null : Uri.parse(s);
	}

	/** Whether two ringtone URIs name different ringtones (a missing one is silence). */
	public static boolean isChangeRingtone(Uri one, Uri two) {
		// Compares the string forms: two nulls count as the same, and null against any URI counts
		// as a change.
		return !TextUtils.equals(one == null ? null : one.toString(), two == null ? null : two.toString());
	}
}
