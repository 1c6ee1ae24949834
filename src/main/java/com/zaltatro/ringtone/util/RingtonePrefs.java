/*
 * Keeps ringtone settings in two stores. Small values go in the private "ringtonePref"
 * SharedPreferences file, and whole Ringtone or ColorRingtone objects are written to named files
 * through ToastUtil.saveObject and read back with readObject and a cast. The plain files hold the
 * default call, message and alarm ringtones, and the last* files hold the previously recommended
 * or user-set ones. saveLastRingtone picks the file from the ringtone's role flags. Every
 * preference setter commits synchronously, so a read right after it sees the new value.
 */
package com.zaltatro.ringtone.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltatro.common.module.ringtone.model.ColorRingtone;
import com.zaltatro.common.module.ringtone.model.Ringtone;

import java.util.Date;

/*
 * 保存一些铃声的偏好设置信息。
 * 来电，短信，闹铃
 */
public class RingtonePrefs {
	
	/**
	 * Each name must match between save and read; the getters cast whatever object that file holds
	 * to Ringtone.
	 */
	public static String messageFileName = "message.data";
	public static String callFileName = "call.data";
	public static String alarmFileName = "alarm.data";

	/**
	 * Private, so color ringtones are stored and read only through saveColorRingtone and
	 * getColorRingtone.
	 */
	private static String colorFileName = "colorringtones.data";

	/**
	 * Kept in separate files so the previous choice for a role never overwrites the current
	 * default.
	 */
	public static String lastMessageFileName = "lastmessage.data";
	public static String lastCallFileName = "lastcall.data";
	public static String lastAlarmFileName = "lastalarm.data";

	/**
	 * 获取上次推荐铃声的日期
	 */
	public static long getRecommendDate(Context context) {
		
		SharedPreferences pref = context.getSharedPreferences("ringtonePref",
				Context.MODE_PRIVATE);
		// When nothing is stored, the current time is returned, so a first read reports now rather
		// than zero.
		return pref.getLong("recommend_date", new Date().getTime());
		
	}

	/**
	 * 增加“我的”数量
	 * 
	 * @param context
	 * @param num
	 */
	public static void increaseMineNum(Context context, int num) {
		
		// Adds to the stored count, which starts at 0 when unset; a negative num lowers it.
		// Example: stored 3 with num 2 stores 5.
		int n = getMineNum(context);
		n += num;
		setMineNum(context, n);
		
	}

	/**
	 * 设置“我的”数量
	 * 
	 * @param context
	 * @param num
	 */
	public static void setMineNum(Context context, int num) {
		
		SharedPreferences preference = context.getSharedPreferences(
				"ringtonePref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt("mine_num", num);
		// commit writes to disk before returning, unlike apply.
		editor.commit();
		
	}

	/**
	 * 获取“我的”数量
	 * 
	 * @param context
	 */
	public static int getMineNum(Context context) {
		
		// Returns 0 when the key has never been written.
		return context.getSharedPreferences("ringtonePref",
				Context.MODE_PRIVATE).getInt("mine_num", 0);
		
	}

	/**
	 * 设置当前来电铃声id
	 * 
	 * @param context
	 * @param id
	 */
	public static void setCurrentCallId(Context context, String id) {
		
		SharedPreferences preference = context.getSharedPreferences(
				"ringtonePref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		// Each role has its own key, so setting the call id leaves the message and alarm ids
		// untouched.
		editor.putString("current_call_id", id);
		editor.commit();
		
	}

	/**
	 * 设置当前消息铃声id
	 * 
	 * @param context
	 * @param id
	 */
	public static void setCurrentMessageId(Context context, String id) {
		
		SharedPreferences preference = context.getSharedPreferences(
				"ringtonePref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString("current_message_id", id);
		editor.commit();
		
	}

	/**
	 * 设置当前闹钟铃声id
	 * 
	 * @param context
	 * @param id
	 */
	public static void setCurrentAlarmId(Context context, String id) {
		
		SharedPreferences preference = context.getSharedPreferences(
				"ringtonePref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString("current_alarm_id", id);
		editor.commit();
		
	}

	/**
	 * 获取默认短信铃声
	 * 
	 * @param context
	 */
	public static Ringtone getMessageRingtone(Context context) {
		
		// Reads back what saveMessageRingtone wrote; the cast throws ClassCastException if the
		// file holds another type.
		return (Ringtone) ToastUtil.readObject(context, messageFileName);
	}

	/**
	 * 保存默认短信铃声
	 * 
	 * @param context
	 * @param r
	 */
	public static void saveMessageRingtone(Context context, Ringtone r) {
		
		ToastUtil.saveObject(context, messageFileName, r);
	}
	
	/**
	 * 获取默认来电铃声
	 * 
	 * @param context
	 */
	public static Ringtone getCallRingtone(Context context) {
		
		// Same pattern as the message getter, with the call file.
		return (Ringtone) ToastUtil.readObject(context, callFileName);
	}

	/**
	 * 保存默认来电铃声
	 * 
	 * @param context
	 * @param r
	 */
	public static void saveCallRingtone(Context context, Ringtone r) {
		
		ToastUtil.saveObject(context, callFileName, r);
	}
	
	/**
	 * 获取默认闹铃铃声
	 * 
	 * @param context
	 */
	public static Ringtone getAlarmRingtone(Context context) {
		
		// Same pattern, with the alarm file.
		return (Ringtone) ToastUtil.readObject(context, alarmFileName);
	}

	/**
	 * 保存默认闹铃铃声
	 * 
	 * @param context
	 * @param r
	 */
	public static void saveAlarmRingtone(Context context, Ringtone r) {
		
		ToastUtil.saveObject(context, alarmFileName, r);
	}
	
	
	
	/**
	 * 获取上次推荐 默认短信铃声
	 * 
	 * @param context
	 */
	public static Ringtone getLastMessageRingtone(Context context) {
		
		// Reads the previous message ringtone, which saveLastRingtone writes for ringtones flagged
		// only as SMS.
		return (Ringtone) ToastUtil.readObject(context, lastMessageFileName);
	}

	/**
	 * 保存上次推荐的默认短信铃声
	 * 
	 * @param context
	 * @param r
	 */
	public static void saveLastMessageRingtone(Context context, Ringtone r) {
		
		ToastUtil.saveObject(context, lastMessageFileName, r);
	}
	
	/**
	 * 获取上次推荐的默认来电铃声
	 * 
	 * @param context
	 */
	public static Ringtone getLastCallRingtone(Context context) {
		
		return (Ringtone) ToastUtil.readObject(context, lastCallFileName);
	}

	/**
	 * 保存上次推荐的默认来电铃声
	 * 
	 * @param context
	 * @param r
	 */
	public static void saveLastCallRingtone(Context context, Ringtone r) {
		
		ToastUtil.saveObject(context, lastCallFileName, r);
	}
	
	/**
	 * 获取上次推荐的默认闹铃铃声
	 * 
	 * @param context
	 */
	public static Ringtone getLastAlarmRingtone(Context context) {
		
		return (Ringtone) ToastUtil.readObject(context, lastAlarmFileName);
	}

	/**
	 * 保存上次推荐的默认闹铃铃声
	 * 
	 * @param context
	 * @param r
	 */
	public static void saveLastAlarmRingtone(Context context, Ringtone r) {
		
		ToastUtil.saveObject(context, lastAlarmFileName, r);
	}
	
	/**
	 * 保存用户手动设置的铃声为上次设置
	 * @param context
	 * @param r
	 */
	public static void saveLastRingtone(Context context, Ringtone r){
		
		// Only the first set flag decides, in the order call, alarm, SMS. A ringtone flagged for
		// both call and alarm goes only to the last-call file, and one with no flag is not saved.
		if(r.isCall()){
			saveLastCallRingtone(context, r);
		}else if(r.isAlarm()){
			saveLastAlarmRingtone(context, r);
		}else if(r.isSms()){
			saveLastMessageRingtone(context, r);
		}
	}
	
	

	
	
	
	//彩铃临时保存
	/**
	 * 保存彩铃
	 * @param context
	 * @param r
	 */	
	public static void saveColorRingtone(Context context,ColorRingtone r){
		// One file holds one color ringtone, so each save replaces the previous one.
		ToastUtil.saveObject(context, colorFileName, r);		
	}
	
	public static ColorRingtone getColorRingtone(Context context){
		// The cast throws ClassCastException if the file holds another type.
		ColorRingtone cor = (ColorRingtone) ToastUtil.readObject(context, colorFileName);
		return cor;
		
	}

	/**
	 * 设置 是否安装默认铃声
	 */
	public static void setFirstInstall(Context context, boolean isFirst) {
		
		SharedPreferences preference = context.getSharedPreferences(
				"ringtonePref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		// isFirstInstall reads this back and returns false when it was never written.
		editor.putBoolean("first_install_ringtone", isFirst);
		editor.commit();
		
	}
	
	/**
	 * 获取 是否安装默认铃声 默认为false
	 */
	public static boolean isFirstInstall(Context context) {
		
		return context.getSharedPreferences("ringtonePref", Context.MODE_PRIVATE)
				.getBoolean("first_install_ringtone", false);
		
	}

}
