/*
 * Backs a list of ringtone packs, each holding a call, an SMS and an alarm Ringtone, and builds
 * one row per pack with three sub-rows. getView inflates or recycles a row and tags every
 * clickable child with its Ringtone or PackRingtone. bindViewHolder and updatePlayState then draw
 * the titles and player icons from each Ringtone's play state. onClick reads those tags back to
 * preview a ringtone through RingtonePlaybackProxy, or to write one ringtone or all three through
 * SystemRingtoneWriter, and toasts the result. Statistics calls are posted as message codes to a
 * WorkerHandler on its own HandlerThread, which runs until release is called.
 */
package com.zaltatro.ringtone.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.android.R;
import com.zaltatro.common.module.ringtone.model.PackRingtone;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.common.skin.SkinColors;
import com.zaltatro.ringtone.app.RingtonePlaybackProxy;
import com.zaltatro.ringtone.request.RingtoneApi;
import com.zaltatro.ringtone.request.RingtoneCopyThread;
import com.zaltatro.ringtone.util.SystemRingtoneWriter;
import com.zaltatro.ringtone.util.ToastUtil;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 
 * Function : 历史铃声适配器
 * (铃声集打包)
 * 
 */
public class PackRingtoneAdapter extends BaseRingtoneAdapter implements OnClickListener{
	
	// 铃声集打包列表
	private List<PackRingtone> packRingtones = new ArrayList<PackRingtone>();
	
	/**
	 * Built once from the activity and used by getView for the row and all three item layouts.
	 */
	private final LayoutInflater inflater;
	/**
	 * Kept for resources, toasts, the loading animation, the system writers and the statistics
	 * calls; the worker thread uses it too.
	 */
	private final Activity activity;

	// 开启HandlerThread
	private final HandlerThread handlerThread;
	/**
	 * Bound to handlerThread's looper, so handleMessage runs off the UI thread and network
	 * statistics never block scrolling.
	 */
	protected WorkerHandler workerHandler;

    /**
     * Message codes for workerHandler; each maps to one sendStatistics call in handleMessage, so
     * the three values must stay distinct.
     */
    private static final int REPORT_LONGRINGTONE = 12290;
    private static final int REPORT_LONGRINGTONE_PLAYNUM = 12289;
    private static final int REPORT_LONGRINGTONE_PREVIEW = 12291;

	/**
	 * A null list leaves the empty default list in place. A non-null list is used as given, not
	 * copied. Every pack must have non-null call, SMS and alarm ringtones, because all three are
	 * dereferenced here.
	 */
	public PackRingtoneAdapter(final Activity activity, final List<PackRingtone> packRingtoneList) {
		super(activity);
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		if (packRingtoneList != null) {
			for(int i = 0; i < packRingtoneList.size(); i++){
				PackRingtone packRing = packRingtoneList.get(i);
				// Play state -1 matches no case in updatePlayState, so every sub-row starts in the
				// else branch: player icons and second line hidden, tag icon shown.
				packRing.getCallRingtone().setPlayState(-1);
				packRing.getSmsRingtone().setPlayState(-1);
				packRing.getAlarmRingtone().setPlayState(-1);
			}
			this.packRingtones = packRingtoneList;
		} 
		// 开启HandlerThread
		handlerThread = new HandlerThread("activity worker:" + this.getClass().getSimpleName());
		// The thread must be started before getLooper, which waits for a started thread's looper.
		handlerThread.start();
		workerHandler = new WorkerHandler(handlerThread.getLooper());
	}

	/** Quits the worker thread; the screen that owns this adapter calls it when its view goes. */
	public void release() {
		// Once the looper quits, messages sent by later clicks are no longer handled, so
		// statistics stop being reported.
		handlerThread.quit();
	}

	/**
	 * Unlike the constructor, this keeps whatever play states the new list's ringtones already
	 * have. A null argument becomes an empty list, so getCount never sees null. The caller must
	 * still call notifyDataSetChanged.
	 */
	public void setPackRingtones(List<PackRingtone> packRingtoneList) {
		if (packRingtoneList != null) {
			this.packRingtones = packRingtoneList;
		}else{
			packRingtones = new ArrayList<PackRingtone>();
		}
	}
	
	/**
	 * 获取铃声列表
	 */
	public List<PackRingtone> getPackRingtones(){
		return packRingtones;
	}

	@Override
	public int getCount() {
		// One row per pack, and each row shows all three of its ringtones.
		return packRingtones.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null instead of throwing.
		return packRingtones != null && packRingtones.size() > position ? packRingtones.get(position) : null;
	}

	@Override
	public long getItemId(int id) {
		// The position doubles as the id, so ids are not stable across list changes.
		return id;
	}

	@Override
	public View getView(int postion, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A new row is built only when there is no view to recycle. Otherwise the holder stored in
		// the view's tag is reused and every value below is rebound.
		if (convertView == null) {
			
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.ring_adapter_history_one_key_set, null);
			
			LinearLayout layoutMain = (LinearLayout) convertView.findViewById(R.id.LayoutMain);
			
			// Each of the three item layouts is inflated without a parent, and its inner
			// LinearLayout is moved into LayoutMain. They must be added before the findViewById
			// calls below, which search the whole convertView and would not find their ids
			// otherwise.
			View callView = inflater.inflate(R.layout.ring_adapter_item_call, null);
			holder.callItemLayout = (LinearLayout)callView.findViewById(R.id.ringtone_item_call_ll);
			layoutMain.addView(holder.callItemLayout);
			
			View smsView = inflater.inflate(R.layout.ring_adapter_item_sms, null);
			holder.smsItemLayout = (LinearLayout)smsView.findViewById(R.id.ringtone_item_sms_ll);
			layoutMain.addView(holder.smsItemLayout);
			
			View alarmView = inflater.inflate(R.layout.ring_adapter_item_alarm, null);
			holder.alarmItemLayout = (LinearLayout)alarmView.findViewById(R.id.ringtone_item_alarm_ll);
			layoutMain.addView(holder.alarmItemLayout);
			
			holder.position = postion;
			holder.packTitle = (TextView)convertView.findViewById(R.id.pack_ringtone_title);
			holder.oneKeySetButton = (Button)convertView.findViewById(R.id.btn_one_key_set);
			// The adapter itself is the listener for all clickable children; onClick tells them
			// apart by view id and reads the model from the view's tag.
			holder.oneKeySetButton.setOnClickListener(this);
			
			holder.callLineFirst = (LinearLayout)convertView.findViewById(R.id.ringtone_call_line_first_ll);
			holder.callLineFirst.setOnClickListener(this);
			holder.callColorImg = (ImageView)convertView.findViewById(R.id.call_color_img);
			holder.callPlayerNormal = (ImageView)convertView.findViewById(R.id.ringtone_call_img_player_normal);
			holder.callPlayerLoading = (ImageView)convertView.findViewById(R.id.ringtone_call_img_player_loading);
			holder.callTagImg = (ImageView)convertView.findViewById(R.id.ringtone_call_img_call_tag);
			holder.callStateTag = (ImageView)convertView.findViewById(R.id.img_call_state_tag);
			holder.callTitle = (TextView)convertView.findViewById(R.id.ringtone_call_title);
			holder.callTime = (TextView)convertView.findViewById(R.id.ringtone_call_time);
			
			holder.callLineSecond = (LinearLayout)convertView.findViewById(R.id.ringtone_call_line_second_ll);
			holder.callRbtLayout = (LinearLayout)convertView.findViewById(R.id.ringtone_call_rb_rbt_ll);
			holder.callRbtLayout.setOnClickListener(this);
			holder.callCallLayout = (LinearLayout)convertView.findViewById(R.id.ringtone_call_rb_call_ll);
			holder.callCallLayout.setOnClickListener(this);
			holder.callSmsLayout = (LinearLayout)convertView.findViewById(R.id.ringtone_call_rb_sms_ll);
			holder.callSmsLayout.setOnClickListener(this);
			holder.callAlarmLayout = (LinearLayout)convertView.findViewById(R.id.ringtone_call_rb_alarm_ll);
			holder.callAlarmLayout.setOnClickListener(this);
			holder.callMoreLayout = (LinearLayout)convertView.findViewById(R.id.ringtone_call_rb_more_ll);
			// The "more" layouts are hidden once at creation and are not made visible again in
			// this adapter.
			holder.callMoreLayout.setVisibility(View.GONE);
			holder.callRbtText = (TextView)convertView.findViewById(R.id.call_rbt_text);
			
			holder.smsLineFirst = (LinearLayout)convertView.findViewById(R.id.ringtone_sms_line_first_ll);
			holder.smsLineFirst.setOnClickListener(this);
			holder.smsColorImg = (ImageView)convertView.findViewById(R.id.sms_color_img);
			holder.smsPlayerNormal = (ImageView)convertView.findViewById(R.id.ringtone_sms_img_player_normal);
			holder.smsPlayerLoading = (ImageView)convertView.findViewById(R.id.ringtone_sms_img_player_loading);
			holder.smsTagImg = (ImageView)convertView.findViewById(R.id.ringtone_sms_img_sms_tag);
			holder.smsStateTag = (ImageView)convertView.findViewById(R.id.img_sms_state_tag);
			holder.smsTitle = (TextView)convertView.findViewById(R.id.ringtone_sms_title);
			holder.smsTime = (TextView)convertView.findViewById(R.id.ringtone_sms_time);
			
			holder.smsLineSecond = (LinearLayout)convertView.findViewById(R.id.ringtone_sms_line_second_ll);
			holder.smsRbtLayout = (LinearLayout)convertView.findViewById(R.id.ringtone_sms_rb_rbt_ll);
			holder.smsRbtLayout.setOnClickListener(this);
			holder.smsCallLayout = (LinearLayout)convertView.findViewById(R.id.ringtone_sms_rb_call_ll);
			holder.smsCallLayout.setOnClickListener(this);
			holder.smsSmsLayout = (LinearLayout)convertView.findViewById(R.id.ringtone_sms_rb_sms_ll);
			holder.smsSmsLayout.setOnClickListener(this);
			holder.smsAlarmLayout = (LinearLayout)convertView.findViewById(R.id.ringtone_sms_rb_alarm_ll);
			holder.smsAlarmLayout.setOnClickListener(this);
			holder.smsMoreLayout = (LinearLayout)convertView.findViewById(R.id.ringtone_sms_rb_more_ll);
			holder.smsMoreLayout.setVisibility(View.GONE);
			holder.smsRbtText = (TextView)convertView.findViewById(R.id.sms_rbt_text);
			
			holder.alarmLineFirst = (LinearLayout)convertView.findViewById(R.id.ringtone_alarm_line_first_ll);
			holder.alarmLineFirst.setOnClickListener(this);
			holder.alarmColorImg = (ImageView)convertView.findViewById(R.id.alarm_color_img);
			holder.alarmPlayerNormal = (ImageView)convertView.findViewById(R.id.ringtone_alarm_img_player_normal);
			holder.alarmPlayerLoading = (ImageView)convertView.findViewById(R.id.ringtone_alarm_img_player_loading);
			holder.alarmTagImg = (ImageView)convertView.findViewById(R.id.ringtone_alarm_img_alarm_tag);
			holder.alarmStateTag = (ImageView)convertView.findViewById(R.id.img_alarm_state_tag);
			holder.alarmTitle = (TextView)convertView.findViewById(R.id.ringtone_alarm_title);
			holder.alarmTime = (TextView)convertView.findViewById(R.id.ringtone_alarm_time);
			
			holder.alarmLineSecond = (LinearLayout)convertView.findViewById(R.id.ringtone_alarm_line_second_ll);
			holder.alarmRbtLayout = (LinearLayout)convertView.findViewById(R.id.ringtone_alarm_rb_rbt_ll);
			holder.alarmRbtLayout.setOnClickListener(this);
			holder.alarmCallLayout = (LinearLayout)convertView.findViewById(R.id.ringtone_alarm_rb_call_ll);
			holder.alarmCallLayout.setOnClickListener(this);
			holder.alarmSmsLayout = (LinearLayout)convertView.findViewById(R.id.ringtone_alarm_rb_sms_ll);
			holder.alarmSmsLayout.setOnClickListener(this);
			holder.alarmAlarmLayout = (LinearLayout)convertView.findViewById(R.id.ringtone_alarm_rb_alarm_ll);
			holder.alarmAlarmLayout.setOnClickListener(this);
			holder.alarmMoreLayout = (LinearLayout)convertView.findViewById(R.id.ringtone_alarm_rb_more_ll);
			// Only the alarm "more" layout gets a listener. onClick handles no such id, so a click
			// there does nothing.
			holder.alarmMoreLayout.setOnClickListener(this);
			holder.alarmMoreLayout.setVisibility(View.GONE);
			holder.alarmRbtText = (TextView)convertView.findViewById(R.id.alarm_rbt_text);
			
			// Storing the holder on the view lets later recycled calls skip all the inflating and
			// lookups above.
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Assumes postion is within packRingtones; an out-of-range position throws here, unlike
		// getItem.
		final PackRingtone packRing = packRingtones.get(postion);
		
		final Ringtone ringCall = packRing.getCallRingtone();
		final Ringtone ringSms = packRing.getSmsRingtone();
		final Ringtone ringAlarm = packRing.getAlarmRingtone();
		
		String urlSms = ringSms.getFilePath();
		String urlCall = ringCall.getFilePath();
		String urlAlarm = ringAlarm.getFilePath();
		// All three titles turn black if any one of the pack's files exists on disk, and all turn
		// gray only when none does. For example, with only the alarm file present, the call and
		// SMS titles are black too.
		if ((urlSms != null && new File(urlSms).exists()) || (urlCall != null && new File(urlCall).exists()) ||
				(urlAlarm != null && new File(urlAlarm).exists())) {
			holder.alarmTitle.setTextColor(activity.getResources().getColor(R.color.ring_kugou7_black));
			holder.smsTitle.setTextColor(activity.getResources().getColor(R.color.ring_kugou7_black));
			holder.callTitle.setTextColor(activity.getResources().getColor(R.color.ring_kugou7_black));
		} else {
			holder.alarmTitle.setTextColor(activity.getResources().getColor(R.color.ring_kugou7_gray));
			holder.smsTitle.setTextColor(activity.getResources().getColor(R.color.ring_kugou7_gray));
			holder.callTitle.setTextColor(activity.getResources().getColor(R.color.ring_kugou7_gray));
		}
		
		// Tags are rebound on every call because a recycled row may still hold the previous pack's
		// models; onClick reads these tags back.
		holder.oneKeySetButton.setTag(packRing);
		
		holder.callLineFirst.setTag(ringCall);
		holder.callRbtLayout.setTag(ringCall);
		holder.callCallLayout.setTag(ringCall);
		holder.callSmsLayout.setTag(ringCall);
		holder.callAlarmLayout.setTag(ringCall);
		holder.callMoreLayout.setTag(ringCall);
		holder.callPlayerNormal.setTag(ringCall);
		
		holder.smsLineFirst.setTag(ringSms);
		holder.smsRbtLayout.setTag(ringSms);
		holder.smsCallLayout.setTag(ringSms);
		holder.smsSmsLayout.setTag(ringSms);
		holder.smsAlarmLayout.setTag(ringSms);
		holder.smsMoreLayout.setTag(ringSms);
		holder.smsPlayerNormal.setTag(ringSms);
		
		holder.alarmLineFirst.setTag(ringAlarm);
		holder.alarmRbtLayout.setTag(ringAlarm);
		holder.alarmCallLayout.setTag(ringAlarm);
		holder.alarmSmsLayout.setTag(ringAlarm);
		holder.alarmAlarmLayout.setTag(ringAlarm);
		holder.alarmMoreLayout.setTag(ringAlarm);
		holder.alarmPlayerNormal.setTag(ringAlarm);
		
		// Position 0 is treated as the current set: tinted tag icons here, and in bindViewHolder a
		// fixed title with no one-key button. Every other position is a past pack.
		holder.position = postion;
		if(postion == 0){
			// 当前铃声
			holder.callTagImg.setImageResource(R.drawable.ring_manage_icon_call_2);
			holder.smsTagImg.setImageResource(R.drawable.ring_manage_icon_message_2);
			holder.alarmTagImg.setImageResource(R.drawable.ring_manage_icon_alarm_2);
			
			Drawable viewCall = holder.callTagImg.getDrawable();
			if(viewCall != null){
				// SkinColors supplies the filter. Depending on how the drawable shares its state,
				// the tint may also reach other users of the same resource.
				viewCall.setColorFilter(SkinColors.getColorFilter());
			}
			
			Drawable viewAlarm = holder.alarmTagImg.getDrawable();
			if(viewAlarm != null){
				viewAlarm.setColorFilter(SkinColors.getColorFilter());
			}
			
			Drawable viewSMS = holder.smsTagImg.getDrawable();
			if(viewSMS != null){
				viewSMS.setColorFilter(SkinColors.getColorFilter());
			}
		}else{
			// 过往铃声
			holder.callTagImg.setImageResource(R.drawable.ring_adapter_item_big_call);
			holder.smsTagImg.setImageResource(R.drawable.ring_adapter_item_big_sms);
			holder.alarmTagImg.setImageResource(R.drawable.ring_adapter_item_big_alarm);
		}
		
		// Binding comes after the tags and icons are set, so updatePlayState sees this row's tag
		// images when it toggles them.
		bindViewHolder(holder, packRing, postion);

		// An empty listener makes the row clickable, so a tap outside the child views is handled
		// here and does nothing.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		
		return convertView;
	}

	// 根据Holder 绑定数据
	public void bindViewHolder(ViewHolder holder, PackRingtone packRing, int position) {

		long temp = packRing.getLastModified();
		// lastModified is taken as epoch milliseconds and formatted in the device's default time
		// zone. For example, 0 gives 1970-01-01 in UTC. A new formatter is built per call, since
		// SimpleDateFormat is not thread-safe.
		Date date = new Date(temp);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		String packRingName = sdf.format(date);

		holder.packTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		// The first row hides the one-key button with INVISIBLE, not GONE, so the header layout
		// keeps its space.
		if(position == 0){
			holder.oneKeySetButton.setVisibility(View.INVISIBLE);
			holder.packTitle.setText("当前铃声");
		}else{
			holder.oneKeySetButton.setVisibility(View.VISIBLE);
			holder.packTitle.setText(packRingName);
		}
		
		Ringtone phoneRing = packRing.getCallRingtone();
		Ringtone smsRing = packRing.getSmsRingtone();
		Ringtone alarmRing= packRing.getAlarmRingtone();
		
		// A missing or empty title is replaced with 静音 (mute) and written back into the model. The
		// getTitle checks in onClick then see this value rather than null.
		if (phoneRing.getTitle() == null || TextUtils.isEmpty(phoneRing.getTitle())) {
			phoneRing.setTitle("静音");
		}
		
		holder.callTitle.setText(phoneRing.getTitle());
		// Time views are always hidden, whatever the ringtone holds.
		holder.callTime.setVisibility(View.GONE);
		
		if (smsRing.getTitle() == null || TextUtils.isEmpty(smsRing.getTitle())) {
			smsRing.setTitle("静音");
		}
		holder.smsTitle.setText(smsRing.getTitle());
		holder.smsTime.setVisibility(View.GONE);
		
		if (alarmRing.getTitle() == null || TextUtils.isEmpty(alarmRing.getTitle())) {
			alarmRing.setTitle("静音");
		}
		holder.alarmTitle.setText(alarmRing.getTitle());
		holder.alarmTime.setVisibility(View.GONE);
		
		// 隐藏彩铃相关视图
		hideColorViews(holder.callStateTag, holder.callRbtLayout, holder.callColorImg, holder.callRbtText, 
				holder.smsStateTag, holder.smsRbtLayout, holder.smsColorImg, holder.smsRbtText,
				holder.alarmStateTag, holder.alarmRbtLayout, holder.alarmColorImg, holder.alarmRbtText);
		
		// Each sub-row's icons follow its own ringtone's state, so one pack can show one ringtone
		// loading while the others are idle.
		updatePlayState(activity, packRing.getCallRingtone(),  holder.callPlayerLoading, 
				 holder.callPlayerNormal, holder.callLineSecond, holder.callTagImg);
		updatePlayState(activity, packRing.getSmsRingtone(),  holder.smsPlayerLoading, 
				 holder.smsPlayerNormal, holder.smsLineSecond, holder.smsTagImg);
		updatePlayState(activity, packRing.getAlarmRingtone(),  holder.alarmPlayerLoading, 
				 holder.alarmPlayerNormal, holder.alarmLineSecond, holder.alarmTagImg);
	}

	// 播放器状态
	public void updatePlayState(Context mContext,Ringtone ringtone, ImageView play_loading, 
			ImageView play_state, LinearLayout ll_second, ImageView ringImgTag) {

		// getPlayState is read again in each branch, so the state must not change between these
		// calls.
		if (ringtone.getPlayState() == 0) {
			play_state.setImageResource(R.drawable.ring_player_normal);

			play_state.setVisibility(View.GONE);
			setLoadingVisible(play_loading, false);
			ll_second.setVisibility(View.GONE);
			ringImgTag.setVisibility(View.VISIBLE);

		} else if (ringtone.getPlayState() == 2) {

			play_state.setImageResource(R.drawable.ring_player_loading_bg);

			play_state.setVisibility(View.GONE);
			setLoadingVisible(play_loading, true);
			ll_second.setVisibility(View.VISIBLE);
			ringImgTag.setVisibility(View.GONE);

		} else if (ringtone.getPlayState() == 1) {

			play_state.setImageResource(R.drawable.ring_player_playing);

			play_state.setVisibility(View.VISIBLE);
			setLoadingVisible(play_loading, false);
			ll_second.setVisibility(View.VISIBLE);
			ringImgTag.setVisibility(View.GONE);

		} else if (ringtone.getPlayState() == 6) {

			play_state.setImageResource(R.drawable.ring_player_normal);
			play_state.setVisibility(View.VISIBLE);
			setLoadingVisible(play_loading, false);
			ll_second.setVisibility(View.VISIBLE);
			ringImgTag.setVisibility(View.GONE);

		} else if (ringtone.getPlayState() == 4) {

			play_state.setImageResource(R.drawable.ring_player_normal);
			play_state.setVisibility(View.VISIBLE);
			setLoadingVisible(play_loading, false);
			ll_second.setVisibility(View.VISIBLE);
			ringImgTag.setVisibility(View.GONE);

		} else if (ringtone.getPlayState() == 5) {
			play_state.setImageResource(R.drawable.ring_player_normal);
			play_state.setVisibility(View.VISIBLE);
			setLoadingVisible(play_loading, false);
			ll_second.setVisibility(View.VISIBLE);
			ringImgTag.setVisibility(View.GONE);
		} else {
			play_state.setImageResource(R.drawable.ring_player_normal);

			play_state.setVisibility(View.GONE);
			setLoadingVisible(play_loading, false);
			ll_second.setVisibility(View.GONE);
			ringImgTag.setVisibility(View.VISIBLE);
		}

	}

	// 重置播放状态
	public void resetRingtoneStates() {
		for (PackRingtone packRing : packRingtones) {
			packRing.getCallRingtone().setPlayState(0);
			packRing.getSmsRingtone().setPlayState(0);
			packRing.getAlarmRingtone().setPlayState(0);
		}
	}

	// 播放动画
	public void setLoadingVisible(ImageView imageView, boolean show) {
		Animation mLoadingAnimation;
		if (show) {
			// The animation starts only when the view is not yet visible. Rebinding an already
			// spinning loader therefore does not restart it on every getView.
			if (imageView.getVisibility() != View.VISIBLE) {
				mLoadingAnimation = AnimationUtils.loadAnimation(activity,
						R.anim.ring_loading);
				// fillAfter keeps the last animated frame applied, which is why the hide branch
				// must clear the animation and not just change the visibility.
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
		
		// Dispatch is by view id only. The same id in each of the three sub-rows reaches the same
		// branch, and the tag supplies which ringtone it was.
		int id = v.getId();
		
		if (id == R.id.ringtone_call_line_first_ll
				|| id == R.id.ringtone_sms_line_first_ll
				|| id == R.id.ringtone_alarm_line_first_ll) {
			// Counted on every row tap, even when the file is missing and only a toast follows.
			workerHandler.sendEmptyMessage(REPORT_LONGRINGTONE);
			final Ringtone ringClick = (Ringtone) v.getTag();
			// Playback is attempted only for an existing local file. Otherwise the toast depends
			// on the title: 系统铃声 (system ringtone) gets its own message, anything else a
			// file-missing message.
			if (ringClick.getFilePath() != null && new File(ringClick.getFilePath()).exists()) {
				// Three cases follow. A different source starts playback on a background thread.
				// The same source while not loading or playing restarts it on the UI thread. The
				// same source while loading or playing is paused and marked 6.
				if (RingtonePlaybackProxy.isSameDataSource(ringClick) == false) {
					// Reset comes before marking the clicked ringtone, so any ringtone shown as
					// loading or playing in another row goes idle.
					resetRingtoneStates();
					workerHandler.sendEmptyMessage(REPORT_LONGRINGTONE_PLAYNUM);
					new Thread(new Runnable() {
						public void run() {
							RingtonePlaybackProxy.playNewRingtone(ringClick );
						}
					}).start();
					// State 2 is set right after the background thread is started, so the row
					// shows the loader at once; the proxy may still be preparing when the list
					// redraws.
					ringClick.setPlayState(2);
					this.notifyDataSetChanged();
					
					// A copy thread is started for the ringtone's id and url on every play start,
					// both here and in the restart branch below.
					RingtoneCopyThread copyThread = new RingtoneCopyThread(
							ringClick.getId(), ringClick.getUrl(), activity);
							copyThread.start();
				} else if (RingtonePlaybackProxy.isSameDataSource(ringClick) == true &&
						(ringClick.getPlayState() != 2 && ringClick.getPlayState() != 1)) {
					resetRingtoneStates();
					workerHandler.sendEmptyMessage(REPORT_LONGRINGTONE_PLAYNUM);
					RingtonePlaybackProxy.playNewRingtone(ringClick);
					ringClick.setPlayState(2);
					this.notifyDataSetChanged();
					RingtoneCopyThread copyThread = new RingtoneCopyThread(
							ringClick.getId(), ringClick.getUrl(),
							activity);
					copyThread.start();
				} else if (RingtonePlaybackProxy.isSameDataSource(ringClick) == true &&
						(ringClick.getPlayState() == 2 || ringClick.getPlayState() == 1)) {
					// The reset also clears the clicked ringtone, and it is then set to 6, which
					// updatePlayState shows as the normal play icon with the second line still
					// open.
					resetRingtoneStates();
					RingtonePlaybackProxy.pause();
					ringClick.setPlayState(6);
					this.notifyDataSetChanged();
				}
			} else if (ringClick.getTitle() != null && ringClick.getTitle().equals("系统铃声")) {
				ToastUtil.show(activity, "无法获取系统铃声", Toast.LENGTH_SHORT);
			} else {
				ToastUtil.show(activity, "该文件不存在，无法使用", Toast.LENGTH_SHORT);
			}
			
		} else if (id == R.id.ringtone_call_rb_call_ll
				|| id == R.id.ringtone_sms_rb_call_ll
				|| id == R.id.ringtone_alarm_rb_call_ll) {
			workerHandler.sendEmptyMessage(REPORT_LONGRINGTONE_PREVIEW);
			Ringtone ringCall = (Ringtone) v.getTag();
			// The flags and setUserTriggered are set on the shared model before the file check, so
			// they persist even when the file is missing and nothing is written.
			ringCall.setCall(true);
			ringCall.setSms(false);
			ringCall.setAlarm(false);
			ringCall.setUserTriggered(true);
			if (ringCall.getFilePath() != null && new File(ringCall.getFilePath()).exists()) {
				// The toast reports only the boolean that SystemRingtoneWriter returns; no
				// exception handling is done here.
				if (SystemRingtoneWriter.setRingtone(activity, ringCall) == true) {
					ToastUtil.show(activity, "成功设置来电", Toast.LENGTH_SHORT);
				} else {
					ToastUtil.show(activity, "设置来电失败", Toast.LENGTH_SHORT);
				}
			} else if (ringCall.getTitle() != null && ringCall.getTitle().equals("系统铃声")) {
				ToastUtil.show(activity, "无法获取系统铃声", Toast.LENGTH_SHORT);
			} else {
				ToastUtil.show(activity, "该文件不存在，无法使用", Toast.LENGTH_SHORT);
			}
		} else if (id == R.id.ringtone_call_rb_sms_ll
				|| id == R.id.ringtone_sms_rb_sms_ll
				|| id == R.id.ringtone_alarm_rb_sms_ll) {
			workerHandler.sendEmptyMessage(REPORT_LONGRINGTONE_PREVIEW);
			Ringtone ringSms = (Ringtone) v.getTag();
			ringSms.setCall(false);
			ringSms.setSms(true);
			ringSms.setAlarm(false);
			ringSms.setUserTriggered(true);
			if (ringSms.getFilePath() != null && new File(ringSms.getFilePath()).exists()) {
				// SMS sub-row actions go through the notification setter, so the SMS ringtone is
				// written as the system notification sound.
				if (SystemRingtoneWriter.setNotificationRingtone(activity, ringSms) == true) {
					ToastUtil.show(activity, "成功设置短信",Toast.LENGTH_SHORT);
				} else {
					ToastUtil.show(activity, "设置短信失败", Toast.LENGTH_SHORT);
				}
			} else if (ringSms.getTitle() != null && ringSms.getTitle().equals("系统铃声")) {
				ToastUtil.show(activity, "无法获取系统铃声", Toast.LENGTH_SHORT);
			} else {
				ToastUtil.show(activity, "该文件不存在，无法使用",Toast.LENGTH_SHORT);
			}
		} else if (id == R.id.ringtone_call_rb_alarm_ll
				|| id == R.id.ringtone_sms_rb_alarm_ll
				|| id == R.id.ringtone_alarm_rb_alarm_ll) {
			workerHandler.sendEmptyMessage(REPORT_LONGRINGTONE_PREVIEW);
			Ringtone ringAlarm = (Ringtone) v.getTag();
			ringAlarm.setCall(false);
			ringAlarm.setSms(false);
			ringAlarm.setAlarm(true);
			ringAlarm.setUserTriggered(true);
			if (ringAlarm.getFilePath() != null && new File(ringAlarm.getFilePath()).exists()) {
				if (SystemRingtoneWriter.setAlarmRingtone(activity,ringAlarm) == true) {
					ToastUtil.show(activity, "成功设置闹钟",Toast.LENGTH_SHORT);
				} else {
					ToastUtil.show(activity, "设置闹钟失败",Toast.LENGTH_SHORT);
				}
			} else if (ringAlarm.getTitle() != null && ringAlarm.getTitle().equals("系统铃声")) {
				ToastUtil.show(activity, "无法获取系统铃声", Toast.LENGTH_SHORT);
			} else {
				ToastUtil.show(activity, "该文件不存在，无法使用",Toast.LENGTH_SHORT);
			}
		} else if (id == R.id.btn_one_key_set) {
			// One-key set counts one row event and three preview events, the same count as three
			// separate single-set clicks.
			workerHandler.sendEmptyMessage(REPORT_LONGRINGTONE);
			for(int i = 0; i < 3; i++){
				workerHandler.sendEmptyMessage(REPORT_LONGRINGTONE_PREVIEW);
			}
			PackRingtone pack = (PackRingtone) v.getTag();
			
			Ringtone ringSMS = pack.getSmsRingtone();
			// Each of the three ringtones gets only its own flag set, matching the setter it is
			// passed to below.
			ringSMS.setSms(true);
			ringSMS.setCall(false);
			ringSMS.setAlarm(false);
			ringSMS.setUserTriggered(true);
			
			Ringtone ringPhone = pack.getCallRingtone();
			ringPhone.setCall(true);
			ringPhone.setAlarm(false);
			ringPhone.setSms(false);
			ringPhone.setUserTriggered(true);
			
			Ringtone ringAlarmClock = pack.getAlarmRingtone();
			ringAlarmClock.setAlarm(true);
			ringAlarmClock.setCall(false);
			ringAlarmClock.setSms(false);
			ringAlarmClock.setUserTriggered(true);
			
			String urlSMS = ringSMS.getFilePath();
			String urlPhone = ringPhone.getFilePath();
			String urlAlarm = ringAlarmClock.getFilePath();
			
			String nameSMS = ringSMS.getTitle();
			String namePhone = ringPhone.getTitle();
			String nameAlarm = ringAlarmClock.getTitle();
			
			// If any one of the three files exists, all three setters are called, including those
			// for ringtones whose files are missing; the toast then lists only the ones that
			// succeeded.
			if ((urlSMS != null && new File(urlSMS).exists()) || 
					(urlPhone != null && new File(urlPhone).exists()) || 
					(urlAlarm != null && new File(urlAlarm).exists())) {
				
				boolean isSelPhone = SystemRingtoneWriter.setRingtone(activity, ringPhone);
				boolean isSelSMS = SystemRingtoneWriter.setNotificationRingtone(activity, ringSMS);
				boolean isSelAlarm = SystemRingtoneWriter.setAlarmRingtone(activity, ringAlarmClock);
				
				// Separators are added only between successes. For example, phone true, SMS false
				// and alarm true give 成功设置来电、闹钟: the second separator is added because phone
				// succeeded. If all three fail, prompt stays false and no toast is shown.
				StringBuilder messageBuilder = new StringBuilder("成功设置");
				boolean prompt = false;
				if(isSelPhone){
					prompt = true;
					messageBuilder.append("来电");
				}
				if(isSelPhone && isSelSMS){messageBuilder.append("、");}
				if(isSelSMS){
					prompt = true;
					messageBuilder.append("通知");
				}
				if((isSelSMS || isSelPhone) && isSelAlarm){messageBuilder.append("、");}
				if(isSelAlarm){
					prompt = true;
					messageBuilder.append("闹钟");
				}
				if(prompt){ToastUtil.show(activity, messageBuilder, Toast.LENGTH_SHORT);}
			} else {
				// The system-ringtone message appears only when all three titles equal 系统铃声; a mix
				// of system and missing files gets the file-missing message.
				if(namePhone != null && namePhone.equals("系统铃声") && 
						nameAlarm != null && nameAlarm.equals("系统铃声") && 
						nameSMS != null && nameSMS.equals("系统铃声")){
					ToastUtil.show(activity, "无法获取系统铃声", Toast.LENGTH_SHORT);
				}else{
					ToastUtil.show(activity, "该文件不存在，无法使用", Toast.LENGTH_SHORT);
				}
			}
		}
	}

	/**
	 * Caches one row's views so recycled rows skip the lookups. Each ringtone kind has a first
	 * line (title, icons and player) and a second line of action layouts, matching the ids in
	 * getView.
	 */
	public final static class ViewHolder {
		
		/**
		 * Updated on each bind, but no method in this adapter reads it back.
		 */
		public int position;
		LinearLayout callItemLayout;
		LinearLayout smsItemLayout;
		LinearLayout alarmItemLayout;
		
		// 标题
		TextView packTitle;
		Button oneKeySetButton;
		
		// 第一层
		LinearLayout callLineFirst;
		LinearLayout callLineSecond;
		TextView callTitle;
		TextView callTime;
		TextView callRbtText;
		ImageView callColorImg;
		ImageView callStateTag;
		ImageView callTagImg;
		ImageView callPlayerNormal;
		ImageView callPlayerLoading;

		// 第二层
		// >>>>>>>>>来电
		LinearLayout callRbtLayout;
		LinearLayout callCallLayout;
		LinearLayout callSmsLayout;
		LinearLayout callAlarmLayout;
		LinearLayout callMoreLayout;
		
		// 第一层
		LinearLayout smsLineFirst;
		LinearLayout smsLineSecond;
		TextView smsTitle;
		TextView smsTime;
		TextView smsRbtText;
		ImageView smsColorImg;
		ImageView smsStateTag;
		ImageView smsTagImg;
		ImageView smsPlayerNormal;
		ImageView smsPlayerLoading;

		// 第二层
		// >>>>>>>>>短信
		LinearLayout smsRbtLayout;
		LinearLayout smsCallLayout;
		LinearLayout smsSmsLayout;
		LinearLayout smsAlarmLayout;
		LinearLayout smsMoreLayout;
		
		// 第一层
		LinearLayout alarmLineFirst;
		LinearLayout alarmLineSecond;
		TextView alarmTitle;
		TextView alarmTime;
		TextView alarmRbtText;
		ImageView alarmColorImg;
		ImageView alarmStateTag;
		ImageView alarmTagImg;
		ImageView alarmPlayerNormal;
		ImageView alarmPlayerLoading;
		// 第二层
		// >>>>>>>>>闹钟
		LinearLayout alarmRbtLayout;
		LinearLayout alarmCallLayout;
		LinearLayout alarmSmsLayout;
		LinearLayout alarmAlarmLayout;
		LinearLayout alarmMoreLayout;
	}

	// 子线程handler
	private class WorkerHandler extends Handler {

		/**
		 * Runs on whatever looper is given; here it is handlerThread's, so the statistics calls
		 * happen off the UI thread.
		 */
		public WorkerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			// Each code sends one statistics call with a fixed pair of arguments; any other code
			// is ignored.
			if (msg.what == REPORT_LONGRINGTONE) {
				// A new RingtoneApi is created per message, so there is no shared request state
				// between reports.
				new RingtoneApi().sendStatistics(activity, 8, 0);
			} else if (msg.what == REPORT_LONGRINGTONE_PLAYNUM) {
				new RingtoneApi().sendStatistics(activity, 2, 0);
			} else if(msg.what == REPORT_LONGRINGTONE_PREVIEW){
				new RingtoneApi().sendStatistics(activity, 4, 0);
			}
		}
	};

	/**
	 * Only the state tags and the color layouts are set to GONE. The color images and RBT text
	 * views passed in are not changed here, so they keep whatever visibility the layout gives
	 * them.
	 */
	public void hideColorViews(ImageView callColorState, LinearLayout callColorLayout, ImageView callColorImg, TextView callrbtText, ImageView smsColorState,
			LinearLayout smsColorLayout, ImageView smsColorImg, TextView smsRbtText, ImageView alarmColorState,
			LinearLayout alarmColorLayout, ImageView alarmColorImg, TextView alarmRbtText){
		callColorState.setVisibility(View.GONE);
		smsColorState.setVisibility(View.GONE);
		alarmColorState.setVisibility(View.GONE);
		callColorLayout.setVisibility(View.GONE);
		smsColorLayout.setVisibility(View.GONE);
		alarmColorLayout.setVisibility(View.GONE);
	}
}
