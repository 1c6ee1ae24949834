// Stand-in for the host music app's file manager: how far a file's download got.
package com.zaltatro.common.filemanager.entity;

public class KGFileDownloadInfo {

    public static final int STATE_COMPLETE = 1;
    public static final int STATE_PARTIAL = 2;

    private final int downloadState;

    public KGFileDownloadInfo(int downloadState) {
        this.downloadState = downloadState;
    }

    public int getDownloadState() {
        return downloadState;
    }
}
