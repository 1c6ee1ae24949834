package com.zaltatro.ringtone.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zaltatro.common.preferences.CommonPreferences;
import com.zaltatro.common.utils.DeviceInfo;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.NetworkUtil;
import com.zaltatro.common.utils.StringUtil;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Helpers of the ringtone module: toasts (from any thread), the request headers, network state,
 * screen sizes and small objects kept in the app's files.
 */
public class ToastUtil {

	private static Context appContext;

	/** Keeps the application context for toasts shown without one. */
	public static void init(Activity activity, DeviceInfo deviceInfo) {
		appContext = activity.getApplicationContext();
	}

	public static void show(Context context, CharSequence text) {
		show(context, text, Toast.LENGTH_SHORT);
	}

	/** Shows the toast on the main thread, whichever thread asks. */
	public static void show(Context context, final CharSequence text, final int duration) {
		final Context ctx = context != null ? context : appContext;
		if (ctx == null || text == null) {
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(ctx, text, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ctx, text, duration).show();
				}
			});
		}
	}

	/** The headers every ringtone server request carries: the device, app version and carrier. */
	public static Header[] getRequestHeaders(Context context) {
		return new Header[] {
				new BasicHeader("mid", StringUtil.getMid(FileUtil.getDeviceId(context))),
				new BasicHeader("uuid", CommonPreferences.getInstance().getUuid()),
				new BasicHeader("ver", RingtoneUtil.getAppVersion(context)),
				new BasicHeader("carrier", CarrierUtil.getCarrierCode(context)) };
	}

	public static boolean isNetworkAvailable(Context context) {
		return NetworkUtil.isNetworkAvailable(context);
	}

	public static int dip2px(Context context, float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** Keeps the object in the app's files under the name; null removes it. */
	public static synchronized void saveObject(Context context, String fileName, Serializable object) {
		File file = new File(context.getFilesDir(), fileName);
		if (object == null) {
			file.delete();
			return;
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(object);
		} catch (IOException e) {
			file.delete();
		}
	}

	/** The object kept under the name, or null when there is none or it cannot be read. */
	public static synchronized Object readObject(Context context, String fileName) {
		File file = new File(context.getFilesDir(), fileName);
		if (!file.isFile()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			return null;
		}
	}

	public static void copyFile(String src, String dst) {
		File target = new File(dst);
		target.getParentFile().mkdirs();
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(target)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			target.delete();
		}
	}
}
