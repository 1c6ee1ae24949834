// Stand-in for the host music app's file manager: finds the saved or cached file of a URL.
package com.zaltatro.common.filemanager.service.helper;

import android.net.Uri;

import com.zaltatro.common.filemanager.entity.KGFile;
import com.zaltatro.common.filemanager.entity.KGFileDownloadInfo;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The file of a key (a URL or a path) is the file with the key's last path segment as its name,
 * in one of the registered save or cache folders. While it is being written a ".part" file of
 * the same name stands beside it.
 */
public class FileServiceHelper {

    private static final Set<String> folders = new LinkedHashSet<String>();

    public static synchronized void addCachePath(int holderType, String path) {
        folders.add(path);
    }

    public static synchronized void addSavePath(int holderType, String path) {
        folders.add(path);
    }

    private static synchronized File find(String key) {
        if (key == null) {
            return null;
        }
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) {
            return null;
        }
        for (String folder : folders) {
            File file = new File(folder, name);
            if (file.isFile() || new File(folder, name + ".part").isFile()) {
                return file;
            }
        }
        return null;
    }

    public static KGFile getFile(String key) {
        File file = find(key);
        return file == null ? null : new KGFile(file.getAbsolutePath());
    }

    public static KGFileDownloadInfo getDownloadInfo(String key) {
        File file = find(key);
        if (file == null) {
            return null;
        }
        boolean partial = new File(file.getPath() + ".part").isFile();
        return new KGFileDownloadInfo(partial ? KGFileDownloadInfo.STATE_PARTIAL : KGFileDownloadInfo.STATE_COMPLETE);
    }
}
