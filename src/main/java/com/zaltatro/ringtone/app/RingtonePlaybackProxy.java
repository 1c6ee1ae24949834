/*
 * Reaches a playback utility class in another package only by reflection, so there is no
 * compile-time dependency on it. Each method looks the class up by name and invokes one static
 * method of that class. Every failure is swallowed, including an absent class or a throwing
 * target. Void calls then do nothing, getPlayStatus gives -1, getRingtoneId gives an empty string
 * and isSameDataSource gives false. Class and method are resolved again on each call.
 */
package com.zaltatro.ringtone.app;

import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.common.service.listener.RingtonePlayStateListener;

import java.lang.reflect.Method;

/**
 * @Description:KGRingtonePlaybackServiceUtil的反射代理
 */
public class RingtonePlaybackProxy {
	
	/**
	 * The parameter types given to getMethod must match the target's exactly, or the lookup fails
	 * and the call silently does nothing.
	 */
	public static void playNewRingtone(Ringtone ringtone){
		try {
			Class<?> clazz = Class.forName("com.zaltatro.framework.service.ringtone.KGRingtonePlaybackServiceUtil");
			Method method = clazz.getMethod("playNewRingtone", new Class[] { Ringtone.class });
			method.invoke(null, ringtone);
		} catch (Exception e) {
		}
	}
	
	/**
	 * A null receiver works for invoke because the target methods are static.
	 */
	public static void playCurrent(){
		try {
			Class<?> clazz = Class.forName("com.zaltatro.framework.service.ringtone.KGRingtonePlaybackServiceUtil");
			Method method = clazz.getMethod("playRingtone", new Class[] {});
			method.invoke(null);
		} catch (Exception e) {
		}
	}
	
	public static void pause(){
		try {
			Class<?> clazz = Class.forName("com.zaltatro.framework.service.ringtone.KGRingtonePlaybackServiceUtil");
			Method method = clazz.getMethod("pauseRingtone", new Class[] {});
			method.invoke(null);
		} catch (Exception e) {
		}
	}
	
	public static void stop(){
		try {
			Class<?> clazz = Class.forName("com.zaltatro.framework.service.ringtone.KGRingtonePlaybackServiceUtil");
			Method method = clazz.getMethod("stopRingtone", new Class[] {});
			method.invoke(null);
		} catch (Exception e) {
		}
	}
	
	public static void release(){
		try {
			Class<?> clazz = Class.forName("com.zaltatro.framework.service.ringtone.KGRingtonePlaybackServiceUtil");
			Method method = clazz.getMethod("releaseRingtone", new Class[] {});
			method.invoke(null);
		} catch (Exception e) {
		}
	}
	
	public static int getPlayStatus(){
		int status = -1;
		try {
			Class<?> clazz = Class.forName("com.zaltatro.framework.service.ringtone.KGRingtonePlaybackServiceUtil");
			Method method = clazz.getMethod("getRingtonePlayStatus", new Class[] {});
			// The Integer result is unboxed; a null return throws inside the try and leaves -1.
			status = (Integer)method.invoke(null);
		} catch (Exception e) {
		}
		return status;
	}
	
	public static String getRingtoneId(){
		String id = "";
		try {
			Class<?> clazz = Class.forName("com.zaltatro.framework.service.ringtone.KGRingtonePlaybackServiceUtil");
			Method method = clazz.getMethod("getRingtoneId", new Class[] {});
			// A null return is kept as null, while a failure leaves the empty string.
			id = (String)method.invoke(null);
		} catch (Exception e) {
		}
		return id;
	}
	
	public static boolean isSameDataSource(Ringtone ringtone){
		boolean isSame = false;
		try {
			Class<?> clazz = Class.forName("com.zaltatro.framework.service.ringtone.KGRingtonePlaybackServiceUtil");
			Method method = clazz.getMethod("isRingtoneEqualsDataSource", new Class[] { Ringtone.class });
			// A null Boolean fails on unboxing and falls back to false.
			isSame = (Boolean)method.invoke(null, ringtone);
		} catch (Exception e) {
		}
		return isSame;
	}
	
	/**
	 * If the lookup fails the listener is never registered and the caller is not told, so its
	 * callbacks just never arrive.
	 */
	public static void addPlayStateListener(RingtonePlayStateListener l){
		try {
			Class<?> clazz = Class.forName("com.zaltatro.framework.service.ringtone.KGRingtonePlaybackServiceUtil");
			Method method = clazz.getMethod("addRingtonePlayStateListener", new Class[] { RingtonePlayStateListener.class });
			method.invoke(null, l);
		} catch (Exception e) {
		}
	}
	
	public static void removePlayStateListener(RingtonePlayStateListener l){
		try {
			Class<?> clazz = Class.forName("com.zaltatro.framework.service.ringtone.KGRingtonePlaybackServiceUtil");
			Method method = clazz.getMethod("removeRingtonePlayStateListener", new Class[] { RingtonePlayStateListener.class });
			method.invoke(null, l);
		} catch (Exception e) {
		}
	}
	
}
