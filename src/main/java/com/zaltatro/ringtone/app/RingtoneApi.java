/*
 * Declares the configuration keys of the ringtone feature, one ConfigKey per remote operation:
 * membership and ring ordering, default rings, categories, play counts, search and statistics. As
 * interface fields they are implicitly public static final and shared by every implementer. The
 * key string is what each constant wraps, so changing one changes which setting it names.
 */
package com.zaltatro.ringtone.app;

import com.zaltatro.common.config.ConfigKey;
import com.zaltatro.common.config.ConfigKeys;

/**
 * Extends ConfigKeys, so implementers see these keys alongside any it declares.
 */
public interface RingtoneApi extends ConfigKeys {
	ConfigKey QUERY_MEMBER = new ConfigKey("listen.ringtone.crbt.querymember");
	ConfigKey IS_OPEN  = new ConfigKey("listen.ringtone.crbt.isopen");
	ConfigKey OPEN = new ConfigKey("listen.ringtone.crbt.open");
	ConfigKey ORDER_RING = new ConfigKey("listen.ringtone.crbt.orderring");
	ConfigKey SET_DEFAULT_RING = new ConfigKey("listen.ringtone.crbt.setdefaultring");
	ConfigKey OPEN_MEMBER   = new ConfigKey("listen.ringtone.crbt.openmember");
	ConfigKey CATEGORY_LIST = new ConfigKey("listen.ringtone.category.list");
	ConfigKey UPDATE_PLAY_TIMES = new ConfigKey("listen.ringtone.url.updateplaytimes");
	ConfigKey SPECIAL_URL = new ConfigKey("listen.ringtone.url.special");
	ConfigKey QUERY_DEFAULT_RING = new ConfigKey("listen.ringtone.crbt.querydefaultring");
	ConfigKey ADD_PLAY_TIMES = new ConfigKey("listen.ringtone.url.addplaytimes");
	ConfigKey CLICK_STATS = new ConfigKey("listen.ringtone.crbt.clickstats");
	ConfigKey ORDER_LIST   = new ConfigKey("listen.ringtone.crbt.orderlist");
	ConfigKey DEL_RING   = new ConfigKey("listen.ringtone.crbt.delring");
	ConfigKey URL_SEARCH = new ConfigKey("listen.ringtone.url.search");
	ConfigKey SEARCH = new ConfigKey("listen.ringtone.crbt.search");
	ConfigKey KPI_STATS = new ConfigKey("listen.ringtone.stats.kpi");
	ConfigKey REALTIME_STATS = new ConfigKey("listen.ringtone.stats.realtime");

}
