/*
 * Adapter that shows a list of ringtone packs, each row holding three sub-rows for the pack's
 * call, SMS and alarm ringtones. getView inflates a row once, caches its views in a ViewHolder,
 * and tags every clickable view with the Ringtone (or, for the one-key button, the PackRingtone)
 * it acts on, so the single onClick can recover the item from the view. onClick branches on the
 * view id: it starts, restarts or pauses a preview, applies one ringtone through prepareRingtone,
 * queues a download, opens the order screen, or applies the whole pack through
 * PackRingtoneManager. Each ringtone's play state is an int field: the click paths call
 * resetPlayStates, set the clicked ringtone, then rebind, and setPlayState turns the number into
 * view visibility. Statistics go as message codes to a worker HandlerThread owned by the adapter,
 * while toasts go through ToastHandler or the external handler.
 */
package com.zaltatro.ringtone.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.account.AccountManager;
import com.zaltatro.common.base.AbsFrameworkFragment;
import com.zaltatro.common.business.unicom.UnicomAccount;
import com.zaltatro.common.preferences.CommonPreferences;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.filemanager.entity.KGFile;
import com.zaltatro.common.filemanager.entity.KGFileDownloadInfo;
import com.zaltatro.common.filemanager.service.helper.FileServiceHelper;
import com.zaltatro.common.module.ringtone.model.PackRingtone;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.common.utils.DeviceInfo;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.NetworkUtil;
import com.zaltatro.ringtone.activity.OrderRbtRingtoneActivity;
import com.zaltatro.ringtone.app.RingtoneImageUtil;
import com.zaltatro.ringtone.app.RingtonePlaybackProxy;
import com.zaltatro.ringtone.database.RingtoneDatabase;
import com.zaltatro.ringtone.dialog2.ConfirmDialog;
import com.zaltatro.ringtone.download.DownloadListener;
import com.zaltatro.ringtone.download.DownloadManager;
import com.zaltatro.ringtone.download.DownloadTask;
import com.zaltatro.ringtone.entity.DownloadProgress;
import com.zaltatro.ringtone.request.RingtoneApi;
import com.zaltatro.ringtone.request.RingtoneCopyThread;
import com.zaltatro.ringtone.util.CarrierUtil;
import com.zaltatro.ringtone.util.ExpandAnimationHelper;
import com.zaltatro.ringtone.util.NumberFormatUtil;
import com.zaltatro.ringtone.util.PackRingtoneManager;
import com.zaltatro.ringtone.util.RingtonePrefs;
import com.zaltatro.ringtone.util.RingtoneSettingNotifier;
import com.zaltatro.ringtone.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The adapter is its own click listener, so a single instance serves every button in every row and
 * onClick has to tell them apart by view id.
 */
public class PackRingtoneAdapter2 extends BaseRingtoneAdapter implements View.OnClickListener {

	private final Activity activity;
	private final LayoutInflater inflater;
	
	private final AbsFrameworkFragment fragment;
	/**
	 * Backing list for the rows. addRingtones appends to it, clearRingtones empties it, and
	 * getRingtones returns this same list object, so changes a caller makes through that reference
	 * are what the adapter shows.
	 */
	private final List<PackRingtone> ringtones = new ArrayList<PackRingtone>();
	private final Date createdAt = new Date();

	private boolean fromPush = false;
	/**
	 * Set only by the first constructor, when bannerTitle is non-null. The second constructor
	 * leaves it false.
	 */
	private boolean hasBanner = false;
	private final boolean autoPlay = false;
	/**
	 * When non-null, this title is copied onto every ringtone the user applies, one at a time or
	 * as a whole pack.
	 */
	private String bannerTitle;
	/**
	 * Sent unchanged as the "ctid" extra when the order screen is opened.
	 */
	private final int ctid;
	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that creates the adapter. Download callbacks send messages here instead of showing toasts
	 * directly.
	 */
	ToastHandler toastHandler = new ToastHandler();
	/**
	 * Runs on handlerThread. Click paths send it message codes, and MessageHandler turns each code
	 * into a statistics request away from the calling thread.
	 */
	protected MessageHandler workerHandler;
	private final HandlerThread handlerThread;
	/**
	 * External handler. prepareRingtone and startDownload post toasts to it, and it is passed to
	 * RingtoneSettingNotifier and PackRingtoneManager. The second constructor does not set it, so
	 * setHandler must be called before those paths run.
	 */
	private Handler handler;
	/**
	 * Must be set through setListView before any row is expanded, because expandLine passes it to
	 * ExpandAnimationHelper.
	 */
	ListView listView;
	private View parentView;
	private final int callMode = 1;
	private final int smsMode = 2;
	private final int alarmMode = 3;
	private final int rbtMode = 4;
	/**
	 * Static, so every instance shares it and each constructor overwrites it. updateTagStates
	 * compares it case-insensitively with "cmm" and "unc". The fallback "none" matches neither, so
	 * it takes the branch that hides the order layouts.
	 */
	public static String carrierCode ;
	/**
	 * Starts a worker thread on each construction. release() has to be called to stop it.
	 */
	public PackRingtoneAdapter2(Activity context, Handler handler, boolean isFromPush, String bannerTitle, AbsFrameworkFragment fragment, int ctid) {
		super(context);
		this.activity = context;
		this.handler = handler;
		this.inflater = LayoutInflater.from(context);
		this.fromPush = isFromPush;
		this.bannerTitle = bannerTitle;
		if(bannerTitle != null){
			hasBanner = true;
		}
		if (CarrierUtil.getCarrierCode(activity) != null) {
			carrierCode = CarrierUtil.getCarrierCode(activity);
		}else {
			carrierCode = "none";
		}
		this.ctid = ctid;
		this.fragment = fragment;
		handlerThread = new HandlerThread("activity worker:" + getClass().getSimpleName());
		handlerThread.start();
		workerHandler = new MessageHandler(handlerThread.getLooper());
	}
	
	/**
	 * Takes no handler and no push flag, so fromPush and hasBanner stay false and handler stays
	 * unset until setHandler is called.
	 */
	public PackRingtoneAdapter2(Activity context, String bannerTitle, AbsFrameworkFragment fragment, int ctid) {
		 
		super(context);
		this.activity = context;
		this.bannerTitle=bannerTitle;
		this.inflater = LayoutInflater.from(context);
		if (CarrierUtil.getCarrierCode(activity) != null) {
			carrierCode = CarrierUtil.getCarrierCode(activity);
		}else {
			carrierCode = "none";
		}
		this.ctid = ctid;
		this.fragment = fragment;
		handlerThread = new HandlerThread("activity worker:" + getClass().getSimpleName());
		handlerThread.start();
		workerHandler = new MessageHandler(handlerThread.getLooper());
	}

	/** Quits the worker thread; the screen that owns this adapter calls it when its view goes. */
	public void release() {
		handlerThread.quit();
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public void setListView(ListView lstView){
		listView = lstView;
	}
	
	/**
	 * Appends in order and keeps duplicates. A null list is ignored. It does not call
	 * notifyDataSetChanged, so the caller has to refresh the view afterwards.
	 */
	public void addRingtones(List<PackRingtone> list) {
		if (list!=null) {
			for (PackRingtone ring : list) {
				ringtones.add(ring);
			}
		}
	}
	
	public List<PackRingtone> getRingtones() {
		return ringtones;
	}
	
	/**
	 * Like addRingtones, this does not notify the view; the caller refreshes it.
	 */
	public void clearRingtones() {
		ringtones.clear();
	}

	@Override
	public int getCount() {
		return ringtones.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for any position at or past the end. A negative position still reaches
		// List.get, which throws.
		if(ringtones == null || ringtones.size() <= position) return null;
		return ringtones.get(position);  
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row index, so ids move when the list contents change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (convertView == null) {
			// Keeps the list's parent group from the most recent inflation.
			parentView = parent;
			convertView = this.inflater.inflate(R.layout.ring_adapter_item_one_key_set, null);
			
			LinearLayout layoutMain = (LinearLayout) convertView.findViewById(R.id.LayoutMain);
			
			//call_layout
			View call_item_view = this.inflater.inflate(R.layout.ring_adapter_item_call,null);
			LinearLayout my_call_ll = (LinearLayout) call_item_view.findViewById(R.id.ringtone_item_call_ll);
			// The call, SMS and alarm sub-layouts are taken from separately inflated trees and
			// added to LayoutMain in that order, which sets their vertical order in the row.
			layoutMain.addView(my_call_ll);
			
			//sms_layout
			View sms_item_view = this.inflater.inflate(R.layout.ring_adapter_item_sms,null);
			LinearLayout my_sms_ll = (LinearLayout) sms_item_view.findViewById(R.id.ringtone_item_sms_ll);
			layoutMain.addView(my_sms_ll);
			
			//alarm_layout
			View alarm_item_view = this.inflater.inflate(R.layout.ring_adapter_item_alarm,null);
			LinearLayout my_alarm_ll = (LinearLayout) alarm_item_view.findViewById(R.id.ringtone_item_alarm_ll);
			layoutMain.addView(my_alarm_ll);
			
			vh = new ViewHolder();
			
			vh.position = position;

			vh.title = (TextView) convertView.findViewById(R.id.pack_ringtone_title);
			vh.time = (TextView) convertView.findViewById(R.id.pack_ringtone_time);
			vh.memo = (TextView) convertView.findViewById(R.id.pack_ringtone_memo);
			vh.songStateTag=(ImageView) convertView.findViewById(R.id.img_song_state_tag);
			vh.oneKeySetButton = (Button) convertView.findViewById(R.id.btn_one_key_set);
			// Listeners are attached once, when the view is created. Recycling keeps them, so only
			// the tags need to change on each bind.
			vh.oneKeySetButton.setOnClickListener(this);
			vh.numberIndex= (TextView) convertView.findViewById(R.id.rbt_number_index_text);
			
			//Init Call_view;
			vh.callLineFirst = (LinearLayout) convertView.findViewById(R.id.ringtone_call_line_first_ll);
			vh.callLineFirst.setOnClickListener(this);
			vh.callColorImg = (ImageView) convertView.findViewById(R.id.call_color_img);
			vh.callPlayNormal = (ImageView) convertView.findViewById(R.id.ringtone_call_img_player_normal);
			vh.callPlayLoading = (ImageView) convertView.findViewById(R.id.ringtone_call_img_player_loading);
			vh.callTagImg = (ImageView) convertView.findViewById(R.id.ringtone_call_img_call_tag);
			vh.callStateTag=(ImageView) convertView.findViewById(R.id.img_call_state_tag);
			vh.callTitle = (TextView) convertView.findViewById(R.id.ringtone_call_title);
			vh.callTime = (TextView) convertView.findViewById(R.id.ringtone_call_time);
			vh.callLineSecond = (LinearLayout) convertView.findViewById(R.id.ringtone_call_line_second_ll);

			// rbt_settting
			vh.callRbtLayout = (LinearLayout) convertView.findViewById(R.id.ringtone_call_rb_rbt_ll);
			vh.callRbtLayout.setOnClickListener(this);

			// call_settting
			vh.callCallLayout = (LinearLayout) convertView.findViewById(R.id.ringtone_call_rb_call_ll);
			vh.callCallLayout.setOnClickListener(this);

			//sms_setting
			vh.callSmsLayout = (LinearLayout) convertView.findViewById(R.id.ringtone_call_rb_sms_ll);
			vh.callSmsLayout.setOnClickListener(this);

			//alarm_setting
			vh.callAlarmLayout = (LinearLayout) convertView.findViewById(R.id.ringtone_call_rb_alarm_ll);
			vh.callAlarmLayout.setOnClickListener(this);

			//more_setting
			vh.callMoreLayout = (LinearLayout) convertView.findViewById(R.id.ringtone_call_rb_more_ll);
			vh.callMoreLayout.setOnClickListener(this);
			vh.callRbtText = (TextView) convertView.findViewById(R.id.call_rbt_text);
			
			
			//Init Sms_view;
			vh.smsLineFirst = (LinearLayout) convertView.findViewById(R.id.ringtone_sms_line_first_ll);
			vh.smsLineFirst.setOnClickListener(this);
			vh.smsColorImg = (ImageView) convertView.findViewById(R.id.sms_color_img);
			vh.smsPlayNormal = (ImageView) convertView.findViewById(R.id.ringtone_sms_img_player_normal);
			vh.smsPlayLoading = (ImageView) convertView.findViewById(R.id.ringtone_sms_img_player_loading);
			vh.smsTagImg = (ImageView) convertView.findViewById(R.id.ringtone_sms_img_sms_tag);
			vh.smsStateTag=(ImageView) convertView.findViewById(R.id.img_sms_state_tag);
			vh.smsTitle = (TextView) convertView.findViewById(R.id.ringtone_sms_title);
			vh.smsTime = (TextView) convertView.findViewById(R.id.ringtone_sms_time);
			vh.smsLineSecond = (LinearLayout) convertView.findViewById(R.id.ringtone_sms_line_second_ll);
			// rbt_setting
			vh.smsRbtLayout = (LinearLayout) convertView.findViewById(R.id.ringtone_sms_rb_rbt_ll);
			vh.smsRbtLayout.setOnClickListener(this);

			// call_settting
			vh.smsCallLayout = (LinearLayout) convertView.findViewById(R.id.ringtone_sms_rb_call_ll);
			vh.smsCallLayout.setOnClickListener(this);

			//sms_setting
			vh.smsSmsLayout = (LinearLayout) convertView.findViewById(R.id.ringtone_sms_rb_sms_ll);
			vh.smsSmsLayout.setOnClickListener(this);

			//alarm_setting
			vh.smsAlarmLayout = (LinearLayout) convertView.findViewById(R.id.ringtone_sms_rb_alarm_ll);
			vh.smsAlarmLayout.setOnClickListener(this);

			//more_setting
			vh.smsMoreLayout = (LinearLayout) convertView.findViewById(R.id.ringtone_sms_rb_more_ll);
			vh.smsMoreLayout.setOnClickListener(this);
			vh.smsRbtText = (TextView) convertView.findViewById(R.id.sms_rbt_text);
			
			//Init Alarm_view;
			vh.alarmLineFirst = (LinearLayout) convertView.findViewById(R.id.ringtone_alarm_line_first_ll);
			vh.alarmLineFirst.setOnClickListener(this);
			vh.alarmColorImg = (ImageView) convertView.findViewById(R.id.alarm_color_img);
			vh.alarmPlayNormal = (ImageView) convertView.findViewById(R.id.ringtone_alarm_img_player_normal);
			vh.alarmPlayLoading = (ImageView) convertView.findViewById(R.id.ringtone_alarm_img_player_loading);
			vh.alarmTagImg = (ImageView) convertView.findViewById(R.id.ringtone_alarm_img_alarm_tag);
			vh.alarmStateTag=(ImageView) convertView.findViewById(R.id.img_alarm_state_tag);
			vh.alarmTitle = (TextView) convertView.findViewById(R.id.ringtone_alarm_title);
			vh.alarmTime = (TextView) convertView.findViewById(R.id.ringtone_alarm_time);
			vh.alarmLineSecond = (LinearLayout) convertView.findViewById(R.id.ringtone_alarm_line_second_ll);
			// rbt_setting
			vh.alarmRbtLayout = (LinearLayout) convertView.findViewById(R.id.ringtone_alarm_rb_rbt_ll);
			vh.alarmRbtLayout.setOnClickListener(this);

			// call_settting
			vh.alarmCallLayout = (LinearLayout) convertView.findViewById(R.id.ringtone_alarm_rb_call_ll);
			vh.alarmCallLayout.setOnClickListener(this);

			//sms_setting
			vh.alarmSmsLayout = (LinearLayout) convertView.findViewById(R.id.ringtone_alarm_rb_sms_ll);
			vh.alarmSmsLayout.setOnClickListener(this);

			//alarm_setting
			vh.alarmAlarmLayout = (LinearLayout) convertView.findViewById(R.id.ringtone_alarm_rb_alarm_ll);
			vh.alarmAlarmLayout.setOnClickListener(this);

			//more_setting
			vh.alarmMoreLayout = (LinearLayout) convertView.findViewById(R.id.ringtone_alarm_rb_more_ll);
			vh.alarmMoreLayout.setOnClickListener(this);
			vh.alarmRbtText = (TextView) convertView.findViewById(R.id.alarm_rbt_text);
			// Stores the holder on the view so a recycled convertView can return it through getTag
			// without more findViewById calls.
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// Each pack must have non-null call, SMS and alarm ringtones, since all three are
		// dereferenced below.
		final PackRingtone packRing = ringtones.get(position);
		Ringtone ringCall = packRing.getCallRingtone();
		Ringtone ringSms = packRing.getSmsRingtone();
		Ringtone ringAlarm = packRing.getAlarmRingtone();
		// This button is tagged with the whole pack, while every other clickable view gets one
		// Ringtone. The casts in onClick depend on this split.
		vh.oneKeySetButton.setTag(packRing);
		
		//call_item
		ringCall.setPosition(position);
		vh.callLineFirst.setTag(ringCall);
		vh.callRbtLayout.setTag(ringCall);
		vh.callCallLayout.setTag(ringCall);
		vh.callSmsLayout.setTag(ringCall);
		vh.callAlarmLayout.setTag(ringCall);
		vh.callMoreLayout.setTag(ringCall);
		vh.callPlayNormal.setTag(ringCall);
		
		//sms_item
		ringSms.setPosition(position);
		vh.smsLineFirst.setTag(ringSms);
		vh.smsRbtLayout.setTag(ringSms);
		vh.smsCallLayout.setTag(ringSms);
		vh.smsSmsLayout.setTag(ringSms);
		vh.smsAlarmLayout.setTag(ringSms);
		vh.smsMoreLayout.setTag(ringSms);
		vh.smsPlayNormal.setTag(ringSms);
		
		//alarm_item
		ringAlarm.setPosition(position);
		vh.alarmLineFirst.setTag(ringAlarm);
		vh.alarmRbtLayout.setTag(ringAlarm);
		vh.alarmCallLayout.setTag(ringAlarm);
		vh.alarmSmsLayout.setTag(ringAlarm);
		vh.alarmAlarmLayout.setTag(ringAlarm);
		vh.alarmMoreLayout.setTag(ringAlarm);
		vh.alarmPlayNormal.setTag(ringAlarm);
		// 初始化
		vh.position = position;
	 
		bindViewHolder(vh,packRing,position);
		return convertView;
	}
	
	/**
	 * Fills text and state for one row. getTitle() must be non-null because its length is read.
	 */
	public void bindViewHolder(ViewHolder holder, PackRingtone packRing, int position) {
		
			if(packRing.getTitle().length() <= 9){
				 
				holder.title.setText(packRing.getTitle());
			}else{
				holder.title.setText(packRing.getTitle());
			}
		    // The play count is formatted by NumberFormatUtil and followed by a fixed suffix. Each
		    // duration below gets its own fixed suffix.
		    holder.time .setText(NumberFormatUtil.formatCount(packRing.getPlayTimes()) + "人试听");
		    holder.memo .setText(packRing.getMemo());
		    holder.callTitle.setText(packRing.getCallRingtone().getTitle());
		    holder.callTime.setText(packRing.getCallRingtone().getDuration() +"秒");
		    holder.smsTitle.setText(packRing.getSmsRingtone().getTitle());
		    holder.smsTime.setText(packRing.getSmsRingtone().getDuration() +"秒");
		    holder.alarmTitle.setText(packRing.getAlarmRingtone().getTitle());
		    holder.alarmTime.setText(packRing.getAlarmRingtone().getDuration() +"秒");
		    
		    // The displayed index starts at 1, so position 0 shows "1" and position 9 shows "10".
		    int nRingIndex = position+1;
		    
		    holder.numberIndex.setText(String.valueOf(nRingIndex));
			//Show button tag states;  
			
			updateTagStates(activity,packRing,holder.songStateTag,holder.callStateTag,holder.callRbtLayout,holder.callColorImg,holder.callRbtText,holder.smsStateTag,holder.smsRbtLayout,holder.smsColorImg,holder.smsRbtText,holder.alarmStateTag,holder.alarmRbtLayout,holder.alarmColorImg,holder.alarmRbtText);
			setPlayState(activity,packRing.getCallRingtone(),holder.callPlayLoading,holder.callPlayNormal,holder.callLineSecond,holder.callTagImg);
			setPlayState(activity, packRing.getSmsRingtone(),holder.smsPlayLoading,holder.smsPlayNormal,holder.smsLineSecond,holder.smsTagImg);
			setPlayState(activity, packRing.getAlarmRingtone(),holder.alarmPlayLoading,holder.alarmPlayNormal,holder.alarmLineSecond,holder.alarmTagImg);
	}
	
	
	/**
	 * Turns one ringtone's play-state number into visibility. States 0 and any unlisted value hide
	 * the play icon, the loading view and the second line, and show the tag image. States 1, 4 and
	 * 6 show the play icon and the second line. States 2 and 5 show the second line only when its
	 * tag is Boolean false, and only state 2 starts the loading animation. For example, state 2
	 * with a null tag on the second line leaves that line's visibility as it was.
	 */
	public void setPlayState (Context mContext,Ringtone ringtone,ImageView play_loading,ImageView play_state,LinearLayout ll_second,ImageView ringImgTag) {
			if (ringtone.getPlayState() == 0) {
				play_state.setImageResource(R.drawable.ring_player_normal);
				play_state.setVisibility(View.GONE);
				setLoadingVisible(play_loading, false);
				ll_second.setVisibility(View.GONE);
				ringImgTag.setVisibility(View.VISIBLE);
			}else if(ringtone.getPlayState() == 2){
				play_state.setImageResource(R.drawable.ring_player_loading_bg);
				play_state.setVisibility(View.GONE);
				setLoadingVisible(play_loading, true);
				// A null or true tag leaves the second line as it is, so whatever the expand
				// helper set on it stays in place.
				if(ll_second.getTag() != null && !(Boolean) ll_second.getTag()){
					ll_second.setVisibility(View.VISIBLE);
				}
				ringImgTag.setVisibility(View.GONE);
			}else if(ringtone.getPlayState() == 1){
				play_state.setImageResource(R.drawable.ring_player_playing);
				play_state.setVisibility(View.VISIBLE);
				setLoadingVisible(play_loading, false);
				ll_second.setVisibility(View.VISIBLE);
				ringImgTag.setVisibility(View.GONE);
			}else if(ringtone.getPlayState() == 6){
				play_state.setImageResource(R.drawable.ring_player_normal);
				play_state.setVisibility(View.VISIBLE);
				setLoadingVisible(play_loading, false);
				ll_second.setVisibility(View.VISIBLE);
				ringImgTag.setVisibility(View.GONE);
			}else if (ringtone.getPlayState() == 4) {
				play_state.setImageResource(R.drawable.ring_player_normal);
				play_state.setVisibility(View.VISIBLE);
				setLoadingVisible(play_loading, false);
				ll_second.setVisibility(View.VISIBLE);
				ringImgTag.setVisibility(View.GONE);
			}
			else if (ringtone.getPlayState() == 5) {
				play_state.setImageResource(R.drawable.ring_player_normal);
				play_state.setVisibility(View.VISIBLE);
				setLoadingVisible(play_loading, false);
				if(ll_second.getTag() != null && !(Boolean) ll_second.getTag()){
					ll_second.setVisibility(View.VISIBLE);
				}
				ringImgTag.setVisibility(View.GONE);
			}else{
				play_state.setImageResource(R.drawable.ring_player_normal);
				play_state.setVisibility(View.GONE);
				setLoadingVisible(play_loading, false);
				ll_second.setVisibility(View.GONE);
				ringImgTag.setVisibility(View.VISIBLE);
			}
	}
	
	/**
	 * Reset play states of all ringtones;
	 */
	public void resetPlayStates() {
		for (PackRingtone ring: ringtones) {
			ring.getCallRingtone().setPlayState(0);
			ring.getSmsRingtone().setPlayState(0);
			ring.getAlarmRingtone().setPlayState(0);
		}
	}
	
	/**
	 * The animation starts only when the view is not already visible, so the frequent rebinds from
	 * notifyDataSetChanged do not restart the spin. Hiding always clears the animation first.
	 */
	public void setLoadingVisible(ImageView imageView, boolean isShow) {
		if (isShow) {
			if (imageView.getVisibility() != View.VISIBLE) {
				final Animation mLoadingAnimation = AnimationUtils.loadAnimation(
						activity, R.anim.ring_loading);
				mLoadingAnimation.setFillAfter(true);
				mLoadingAnimation.setFillEnabled(true);
				mLoadingAnimation.setInterpolator(new LinearInterpolator());
				imageView.startAnimation(mLoadingAnimation);
				imageView.setVisibility(View.VISIBLE);
			}
		} else {
			imageView.clearAnimation();
			imageView.setVisibility(View.GONE);
		}
	}


	@Override
	public void onClick(View v) {
	
		final int id = v.getId();
		Ringtone ring = null;

		if (id == R.id.ringtone_call_line_first_ll || id == R.id.ringtone_sms_line_first_ll || id == R.id.ringtone_alarm_line_first_ll) {
		
			// This code goes to the worker before any check, so it is sent even if the click ends
			// at the limit dialog.
			workerHandler.sendEmptyMessage(12290);
				final Ringtone ringClick = (Ringtone)v.getTag();
				final Integer pos = ringClick.getPosition();
				// Three cases. A ringtone other than the current source starts fresh playback. The
				// same source in a state other than 2 or 1 starts again. The same source in state
				// 2 or 1 pauses.
				if(!RingtonePlaybackProxy.isSameDataSource(ringClick)){
					// Non-free ringtones need a VIP account; otherwise the limit dialog is shown
					// and nothing else happens. The same gate is used in the other action
					// branches.
					if(!RingtoneImageUtil.isFree(ringClick)&& !AccountManager.isVip()){
						FileUtil.showLimitDialog(activity);
					}else{
						if(!ToastUtil.isNetworkAvailable(activity)){
							KGFile kgfile = FileServiceHelper.getFile(ringClick.getUrl());
							KGFileDownloadInfo downloadinfo = FileServiceHelper.getDownloadInfo(ringClick.getUrl());
							// Offline, playback goes on only if a local file exists and its
							// download record is complete. If any of the four checks fails, the
							// ringtone is marked 5, its sub-row is expanded, and the method
							// returns after a toast.
							if(kgfile == null || !DeviceInfo.fileExists(kgfile.getFilePath()) || downloadinfo == null || downloadinfo.getDownloadState() != KGFileDownloadInfo.STATE_COMPLETE){
								RingtonePlaybackProxy.stop();
								resetPlayStates();
								ringClick.setPlayState(5);
								if(id == R.id.ringtone_call_line_first_ll){
									expandLine(pos, R.id.ringtone_call_line_second_ll);
								}else if(id == R.id.ringtone_sms_line_first_ll){
									expandLine(pos, R.id.ringtone_sms_line_second_ll);
								}else if(id == R.id.ringtone_alarm_line_first_ll){
									expandLine(pos, R.id.ringtone_alarm_line_second_ll);
								}
								ToastUtil.show(activity, "未找到可用的网络连接");
								return;
							}
						}
						resetPlayStates();
						workerHandler.sendEmptyMessage(12289);
						// The player call runs on a new thread so the UI thread is not blocked.
						// State 2 is set right after the thread starts, so the row shows the
						// loading view from its next bind.
						new Thread(new Runnable() {
							@Override
							public void run() {
								RingtonePlaybackProxy.playNewRingtone(ringClick);
							}
						}).start();
						ringClick.setPlayState(2);
						// Expands the second line that matches the clicked sub-row. expandLine
						// also calls notifyDataSetChanged, which rebinds with the new state 2.
						if(id == R.id.ringtone_call_line_first_ll){
							expandLine(pos, R.id.ringtone_call_line_second_ll);
						}else if(id == R.id.ringtone_sms_line_first_ll){
							expandLine(pos, R.id.ringtone_sms_line_second_ll);
						}else if(id == R.id.ringtone_alarm_line_first_ll){
							expandLine(pos, R.id.ringtone_alarm_line_second_ll);
						}
						// Starts a separate copy thread with the ringtone's id and URL alongside
						// playback.
						new RingtoneCopyThread(ringClick.getId(), ringClick.getUrl(),activity).start();
					}
			}else if (RingtonePlaybackProxy.isSameDataSource(ringClick) && ringClick.getPlayState() != 2 && ringClick.getPlayState() != 1){
				if(!RingtoneImageUtil.isFree(ringClick)&& !AccountManager.isVip()){
					FileUtil.showLimitDialog(activity);
				}else{
					resetPlayStates();
					workerHandler.sendEmptyMessage(12289);
					new Thread(new Runnable() {
						@Override
						public void run() {
							RingtonePlaybackProxy.playNewRingtone(ringClick);
						}
					}).start();
					ringClick.setPlayState(2);
					notifyDataSetChanged();
					new RingtoneCopyThread(ringClick.getId(), ringClick.getUrl(),activity).start();
				}
			 
			} else if(RingtonePlaybackProxy.isSameDataSource(ringClick) && (ringClick.getPlayState() == 2 || ringClick.getPlayState() == 1)) {
				resetPlayStates();
				RingtonePlaybackProxy.pause();
				// State 6 shows the normal play icon with the second line kept open, as set in
				// setPlayState.
				ringClick.setPlayState(6);
				notifyDataSetChanged();
			} 
	   
		}else if(id == R.id.ringtone_call_rb_call_ll || id == R.id.ringtone_sms_rb_call_ll || id == R.id.ringtone_alarm_rb_call_ll) {
			
			workerHandler.sendEmptyMessage(12291);
			ring = (Ringtone) v.getTag();
			if(!RingtoneImageUtil.isFree(ring) && !AccountManager.isVip()){
				FileUtil.showLimitDialog(activity);
			}else{
				ring.setCall(true);
				ring.setSms(false);
				ring.setAlarm(false);
				ring.setFromPush(fromPush);
				if (bannerTitle != null) {
					ring.setBannerTitle(bannerTitle); 
				}
				ring.setUserTriggered(true);
				if(fromPush){
					 			
				}
				prepareRingtone(activity, ring);
			}
		}else if(id == R.id.ringtone_call_rb_sms_ll || id == R.id.ringtone_sms_rb_sms_ll || id == R.id.ringtone_alarm_rb_sms_ll){
			workerHandler.sendEmptyMessage(12291);
			ring = (Ringtone) v.getTag();
			if(!RingtoneImageUtil.isFree(ring) && !AccountManager.isVip()){
				FileUtil.showLimitDialog(activity);
			}else{
				ring.setCall(false);
				ring.setSms(true);
				ring.setAlarm(false);
				ring.setFromPush(fromPush);
				if(bannerTitle != null){
					ring.setBannerTitle(bannerTitle);
				}
				ring.setUserTriggered(true);
				if (fromPush) {
					 
				}
				prepareRingtone(activity, ring);
			}
		}else if(id == R.id.ringtone_call_rb_alarm_ll || id == R.id.ringtone_sms_rb_alarm_ll || id == R.id.ringtone_alarm_rb_alarm_ll){
		 	workerHandler.sendEmptyMessage(12291);
			ring = (Ringtone) v.getTag();
			if(!RingtoneImageUtil.isFree(ring) && !AccountManager.isVip()){
				FileUtil.showLimitDialog(activity);
			}else{
				ring.setCall(false);
				ring.setSms(false);
			    ring.setAlarm(true);
				ring.setFromPush(fromPush);
				if(bannerTitle != null){
					ring.setBannerTitle(bannerTitle);
				}
				ring.setUserTriggered(true);
				if(fromPush){
				}
				prepareRingtone(activity, ring);
			}
		}else if(id == R.id.ringtone_call_rb_more_ll || id == R.id.ringtone_sms_rb_more_ll || id == R.id.ringtone_alarm_rb_more_ll){
			// "More" branch. Statistics code 12292 is sent first; 12293 is sent later, from the
			// listener or needsDownload.
			workerHandler.sendEmptyMessage(12292);
			final Ringtone ring2 = (Ringtone) v.getTag();
			if(!RingtoneImageUtil.isFree(ring2) && !AccountManager.isVip()){
				FileUtil.showLimitDialog(activity);
			}else{
				// needsDownload may show its own toast and return false, in which case nothing
				// else happens here.
				if(needsDownload(ring2)){
					// Checks run in order: storage present, free space, network. The first that
					// fails shows a toast and no task is queued.
					if(!FileUtil.hasSdcard()){
						ToastUtil.show(activity, activity.getString(R.string.no_sdcard));
					}else if(!FileUtil.hasEnoughSpace()){
						ToastUtil.show(activity, activity.getResources().getString(R.string.no_size));
					}else if (!ToastUtil.isNetworkAvailable(activity)) {
						ToastUtil.show(activity, activity.getResources().getString(R.string.no_intent));
					}else{
						// The listener's completion callback sends message 1 carrying the ringtone
						// to toastHandler, and its error callback sends message 3. Both toasts
						// therefore run on the thread that owns toastHandler's looper.
						DownloadTask task = new DownloadTask(activity, true);  
						task.setRingtone(ring2);
						task.setRingtoneId(ring2.getId()); 
						task.setListener(new DownloadListener() {
							@Override
							public void onComplete(Ringtone ring, int size) {
								workerHandler.sendEmptyMessage(12293);
								if (toastHandler != null) {
									Message msg = toastHandler.obtainMessage(1, ring);
									toastHandler.sendMessage(msg);
								}
							}

							@Override
							public void onError(Ringtone ringtone, int progress, Exception error) {
								if (toastHandler != null) {
									toastHandler.sendEmptyMessage(3);
								}
							}
						});
						DownloadManager.addTask(task);
						// This toast is shown as soon as the task is queued, before the download
						// has finished.
						ToastUtil.show(activity, "已成功加入【已下载】");
					}
				}
			}
			
		}else if(id == R.id.ringtone_call_rb_rbt_ll || id == R.id.ringtone_alarm_rb_rbt_ll || id == R.id.ringtone_sms_rb_rbt_ll){
			final Ringtone ring1 = (Ringtone) v.getTag();
			/* Stop music */
			new Thread(new Runnable() {
				@Override
				public void run() {
					RingtonePlaybackProxy.stop();
				}
			}).start();
			ring1.setPlayState(6);
			final Intent intent = new Intent(activity, OrderRbtRingtoneActivity.class);
			intent.putExtra("ColorRingtoneBean", ring1);
			intent.putExtra("ctid", ctid);
			String token = UnicomAccount.getInstance().getToken();
			 // && binds tighter than ||, so the dialog appears when the carrier is "unc" on a
			 // mobile network with an empty token, or whenever the stored failure flag is true.
			 // For example, carrier "cmm" with the flag true still shows the dialog. This line
			 // queries CarrierUtil again rather than reading the static carrierCode.
			 if((CarrierUtil.getCarrierCode(activity).equals("unc")&&NetworkUtil.isMobileNetwork(activity))&&TextUtils.isEmpty(token)||CommonPreferences.getInstance().getBoolean("RINGTON_UNC_TOKEN_IS_FAILURE", false)){
				ConfirmDialog dialog = new ConfirmDialog(activity);
				dialog.setListener(new ConfirmDialog.ConfirmListener() {
					
					@Override
					public void onCancel() {
					 	
					}
					
					@Override
					public void onConfirm() {
					 	// The screen opens only on confirm. Cancelling drops the intent.
					 	fragment.startActivity(intent);
					}
				});
				dialog.show();
	        } else {
	        	// With no dialog needed, the failure flag is cleared to false and the screen opens
	        	// directly.
	        	CommonPreferences.getInstance().putBoolean("RINGTON_UNC_TOKEN_IS_FAILURE",false);
	        	fragment.startActivity(intent);
			}
		}else if (id == R.id.btn_one_key_set) {
			 
			workerHandler.sendEmptyMessage(12290);
			for (int i = 0; i < 3; i ++) {
				workerHandler.sendEmptyMessage(12291);
			}
			 
			// Checks run in order: network, storage, free space. Each failure shows a toast and
			// returns before any ringtone is changed.
			if   (!ToastUtil.isNetworkAvailable(activity)) {
				ToastUtil.show(activity, activity.getResources().getString(R.string.no_intent));
				return;
			}
			
			if(!FileUtil.hasSdcard()){
				ToastUtil.show(activity, activity.getString(R.string.no_sdcard));
				return;
			}
			
			if(!FileUtil.hasEnoughSpace()){
				ToastUtil.show(activity, activity.getResources().getString(R.string.no_size));
				return;
			}
			
			final PackRingtone packRing = (PackRingtone) v.getTag();
			 
			
			//作为短信提示音的包铃声：
			final Ringtone msgRing = packRing.getSmsRingtone();
 			msgRing.setSms(true);
 			msgRing.setCall(false);
 			msgRing.setAlarm(false);
 			RingtonePrefs.saveLastRingtone(activity, msgRing);  
			msgRing.setFromPush(fromPush);
			msgRing.setUserTriggered(true); 
			
			//作为电话铃声的包铃声：
			final Ringtone callRing = packRing.getCallRingtone();
			callRing.setCall(true);
			callRing.setAlarm(false);
			callRing.setSms(false);
			RingtonePrefs.saveLastRingtone(activity, callRing);
			callRing.setFromPush(fromPush);
			callRing.setUserTriggered(true);
			
			//作为闹钟提示音的包铃声：
			final Ringtone alarmRing = packRing.getAlarmRingtone();
			alarmRing.setAlarm(true);
			alarmRing.setCall(false);
			alarmRing.setSms(false);
			RingtonePrefs.saveLastRingtone(activity, alarmRing);
			alarmRing.setFromPush(fromPush);
			alarmRing.setUserTriggered(true);
			
			if(bannerTitle != null){
				alarmRing.setBannerTitle(bannerTitle);
				callRing.setBannerTitle(bannerTitle);
				msgRing.setBannerTitle(bannerTitle);
			}
			
			// The whole pack is handed to PackRingtoneManager together with the external handler.
			PackRingtoneManager.setPack(activity, handler, packRing);
			
			if (!fromPush && hasBanner) {
			}
			
		}
	}
	
	// 展开两行;
	public void expandLine(int tmpPos, int expandViewId) {
		ExpandAnimationHelper.expand(tmpPos, listView, expandViewId);
		notifyDataSetChanged();	
			 
	}

	/**
	 * One per row view, created at inflation and reused by recycling. position is overwritten on
	 * every bind, so it always matches the pack currently shown.
	 */
	public final static class ViewHolder {
	 
		public int position;
		TextView title;
		TextView time;
		TextView memo;
		Button oneKeySetButton;  
		ImageView songStateTag;
		
		TextView numberIndex;
		
		//call_item_ui;
		LinearLayout callLineFirst;
		LinearLayout callLineSecond;
		TextView callTitle;
		TextView callTime;
		TextView callRbtText;
		
		// rbt_setting
		ImageView callColorImg;
		ImageView callTagImg;
		ImageView callPlayNormal;
		ImageView callPlayLoading;
		ImageView callStateTag;
		
		LinearLayout callRbtLayout;
		// call_settting
		LinearLayout callCallLayout;
		//sms_setting
		LinearLayout callSmsLayout;
		//alarm_setting
		LinearLayout callAlarmLayout;
		//more_setting
		LinearLayout callMoreLayout;
		
		
		//sms_item;
		LinearLayout smsLineFirst;
		LinearLayout smsLineSecond;
		TextView smsTitle;
		TextView smsTime;
		TextView smsRbtText;
		ImageView smsColorImg;
		ImageView smsTagImg;
		ImageView smsPlayNormal;
		ImageView smsPlayLoading;
		ImageView smsStateTag;
		LinearLayout smsRbtLayout;
		
		// call_settting
		LinearLayout smsCallLayout;
		//sms_setting
		LinearLayout smsSmsLayout;
		//alarm_setting
		LinearLayout smsAlarmLayout;
		//more_setting
		LinearLayout smsMoreLayout;
		
		//alarm_item
		LinearLayout alarmLineFirst;
		LinearLayout alarmLineSecond;
		TextView alarmTitle;
		TextView alarmTime;
		TextView alarmRbtText;
		ImageView alarmColorImg;
		ImageView alarmTagImg;
		ImageView alarmStateTag;
		ImageView alarmPlayNormal;
		ImageView alarmPlayLoading;
		LinearLayout alarmRbtLayout;
		// call_settting
		LinearLayout alarmCallLayout;
		//sms_setting
		LinearLayout alarmSmsLayout;
		//alarm_setting
		LinearLayout alarmAlarmLayout;
		//more_setting
		LinearLayout alarmMoreLayout;
		
	}
	
	/**
	 * Runs on the adapter's worker thread. Each known code maps to one sendStatistics call with
	 * fixed arguments: 12290 to (8,0), 12289 to (2,0), 12291 to (4,0), 12292 to (6,1) and 12293 to
	 * (6,2). Any other code is ignored.
	 */
	private class MessageHandler extends Handler {

		public MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 12290) {
				new RingtoneApi().sendStatistics(activity, 8, 0);
			} else if (msg.what == 12289) {
				new RingtoneApi().sendStatistics(activity, 2, 0);
			} else if (msg.what == 12291) {
				new RingtoneApi().sendStatistics(activity, 4, 0);
			} else if (msg.what == 12292) {
				new RingtoneApi().sendStatistics(activity, 6, 1);
			} else if (msg.what == 12293){
				new RingtoneApi().sendStatistics(activity, 6, 2);
			}
		}
	}
	
	/**
	 * Code 1 expects msg.obj to be a Ringtone and shows its title in quotes with a fixed suffix.
	 * Code 3 shows a fixed failure text. Other codes are ignored.
	 */
	private class ToastHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 1:
				Ringtone downloaded = (Ringtone) msg.obj;
				ToastUtil.show(activity, "“" + downloaded.getTitle() + "”" + "完成下载");
				break;
			case 3:
				ToastUtil.show(activity, "下载失败，请检查网络！");	
				break;
			}
		}
		
	}


	/** 
	 * To prepare current ringtone
	 */
	private void prepareRingtone(final Context context, final Ringtone myRingtone) {
		myRingtone.setSettingState(9);
		new Thread() {

			@Override
			public void run() {
				
				
				// The status comes from the downloaded record first, and from the cached record
				// only if there is no downloaded one. With neither record it stays 0, which takes
				// the download path below.
				int mStatus = 0;
				Ringtone successfullyRingtoneAll = RingtoneDatabase.getDownloadedRingtone(context, myRingtone.getId());
				if (successfullyRingtoneAll != null) {
					mStatus = successfullyRingtoneAll.getDownloadStatus();
				} else {
					Ringtone successfullyCachedAll = RingtoneDatabase.getCachedRingtone(context, myRingtone.getId());
					if (successfullyCachedAll != null) {
						mStatus = successfullyCachedAll.getDownloadStatus();
					}
				}

				if (mStatus == 1) {
					File file;
					try {
						// new File(null) throws NullPointerException, so a ringtone with no stored
						// path reaches the catch. There the path is rebuilt under the default
						// download folder and written back to the ringtone.
						file = new File(myRingtone.getFilePath());
					} catch (Exception e) {
						// if use the path from the database failed,we will try
						// to find the file in the default local directory use
						// the parameters from myRingtone;
						File root = new File(Constants.RINGTONE_DOWNLOAD_DIR);
						// mkdir creates only the last level of the path, so the default folder's
						// parent must already exist.
						if (!root.exists() || !root.isDirectory()) {
							root.mkdir();
						}
						file = FileUtil.getRingtoneFile(root, myRingtone);
						myRingtone.setFilePath(file.getAbsolutePath());
					}
					// A file on disk means nothing needs downloading: the ringtone is saved as
					// last ringtone and the setting is applied asynchronously through the external
					// handler.
					if (file.exists()) { // the file has been downloaded;
						RingtonePrefs.saveLastRingtone(context, myRingtone);
						if (hasBanner) {
						 
						}
						RingtoneSettingNotifier.applySettingAsync(handler, context, myRingtone);
					} else {
						// Offline with no file, the thread ends after the toast and the ringtone
						// is neither saved nor downloaded.
						if (!ToastUtil.isNetworkAvailable(activity)) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									ToastUtil.show(activity, activity.getResources().getString(R.string.no_intent));
								}
							});
							return;
						} else {
							// Online, the ringtone is saved before its download starts, and a
							// queued-download toast is posted.
							RingtonePrefs.saveLastRingtone(context, myRingtone);
							handler.post(new Runnable() {

								@Override
								public void run() {
									ToastUtil.show(activity, activity.getResources().getString(R.string.download_put_into_list));
								}
							});
							startDownload(myRingtone);
							
						}
					}

				} else {
					// Any status other than 1 goes straight to the network check, with no file
					// check, and then downloads the same way as above.
					if (!ToastUtil.isNetworkAvailable(activity)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								ToastUtil.show(activity, activity.getResources().getString(R.string.no_intent));
							}
						});
						return;
					} else {
						RingtonePrefs.saveLastRingtone(context, myRingtone);
						handler.post(new Runnable() {
							@Override
							public void run() {
								ToastUtil.show(activity, activity.getResources().getString(R.string.download_put_into_list));
							}
						});
						startDownload(myRingtone);
					}
					
				
				}

			}

			 

		}.start();

	}
	
	/** 
	 * To start download current ringtone
	 */
	public void startDownload(Ringtone mRingtone) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!FileUtil.hasSdcard()) {  
					ToastUtil.show(activity,  activity.getString(R.string.no_sdcard));
				}else if (!FileUtil.hasEnoughSpace()) {
					ToastUtil.show(activity,  activity.getResources().getString(R.string.no_size));
				}
			}
		});
		
		// Uses the no-argument task with no listener, so no completion or failure toast comes from
		// this path, unlike the "more" branch.
		DownloadTask task = new DownloadTask();
		task.setRingtone(mRingtone);  
		task.setRingtoneId(mRingtone.getId());
		DownloadManager.addTask(task);
	}
	
	/** 
	 * To set the display status of mark;
	 */
	
	public void  updateTagStates(Context mContext ,PackRingtone ringtone,ImageView img_song_state_tag,ImageView callIsColor,LinearLayout callColorLayout,ImageView callColorImage,TextView callRbtText ,ImageView smsIsColor,LinearLayout smsColorLayout,ImageView smsColorImage,TextView smsRbtText,ImageView alarmIsColor,LinearLayout alarmColorLayout,ImageView alarmColorImage,TextView alarmRbtText) {
		Ringtone phoneRingtone = ringtone.getCallRingtone();
		Ringtone smsRingtone = ringtone.getSmsRingtone();
		Ringtone alarmRingtone = ringtone.getAlarmRingtone();
		callIsColor.setVisibility(View.GONE);
		smsIsColor.setVisibility(View.GONE);
		alarmIsColor.setVisibility(View.GONE);
		callColorLayout.setEnabled(false);
		smsColorLayout.setEnabled(false);
		alarmColorLayout.setEnabled(false);
		callColorImage.setImageResource(R.drawable.ring_adapter_item_rbt_order_none);
		smsColorImage.setImageResource(R.drawable.ring_adapter_item_rbt_order_none);
		alarmColorImage.setImageResource(R.drawable.ring_adapter_item_rbt_order_none);
		if (carrierCode.equalsIgnoreCase("cmm") && !FileUtil.isRbtDisabled(mContext)) {
			callColorLayout.setVisibility(View.VISIBLE);
			smsColorLayout.setVisibility(View.VISIBLE);
			alarmColorLayout.setVisibility(View.VISIBLE);
			img_song_state_tag.setVisibility(View.GONE);
			callRbtText.setTextColor(mContext.getResources().getColor(R.color.ring_item_btn_unenable));
			smsRbtText.setTextColor(mContext.getResources().getColor(R.color.ring_item_btn_unenable));
			// In this branch only the SMS label text is set; the call and alarm labels keep
			// whatever text they already have.
			smsRbtText.setText("彩铃");
			alarmRbtText.setTextColor(mContext.getResources().getColor(R.color.ring_item_btn_unenable));
			if(phoneRingtone.getRbtType() == 1){
				callIsColor.setVisibility(View.VISIBLE);
				callIsColor.setImageResource(R.drawable.ring_adapter_item_rbt);
				callColorLayout.setEnabled(true);
				callColorImage.setImageResource(R.drawable.ring_adapter_item_rbt_order);
				callRbtText.setTextColor(mContext.getResources().getColor(R.color.ring_item_btn_normal_color));
			}
			if(smsRingtone.getRbtType() == 1){
				smsIsColor.setVisibility(View.VISIBLE);
				smsIsColor.setImageResource(R.drawable.ring_adapter_item_rbt);
				smsColorLayout.setEnabled(true);
				smsColorImage.setImageResource(R.drawable.ring_adapter_item_rbt_order);
				smsRbtText.setTextColor(mContext.getResources().getColor(R.color.ring_item_btn_normal_color));
			}
			if(alarmRingtone.getRbtType() == 1){
				alarmIsColor.setVisibility(View.VISIBLE);
				alarmIsColor.setImageResource(R.drawable.ring_adapter_item_rbt);
				alarmColorLayout.setEnabled(true);
				alarmColorImage.setImageResource(R.drawable.ring_adapter_item_rbt_order);
				alarmRbtText.setTextColor(mContext.getResources().getColor(R.color.ring_item_btn_normal_color));
			}
		}else if (carrierCode.equalsIgnoreCase("unc")) {
			callColorLayout.setVisibility(View.VISIBLE);
			smsColorLayout.setVisibility(View.VISIBLE);
			alarmColorLayout.setVisibility(View.VISIBLE);
			img_song_state_tag.setVisibility(View.GONE);
			callRbtText.setTextColor(mContext.getResources().getColor(R.color.ring_item_btn_unenable));
			smsRbtText.setTextColor(mContext.getResources().getColor(R.color.ring_item_btn_unenable));
			smsRbtText.setText("炫铃");
			callRbtText.setText("炫铃");
			alarmRbtText.setText("炫铃");
			alarmRbtText.setTextColor(mContext.getResources().getColor(R.color.ring_item_btn_unenable));
			if(phoneRingtone.getRbtType() == 2){
				callIsColor.setVisibility(View.VISIBLE);
				callIsColor.setImageResource(R.drawable.ring_adapter_item_rbt_unicom);
				callColorLayout.setEnabled(true);
				callColorImage.setImageResource(R.drawable.ring_adapter_item_rbt_order);
				callRbtText.setTextColor(mContext.getResources().getColor(R.color.ring_item_btn_normal_color));
			}
			if(smsRingtone.getRbtType() == 2){
				smsIsColor.setVisibility(View.VISIBLE);
				smsIsColor.setImageResource(R.drawable.ring_adapter_item_rbt_unicom);
				smsColorLayout.setEnabled(true);
				smsColorImage.setImageResource(R.drawable.ring_adapter_item_rbt_order);
				smsRbtText.setTextColor(mContext.getResources().getColor(R.color.ring_item_btn_normal_color));
			}
			if(alarmRingtone.getRbtType() == 2){
				alarmIsColor.setVisibility(View.VISIBLE);
				alarmIsColor.setImageResource(R.drawable.ring_adapter_item_rbt_unicom);
				alarmColorLayout.setEnabled(true);
				alarmColorImage.setImageResource(R.drawable.ring_adapter_item_rbt_order);
				alarmRbtText.setTextColor(mContext.getResources().getColor(R.color.ring_item_btn_normal_color));
			}
		}else {
			// Any other carrier code, or "cmm" with ring-back disabled, hides all three order
			// layouts and uses the pack's tagType for the pack badge instead.
			callColorLayout.setVisibility(View.GONE);
			smsColorLayout.setVisibility(View.GONE);
			alarmColorLayout.setVisibility(View.GONE);
			// A tagType other than 0, 1 or 2 leaves the badge as the previous bind left it, which
			// on a recycled row may belong to another pack.
			if(ringtone.getTagType() == 0){
				img_song_state_tag.setVisibility(View.GONE);
			}else if(ringtone.getTagType() == 1){
				img_song_state_tag.setVisibility(View.VISIBLE);
				img_song_state_tag.setImageResource(R.drawable.ring_adapter_item_hottest);
			}else if(ringtone.getTagType() == 2){
				img_song_state_tag.setVisibility(View.VISIBLE);
				img_song_state_tag.setImageResource(R.drawable.ring_adapter_item_latest);
			}
		}
	}
	
	/** 
	 * To determine whether it needs to download the current ringtone;
	 */
	public boolean needsDownload(Ringtone ring) {
		
		// Looks up the status the same way prepareRingtone does: the downloaded record first, then
		// the cached record, with 0 when neither exists.
		int mStatus = 0;
		Ringtone successfullyRingtoneAll = RingtoneDatabase.getDownloadedRingtone(activity, ring.getId());
		if (successfullyRingtoneAll != null) {
			mStatus = successfullyRingtoneAll.getDownloadStatus();
		} else {
			Ringtone successfullyCachedAll = RingtoneDatabase.getCachedRingtone(activity, ring.getId());
			if (successfullyCachedAll != null) {
				mStatus = successfullyCachedAll.getDownloadStatus();
			}
		}
		
		// Returns false only when a local file exists with status 1, or when a download for this
		// ring id is in state 1 or 2. A null or missing path always returns true.
		if(ring.getFilePath() != null && new File(ring.getFilePath()).exists()){
			if (mStatus == 1) {
				try {
					File file = new File(ring.getFilePath());
					if(file.exists()){
						// The file has been downloaded;
						workerHandler.sendEmptyMessage(12293);
						ToastUtil.show(activity, "铃声已经存在【已下载】");
						return false;
					}
				} catch (Exception e) {
					return true;
				}
			}
			DownloadProgress mdlProgress = DownloadManager.getProgress(ring.getId());
			 if (mdlProgress != null && (mdlProgress.getStatus() == DownloadProgress.STATUS_DOWNLOADING || mdlProgress.getStatus() == DownloadProgress.STATUS_WAITING)) {
				 // The file is downloading
				 ToastUtil.show(activity, "铃声正在下载中");
				 return false;
			}
			return true;
		}else{
			return true;
		}
	}
}
