// Stand-in for the host music app: its helpers around the ringtone module - the local music
// library, the ringtone history (built through the module's RingtoneModule) and statistics.
package com.zaltatro.common.module.ringtone;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.module.ringtone.model.PackRingtone;
import com.zaltatro.common.statistics.entity.StatisData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StatisBuilder {

    /** The module class the host loads. */
    private static final String MODULE_CLASS = "com.zaltatro.ringtone.app.RingtoneMethods";

    private static volatile boolean scanning;

    public static String build(Context context, StatisData data) {
        return context.getPackageName() + " " + data;
    }

    private static RingtoneModule module() {
        try {
            return (RingtoneModule) Class.forName(MODULE_CLASS).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("ringtone module not found", e);
        }
    }

    /** The ringtone history: the device's current ringtones first, then earlier sets. */
    public static List<PackRingtone> getHistoryRingtones() {
        Context context = KGCommonApplication.getContext();
        RingtoneModule module = module();
        return module.dealChangeData(context,
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM),
                module.getHistoryTableData(context));
    }

    /** The audio files in the device's music folder and its sub-folders. */
    public static List<LocalMusic> getLocalMusics() {
        scanning = true;
        try {
            List<LocalMusic> musics = new ArrayList<LocalMusic>();
            scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), musics);
            return musics;
        } finally {
            scanning = false;
        }
    }

    private static void scan(File dir, List<LocalMusic> musics) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            if (file.isDirectory()) {
                scan(file, musics);
            } else if (dot > 0 && name.substring(dot + 1).toLowerCase().matches("mp3|wav|aac|m4a|ogg|flac")) {
                musics.add(new LocalMusic(file.getAbsolutePath(), name.substring(0, dot), durationOf(file)));
            }
        }
    }

    private static long durationOf(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : Long.parseLong(ms);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to release
            }
        }
    }

    public static boolean isScanning() {
        return scanning;
    }
}
