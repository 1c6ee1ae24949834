// Stand-in for the host music app: its file helpers and the prompts it shows for them.
package com.zaltatro.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.common.preferences.CommonPreferences;

import java.io.File;

public class FileUtil {

    /** Space a download needs at least. */
    private static final long MIN_FREE_BYTES = 5L * 1024 * 1024;

    public static boolean hasSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean hasEnoughSpace() {
        return Environment.getExternalStorageDirectory().getUsableSpace() >= MIN_FREE_BYTES;
    }

    /** The file of a ringtone in a folder: "<name>_<id>.<ext>", with no path separators. */
    public static File getRingtoneFile(File dir, Ringtone ring) {
        String ext = ring.getExt() == null || ring.getExt().length() == 0 ? "mp3" : ring.getExt();
        String name = (ring.getTitle() + "_" + ring.getId()).replace('/', '_').replace('\\', '_');
        return getFile(dir, name, ext);
    }

    public static File getFile(File dir, String name, String ext) {
        return new File(dir, name + "." + ext);
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : CommonPreferences.getInstance().getUuid();
    }

    /** The host's switch that hides colour ring-back tones. */
    public static boolean isRbtDisabled(Context context) {
        return CommonPreferences.getInstance().getBoolean("rbt_disabled", false);
    }

    /** Height in pixels of a list's slide header when it shows no picture. */
    public static int getSlideHeaderHeight() {
        return (int) (224 * KGCommonApplication.getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void showLimitDialog(Activity activity) {
        new AlertDialog.Builder(activity).setTitle("VIP专享")
                .setMessage("该铃声为VIP专享，开通VIP后即可使用")
                .setPositiveButton("知道了", null).show();
    }

    public static void showLoginDialog(Activity activity) {
        new AlertDialog.Builder(activity).setMessage("请先登录").setPositiveButton("知道了", null).show();
    }

    public static void showOfflineTip(Activity activity) {
        Toast.makeText(activity, "当前处于离线模式，请连接网络", Toast.LENGTH_SHORT).show();
    }

    public static void showUnavailableTip(Activity activity) {
        Toast.makeText(activity, "当前账号无法下载", Toast.LENGTH_SHORT).show();
    }
}
