/*
 * Holds no fields, so one instance can be shared; results and exceptions come straight from the
 * delegates. The RingtoneApi used here is the imported request class, not the key interface of the
 * same name in this package, because a single-type import shadows same-package types.
 */
package com.zaltatro.ringtone.app;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.zaltatro.common.module.ringtone.RingtoneModule;
import com.zaltatro.common.module.ringtone.model.PackRingtone;
import com.zaltatro.ringtone.database.RingtoneDatabase;
import com.zaltatro.ringtone.request.RingtoneApi;

import java.util.List;

/**
 * Stateless delegation for RingtoneModule; each statistics call builds a fresh RingtoneApi
 * and the data calls go straight to RingtoneDatabase.
 */
public class RingtoneMethods implements RingtoneModule {
	
	public void ringtoneStatistic(Activity context, int stype, int Itype) {
		new RingtoneApi().sendStatistics(context, stype, Itype);
	}
	
	/**
	 * Unlike ringtoneStatistic this takes any Context plus a failure reason, and goes through
	 * sendStatisticsV3.
	 */
	public void realTimeStatistic(Context context, int stype, int Itype, String failReason) {
		new RingtoneApi().sendStatisticsV3(context, stype, Itype, failReason);
	}
	
	public List<PackRingtone> getHistoryTableData(Context context) {
		return RingtoneDatabase.queryHistory(context);
	}
	
	/**
	 * The three URIs and the list are passed on as given, and whatever list RingtoneDatabase
	 * returns comes back unchanged.
	 */
	public List<PackRingtone> dealChangeData(Context context, Uri defaultPhoneUriThis, Uri defaultSMSUriThis, Uri defaultAlarmUriThis, List<PackRingtone> list) { 
		return RingtoneDatabase.dealChangeData(context, defaultPhoneUriThis, defaultSMSUriThis, defaultAlarmUriThis, list);
	}
	
	public boolean isChangeRingtone(Uri one, Uri two) {
	    return  RingtoneDatabase.isChangeRingtone(one, two);
	}

}
