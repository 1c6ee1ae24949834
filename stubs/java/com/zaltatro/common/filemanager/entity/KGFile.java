// Stand-in for the host music app's file manager: a file it knows for a key.
package com.zaltatro.common.filemanager.entity;

public class KGFile {

    private final String filePath;

    public KGFile(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
