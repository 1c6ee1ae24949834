/*
 * Applies a ringtone pack (call, notification and alarm) once all three of its ringtones are
 * downloaded. setPack stores the context and handler in static fields, drops any earlier pending
 * pack and queues the new one. If the database already shows all three at status 1, they are set
 * at once; otherwise the missing ones are pushed onto the shared RingtoneStack and handed to
 * DownloadManager. Each download completion reruns the settle check and the download drain, and a
 * failed download drops the pack that contains that ringtone. All state is static, so setPack must
 * run before the other paths use the context and handler.
 */
package com.zaltatro.ringtone.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.module.ringtone.model.PackRingtone;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.ringtone.download.DownloadListener;
import com.zaltatro.ringtone.download.DownloadManager;
import com.zaltatro.ringtone.download.DownloadTask;
import com.zaltatro.ringtone.database.RingtoneDatabase;

import java.util.ArrayList;

public class PackRingtoneManager {

	private static Context context;
	private static Handler handler;
	/**
	 * Read by the posted Runnable when it runs, not when it is posted.
	 */
	private static String tipText;
	
	/**
	 * setPack clears this before adding, so it holds at most the one pack just added.
	 */
	private static ArrayList<PackRingtone> packList = new ArrayList<PackRingtone>();
	
	public static void setPack(final Context context, Handler handler, PackRingtone packRing){
		
		PackRingtoneManager.handler = handler;
		PackRingtoneManager.context = context;
		
		// Also empties RingtoneStack, so entries left from an earlier pack are not queued.
		clearPending();
		addPack(packRing);
	}
	
	/**
	 * 清除待处理列表
	 */
	private static void clearPending(){
		if(packList.size() > 0){
			
			RingtoneStack.getInstance().clear();
			packList.clear();
		}
	}
	
	/**
	 * 加入待处理队列
	 * @param pack
	 */
	private static void addPack(PackRingtone pack){
		
		packList.add(pack);
		
		// If the database already has all three downloaded, the pack is set now and nothing is
		// downloaded.
		if(trySettleRingtones()){
			return;
		}
		
		Ringtone mdlPhoneRing = RingtoneDatabase.getRingtoneById(context, pack.getCallRingtone().getId());
		Ringtone mdlSMSRing = RingtoneDatabase.getRingtoneById(context, pack.getSmsRingtone().getId());
		Ringtone mdlAlamRing = RingtoneDatabase.getRingtoneById(context, pack.getAlarmRingtone().getId());
		
		// Without a network the pack is removed from the pending list, so a later download
		// completion cannot settle it.
		if(!ToastUtil.isNetworkAvailable(context)){
			
			packList.remove(pack);
			
			ToastUtil.show(context, "网络异常，请重试", Toast.LENGTH_LONG);
			return;
		}
		
		// Posted to the handler given to setPack, as the success toast is.
		handler.post(new Runnable() {
			public void run() {
				ToastUtil.show(context, "套装已加入下载列表，下载完后自动设置", Toast.LENGTH_LONG);
			}
		});
		
		
		
		// Status 1 counts as downloaded and is skipped. A database entry with another status is
		// queued as stored, and an unknown ringtone is queued from the pack's own object.
		if(mdlPhoneRing != null && mdlPhoneRing.getDownloadStatus() != 1){
			RingtoneStack.getInstance().push(mdlPhoneRing);
		}else if(mdlPhoneRing == null){
			
			RingtoneStack.getInstance().push(pack.getCallRingtone());
		}
		if(mdlSMSRing != null && mdlSMSRing.getDownloadStatus() != 1){
			RingtoneStack.getInstance().push(mdlSMSRing);
		}else if(mdlSMSRing == null){
			
			RingtoneStack.getInstance().push(pack.getSmsRingtone());
		}
		if(mdlAlamRing != null && mdlAlamRing.getDownloadStatus() != 1){
			RingtoneStack.getInstance().push(mdlAlamRing);
		}else if(mdlAlamRing == null){
			
			RingtoneStack.getInstance().push(pack.getAlarmRingtone());
		}
		
		downloadPending();
	}
	
	/**
	 * 处理数据库中的铃声
	 * @return 是否处理了一个铃声已全部下载完成的套装
	 */
	private static boolean trySettleRingtones(){
		
		// Iterates over a copy because the finally block removes the pack from packList during the
		// loop.
		for(PackRingtone mdlPackRing : new ArrayList<PackRingtone>(packList)){
			// 数据库中的铃声
			Ringtone mdlPhoneRing = RingtoneDatabase.getRingtoneById(context, mdlPackRing.getCallRingtone().getId());
			Ringtone mdlSMSRing = RingtoneDatabase.getRingtoneById(context, mdlPackRing.getSmsRingtone().getId());
			Ringtone mdlAlamRing = RingtoneDatabase.getRingtoneById(context, mdlPackRing.getAlarmRingtone().getId());
			
			// A ringtone missing from the database or not at status 1 leaves the pack pending.
			if(mdlPhoneRing == null || mdlPhoneRing.getDownloadStatus() != 1){
				continue;
			}
			if(mdlSMSRing == null || mdlSMSRing.getDownloadStatus() != 1){
				continue;
			}
			if(mdlAlamRing == null || mdlAlamRing.getDownloadStatus() != 1){
				continue;
			}
			
			// 三个铃声均已下载完成，逐个设置
			boolean bSuccess = false;
			try {
				StringBuilder sbTips = new StringBuilder();
				sbTips.append("成功设置");
				// Each ringtone gets its one role flag before applySettingSync. Any single success
				// counts, and the tip lists only the roles that succeeded.
				mdlPhoneRing.setCall(true);
				if(RingtoneSettingNotifier.applySettingSync(context, mdlPhoneRing)){
					bSuccess = true;
					sbTips.append("来电、");
				}
				mdlSMSRing.setSms(true);
				if(RingtoneSettingNotifier.applySettingSync(context, mdlSMSRing)){
					bSuccess = true;
					sbTips.append("通知、");
				}
				mdlAlamRing.setAlarm(true);
				if(RingtoneSettingNotifier.applySettingSync(context, mdlAlamRing)){
					bSuccess = true;
					sbTips.append("闹钟、");
				}
				if(bSuccess){
					// Drops the trailing 、: 成功设置来电、通知、 becomes 成功设置来电、通知, followed by 铃声.
					tipText = sbTips.substring(0, sbTips.length() - 1) + "铃声";
					
					
					handler.post(new Runnable() {
						public void run() {
							ToastUtil.show(context, tipText);
						}
					});
				}
			} catch (Exception e) {
				// The finally block still removes the pack, and the loop moves on instead of
				// returning true.
				continue;
			} finally {
				packList.remove(mdlPackRing);
			}
			
			// Returns after the first settled pack.
			return true;
		}
		
		return false;
	}
	
	/**
	 * 执行下载
	 */
	private static void downloadPending(){
		
		// Without an SD card or free space nothing is queued, and the stack keeps its entries for
		// a later drain.
		if(!FileUtil.hasSdcard() || !FileUtil.hasEnoughSpace()){
			return;
		}
		
		if(!RingtoneStack.getInstance().isEmpty()){
			// Pops every entry. Each task gets a listener whose completion retries settling and
			// whose failure is matched by ringtone id.
			while(!RingtoneStack.getInstance().isEmpty()){
				Ringtone mRingtone = RingtoneStack.getInstance().pop();
				DownloadTask task = new DownloadTask();
				DownloadListener downloadListener = new DownloadListener() {
					@Override
					public void onComplete(Ringtone mdlRing, int size) {
						retryPending();
					}
					@Override
					public void onError(Ringtone mdlRing, int progress,
							Exception error) {
						onDownloadFailed(mdlRing);
					}
				};
				task.setListener(downloadListener);
				
				task.setRingtone(mRingtone);
				task.setRingtoneId(mRingtone.getId());
				DownloadManager.addTask(task);
			}
		}
	}
	
	/**
	 * 下载完成之后重试
	 */
	private static void retryPending(){
		
		// Settling first means a finished pack is applied before any remaining stack entries are
		// queued.
		trySettleRingtones();
		downloadPending();
	}
	
	/**
	 * 下载失败回调
	 * @param mdlRing
	 */
	private static void onDownloadFailed(Ringtone mdlRing){
		
		boolean bFinded = false;
		String RingId = mdlRing.getId();
		// The removal inside the for-each is followed by break, so the iterator is not advanced
		// after the list changes.
		for(PackRingtone mdlPackRing : packList){
			
			if(RingId.equals(mdlPackRing.getCallRingtone().getId())){
				bFinded = true;
			}else if(RingId.equals(mdlPackRing.getSmsRingtone().getId())){
				bFinded = true;
			}else if(RingId.equals(mdlPackRing.getAlarmRingtone().getId())){
				bFinded = true;
			}
			
			if(bFinded){
				packList.remove(mdlPackRing);
				handler.post(new Runnable() {
					public void run() {
					}
				});
				break;
			}
		}
		
		// Drains anything still on the stack, such as entries kept when storage was unavailable.
		downloadPending();
	}
	
}
