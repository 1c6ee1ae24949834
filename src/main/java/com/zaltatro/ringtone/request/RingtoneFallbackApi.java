/*
 * Loads a category page through RingtoneApi, using the carrier value for all carriers instead of
 * the user's own, with the standard request headers and a page size of 20.
 */
package com.zaltatro.ringtone.request;

import android.app.Activity;

import com.zaltatro.ringtone.entity.RingtoneListResponse;
import com.zaltatro.ringtone.util.ToastUtil;

import org.json.JSONException;

import java.io.IOException;

/**
 * The category page to use when the carrier's own page gave nothing: the same category with
 * ringtones for every carrier, 20 a page.
 */
public class RingtoneFallbackApi {

	/**
	 * Passed to RingtoneApi as the carrier parameter, exactly as written.
	 */
	private static final String ALL_CARRIERS = "0%201%202";

	public RingtoneListResponse getCategoryRingtones(Activity activity, int ctId, int page)
			throws IOException, JSONException {
		return new RingtoneApi().getCategoryRingtones(activity, ALL_CARRIERS, ctId, page, 20,
				ToastUtil.getRequestHeaders(activity));
	}
}
