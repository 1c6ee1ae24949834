// Stand-in for the host music app: its folder constants, on external storage.
package com.zaltatro.common.constant;

import android.os.Environment;

public class Constants {

    private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zaltatro";

    /** Downloaded ringtones. */
    public static final String RINGTONE_DOWNLOAD_DIR = ROOT + "/ringtone";
    /** Ringtone audio cached while previewing. */
    public static final String RINGTONE_CACHE_DIR = ROOT + "/ringtone/.cache";
    /** Name of the image cache folder inside the app's cache directory. */
    public static final String IMAGE_CACHE_DIR = "ring_img_cache";
    /** The file manager's cache and save folders for ringtones. */
    public static final String RING_CACHE_PATH = RINGTONE_CACHE_DIR;
    public static final String RING_SAVE_PATH = RINGTONE_DOWNLOAD_DIR;
    /** Ringtones made with the ringtone maker. */
    public static final String RING_MAKE_PATH = ROOT + "/ringtone/make";
    public static final String RING_RECORD_CACHE_PATH = ROOT + "/ringtone/.record";
    public static final String RING_RECORD_PATH = ROOT + "/ringtone/record";
    public static final String RING_PACK_IMAGE_PATH = ROOT + "/ringtone/.pack_image";
}
