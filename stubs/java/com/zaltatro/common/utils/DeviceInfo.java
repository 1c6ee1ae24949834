// Stand-in for the host music app: facts about the device's storage.
package com.zaltatro.common.utils;

import android.os.Environment;

import java.io.File;

public class DeviceInfo {

    private static final DeviceInfo INSTANCE = new DeviceInfo();

    public static DeviceInfo get() {
        return INSTANCE;
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).isFile();
    }

    /** A path that names a readable file. */
    public static boolean isValidPath(String path) {
        return fileExists(path) && new File(path).canRead();
    }

    public static String getSdcardRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
