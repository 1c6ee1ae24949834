// Stand-in for the host music app's file manager: the kinds of files it keeps.
package com.zaltatro.common.filemanager.entity;

public enum FileHolderType {
    RINGTONE(1), RINGTONE_CACHE(2);

    private final int id;

    FileHolderType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
