// Stand-in for the host music app's ringtone player service (reached by reflection from
// RingtonePlaybackProxy). It plays no sound: it keeps the current ringtone and a play status,
// moves through the statuses the screens map and tells the listeners.
package com.zaltatro.framework.service.ringtone;

import android.os.RemoteException;
import android.text.TextUtils;

import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.common.service.listener.RingtonePlayStateListener;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KGRingtonePlaybackServiceUtil {

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_PLAYING = 3;
    public static final int STATUS_PAUSED = 6;
    public static final int STATUS_ERROR = 7;
    public static final int STATUS_PREPARING = 8;

    private static final List<RingtonePlayStateListener> listeners = new CopyOnWriteArrayList<RingtonePlayStateListener>();
    private static Ringtone current;
    private static int status = STATUS_IDLE;

    /** Makes the ringtone current and starts it: preparing, then playing, or an error without a source. */
    public static void playNewRingtone(Ringtone ringtone) {
        synchronized (KGRingtonePlaybackServiceUtil.class) {
            current = ringtone;
        }
        start();
    }

    /** Starts the current ringtone again. */
    public static void playRingtone() {
        start();
    }

    private static void start() {
        Ringtone ringtone;
        synchronized (KGRingtonePlaybackServiceUtil.class) {
            ringtone = current;
            status = STATUS_PREPARING;
        }
        if (ringtone == null) {
            return;
        }
        notifyBuffering(0);
        boolean hasSource = !TextUtils.isEmpty(ringtone.getUrl()) && !"null".equals(ringtone.getUrl())
                || ringtone.getFilePath() != null && new File(ringtone.getFilePath()).isFile();
        synchronized (KGRingtonePlaybackServiceUtil.class) {
            if (current != ringtone || status != STATUS_PREPARING) {
                return;
            }
            status = hasSource ? STATUS_PLAYING : STATUS_ERROR;
        }
        for (RingtonePlayStateListener l : listeners) {
            try {
                if (hasSource) {
                    l.onPrepared();
                } else {
                    l.onError(1, 0);
                }
            } catch (RemoteException e) {
                listeners.remove(l);
            }
        }
    }

    private static void notifyBuffering(int percent) {
        for (RingtonePlayStateListener l : listeners) {
            try {
                l.onBufferingUpdate(percent);
            } catch (RemoteException e) {
                listeners.remove(l);
            }
        }
    }

    public static synchronized void pauseRingtone() {
        if (status == STATUS_PLAYING || status == STATUS_PREPARING) {
            status = STATUS_PAUSED;
        }
    }

    /** Stops playing; the ringtone stays the current source. */
    public static synchronized void stopRingtone() {
        status = STATUS_IDLE;
    }

    public static synchronized void releaseRingtone() {
        status = STATUS_IDLE;
        current = null;
    }

    public static synchronized Integer getRingtonePlayStatus() {
        return status;
    }

    /** The current ringtone's id, or null when there is none. */
    public static synchronized String getRingtoneId() {
        return current == null ? null : current.getId();
    }

    public static synchronized Boolean isRingtoneEqualsDataSource(Ringtone ringtone) {
        return ringtone != null && current != null && TextUtils.equals(ringtone.getId(), current.getId());
    }

    public static void addRingtonePlayStateListener(RingtonePlayStateListener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public static void removeRingtonePlayStateListener(RingtonePlayStateListener l) {
        listeners.remove(l);
    }
}
