/*
 * Static helpers for ringtone views: two checks on a Ringtone, for a valid file path and for being
 * free, and a factory for an image-loader callback. The callback fills an ImageView with the
 * loaded bitmap or a fallback resource.
 */
package com.zaltatro.ringtone.app;

import android.widget.ImageView;

import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.common.utils.DeviceInfo;
import com.zaltatro.common.volley.VolleyError;
import com.zaltatro.common.volley.toolbox.ImageLoader;
import com.zaltatro.ringtone.util.DateUtil;

public class RingtoneImageUtil {

	/**
	 * 判断铃声路径是否合法
	 */
	public static boolean isPathValid(Ringtone ring) {
		if (ring == null) {
			return false;
		} else {
			String path = ring.getFilePath();
			// Validity is decided entirely by DeviceInfo.isValidPath on the ring's file path.
			return DeviceInfo.isValidPath(path);
		}
	}

	/**
	 * 判断铃声是否免费：没有价格或价格为0的铃声无需VIP
	 */
	public static boolean isFree(Ringtone ring) {
		// A null ring counts as not free; otherwise the parsed price must compare exactly equal to
		// 0f.
		return ring != null && DateUtil.parsePrice(ring.getPrice()).floatValue() == 0f;
	}

	public static ImageLoader.ImageListener createImageListener(final ImageView view,
			final int defaultImageResId, final int errorImageResId) {
		return new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// An id of 0 means no error image, so the view is left as it was.
				if (errorImageResId != 0) {
					view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					view.setImageResource(errorImageResId);
				}
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// A loaded bitmap is stretched with FIT_XY; without one the default image is
				// centred and only scaled down to fit.
				if (response.getBitmap() != null) {
					view.setScaleType(ImageView.ScaleType.FIT_XY);
					view.setImageBitmap(response.getBitmap());
				} else if (defaultImageResId != 0) {
					view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					view.setImageResource(defaultImageResId);
				}
			}

		};
	}
	
}
