// Stand-in for the host music app: a song in its local music library.
package com.zaltatro.common.module.ringtone;

public class LocalMusic {

    private final String filePath;
    private final String displayName;
    private final long duration;

    public LocalMusic(String filePath, String displayName, long duration) {
        this.filePath = filePath;
        this.displayName = displayName;
        this.duration = duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Where the song came from: 1, scanned from the device. */
    public int getSrcType() {
        return 1;
    }

    /** Length in milliseconds, 0 when unknown. */
    public long getDuration() {
        return duration;
    }
}
