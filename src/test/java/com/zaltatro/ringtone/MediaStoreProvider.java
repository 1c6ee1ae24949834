/*
 * Keeps audio rows in memory under MediaStore's authority, so RingtoneManager defaults in
 * Robolectric tests can point at rows that can be read back. install registers a new, empty
 * instance for each test, and mediaFile writes a small file on external storage and inserts its
 * row through the content resolver. query, update and delete all pick rows with matching, either
 * by an id at the end of the URI or by a DATA or _ID selection. Every method that touches the row
 * map or the id counter is synchronized.
 */
package com.zaltatro.ringtone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's media store for tests: audio rows that can be inserted, updated and read back by
 * id or by file path, so ringtones can be set as the system defaults.
 */
public class MediaStoreProvider extends ContentProvider {

    /**
     * This is the projection used when a query passes null. _ID is filled from the map key, not
     * from the stored values.
     */
    private static final String[] COLUMNS = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.MIME_TYPE };

    /**
     * A LinkedHashMap keeps insertion order, so query returns rows oldest first.
     */
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    /**
     * Ids start at 1 and only increase, so an id is not handed out again after a delete.
     */
    private long nextId = 1;

    /** Registers a fresh media store for the running test. */
    public static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Each call creates a new provider with no rows and attaches it under MediaStore's
        // authority.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(info);
    }

    /** An audio file on the SD card, known to the media store; its content URI. */
    public static Uri mediaFile(String folder, String title) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + title + ".wav");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/wav");
        // The first insert returns EXTERNAL_CONTENT_URI with /1 appended, which is the URI given
        // to RingtoneManager.
        return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static Uri table(Uri uri) {
        // More than three path segments means the URI ends in an id, so the last segment is cut
        // off. For example, external/audio/media/5 becomes external/audio/media, and an insert on
        // a row URI still appends its id to the table.
        return uri.getPathSegments().size() > 3 ? Uri.parse(uri.toString().substring(0, uri.toString().lastIndexOf('/'))) : uri;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // The id is taken before storing, and the values are copied so later changes by the caller
        // do not reach the row.
        long id = nextId++;
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(table(uri), id);
    }

    private List<Long> matching(Uri uri, String selection, String[] args) {
        List<Long> ids = new ArrayList<>();
        // This uses the same segment-count rule as table: a fourth segment is taken as a row id.
        boolean byId = uri.getPathSegments().size() > 3;
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            if (byId && row.getKey() != ContentUris.parseId(uri)) {
                continue;
            }
            // Selections are checked only by their prefix. A DATA selection compares args[0] with
            // the row's path, and any selection that starts with neither column matches every row.
            if (selection != null && selection.startsWith(MediaStore.Audio.Media.DATA)
                    && !args[0].equals(row.getValue().getAsString(MediaStore.Audio.Media.DATA))) {
                continue;
            }
            // An _ID selection parses args[0], so a non-numeric argument throws
            // NumberFormatException.
            if (selection != null && selection.startsWith(MediaStore.Audio.Media._ID)
                    && row.getKey() != Long.parseLong(args[0])) {
                continue;
            }
            ids.add(row.getKey());
        }
        return ids;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (long id : matching(uri, selection, args)) {
            ContentValues row = rows.get(id);
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // _ID takes the map key, and a column the row never received comes back as null.
                values[i] = columns[i].equals(MediaStore.Audio.Media._ID) ? id : row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<Long> ids = matching(uri, selection, args);
        for (long id : ids) {
            // putAll merges the new values and keeps the row's other columns, and the number of
            // matched rows is returned.
            rows.get(id).putAll(values);
        }
        return ids.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        List<Long> ids = matching(uri, selection, args);
        rows.keySet().removeAll(ids);
        return ids.size();
    }

    @Override
    public synchronized String getType(Uri uri) {
        if (uri.getPathSegments().size() > 3 && rows.containsKey(ContentUris.parseId(uri))) {
            String type = rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.Audio.Media.MIME_TYPE);
            // A row with no MIME type reports audio/mpeg, while a table URI or an unknown id gives
            // null.
            return type != null ? type : "audio/mpeg";
        }
        return null;
    }
}
