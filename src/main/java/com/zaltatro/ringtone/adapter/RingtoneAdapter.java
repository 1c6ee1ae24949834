/*
 * Backs a ListView of ringtones. Each row shows a title, memo, duration, 1-based index, download
 * state, mark tag and player state, plus call, SMS and alarm buttons that are enabled only when
 * the file is local. Every row redraw is rebuilt from fields kept on the Ringtone objects (play
 * state, selected flag, position), so click handlers change those fields and then call
 * notifyDataSetChanged. One onClick handles every row: the top area queues a download or toggles
 * playback, the three set buttons save the ringtone on a worker thread, and delete opens a dialog.
 * Call setListView before any click that expands a row.
 */
package com.zaltatro.ringtone.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.android.R;
import com.zaltatro.common.account.AccountManager;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.ringtone.app.RingtonePlaybackProxy;
import com.zaltatro.ringtone.database.RingtoneDatabase;
import com.zaltatro.ringtone.dialog2.DeleteRingtoneDialog;
import com.zaltatro.ringtone.download.DownloadManager;
import com.zaltatro.ringtone.download.DownloadTask;
import com.zaltatro.ringtone.entity.DownloadProgress;
import com.zaltatro.ringtone.request.RingtoneCopyThread;
import com.zaltatro.ringtone.util.ExpandAnimationHelper;
import com.zaltatro.ringtone.util.RingtonePrefs;
import com.zaltatro.ringtone.util.RingtoneSettingNotifier;
import com.zaltatro.ringtone.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance is both the click listener for every row's buttons and the list's scroll listener;
 * onClick finds which ringtone was clicked from the clicked view's tag, not from a position
 * argument.
 */
@SuppressLint("ResourceAsColor")
public class RingtoneAdapter extends BaseRingtoneAdapter implements
		View.OnClickListener, AbsListView.OnScrollListener {

	/**
	 * The constructor replaces this empty list with the caller's own list object, so
	 * clearRingtones empties the caller's list as well, and getCount assumes it is non-null.
	 */
	private List<Ringtone> ringtones = new ArrayList<Ringtone>();
	private final LayoutInflater inflater;
	/** 上下文环境 **/
	private final Activity activity;

	/** UI线程中的Handle **/
	private Handler uiHandler;
	/** 后台线程中的Handle **/
	private Handler backgroundHandler;
	/** 当前滑动状态 **/
	private int scrollState;
	/** 列表 **/
	ListView listView;
	/**
	 * Stores the list reference as given, so ringtones the caller adds later appear after the next
	 * notifyDataSetChanged.
	 */
	public RingtoneAdapter(Activity context, Handler uihandler,
			Handler backgroundHandler, List<Ringtone> list) {
		super(context);
		activity = context;
		this.uiHandler = uihandler;
		this.backgroundHandler = backgroundHandler;
		this.inflater = LayoutInflater.from(context);
		ringtones = list;
	}

	/**
	 * Set ListView
	 */
	public void setListView(ListView lstView) {
		// expandItemView passes this field to ExpandAnimationHelper, so it must be set before a
		// click queues a download or starts a new ringtone.
		listView = lstView;
	}

	public List<Ringtone> getRingtones() {
		return this.ringtones;
	}

	public void clearRingtones() {
		this.ringtones.clear();
	}

	public int getCount() {
		return this.ringtones.size();
	}

	/**
	 * Returns null for any position at or past the end instead of throwing, e.g. position 5 on a
	 * list of 5.
	 */
	public Object getItem(int position) {
		return ringtones != null && ringtones.size() > position ? ringtones
				.get(position) : null;
	}

	/**
	 * Uses the position as the id, so ids change when items are inserted or removed.
	 */
	public long getItemId(int id) {
		return id;
	}

	public View getView(int position, View content, ViewGroup parent) {
		ViewHolder holder;
		// A new row inflates the layout and caches all child views in a ViewHolder on its tag; a
		// recycled row reuses that holder, so the lookups run once per row view.
		if (content == null) {
			content = inflater.inflate(R.layout.ring_adapter_item_db, null);
			holder = new ViewHolder();
			holder.position = position;
			holder.titleText = (TextView) content
					.findViewById(R.id.ringtone_title);
			holder.downloadStateText = (TextView) content
					.findViewById(R.id.ringtone_download_State);
			holder.loadStateLayout = (LinearLayout) content
					.findViewById(R.id.load_state);
			holder.timeText = (TextView) content.findViewById(R.id.ringtone_time);
			holder.memoText = (TextView) content.findViewById(R.id.ringtone_memo);
			holder.downloadBar = (ImageView) content
					.findViewById(R.id.downloan_bar);
			holder.indexText = (TextView) content
					.findViewById(R.id.rbt_number_index_text);
			holder.firstLayout = (LinearLayout) content
					.findViewById(R.id.line_first_ll);
			holder.secondLayout = (LinearLayout) content
					.findViewById(R.id.line_second_ll);
			holder.callLayout = (LinearLayout) content.findViewById(R.id.rb_call_ll);
			holder.smsLayout = (LinearLayout) content.findViewById(R.id.rb_sms_ll);
			holder.alarmLayout = (LinearLayout) content
					.findViewById(R.id.rb_alarm_ll);
			holder.deleteLayout = (LinearLayout) content
					.findViewById(R.id.rb_delete_ll);
			holder.songStateTag = (ImageView) content
					.findViewById(R.id.img_song_state_tag);
			holder.playerNormalImage = (ImageView) content
					.findViewById(R.id.img_player_normal);
			holder.playerLoadingImage = (ImageView) content
					.findViewById(R.id.img_player_loading);
			holder.callImage = (ImageView) content.findViewById(R.id.call_img);
			holder.callText = (TextView) content.findViewById(R.id.call_text);
			holder.smsImage = (ImageView) content.findViewById(R.id.sms_img);
			holder.smsText = (TextView) content.findViewById(R.id.sms_text);
			holder.alarmImage = (ImageView) content.findViewById(R.id.alarm_img);
			holder.alarmText = (TextView) content.findViewById(R.id.alarm_text);
			content.setTag(holder);
		} else {
			holder = (ViewHolder) content.getTag();
		}

		Ringtone ringtone = ringtones.get(position);
		// Records the row index on the model, because onClick later reads it back to know which
		// row to expand.
		ringtone.setPosition(position);

		// Tags are reset on every bind because a recycled row would otherwise still carry the
		// previous row's Ringtone and clicks would act on the wrong item.
		holder.firstLayout.setTag(ringtone);
		holder.callLayout.setTag(ringtone);
		holder.smsLayout.setTag(ringtone);
		holder.alarmLayout.setTag(ringtone);
		holder.deleteLayout.setTag(ringtone);
		holder.playerNormalImage.setTag(ringtone);
		holder.downloadStateText.setTag(ringtone);

		holder.position = position;
		holder.ringtone = ringtone;

		holder.firstLayout.setOnClickListener(this);
		// Re-enabled on every bind because updatePlayState sets this area unclickable for play
		// state 4, and a recycled row would keep that.
		holder.firstLayout.setClickable(true);

		holder.callLayout.setClickable(true);
		holder.alarmLayout.setClickable(true);
		holder.smsLayout.setClickable(true);

		holder.callLayout.setOnClickListener(this);
		holder.smsLayout.setOnClickListener(this);
		holder.alarmLayout.setOnClickListener(this);
		holder.deleteLayout.setOnClickListener(this);

		bindHolder(holder, ringtone, position);
		return content;

	}

	/**
	 * Fills text fields, then applies download state, mark tag and play state in that order.
	 * updatePlayState comes last because it may force the second line visible.
	 */
	public void bindHolder(ViewHolder holder, final Ringtone ringtone,
			int position) {
		if (ringtone.getTitle().length() <= 9) {
			holder.titleText.setText(ringtone.getTitle());
		} else {
			holder.titleText.setText(ringtone.getTitle());
		}
		// A memo that is empty or the literal text "null" shows the default label instead.
		if (!TextUtils.isEmpty(ringtone.getMemo())
					&& !TextUtils.equals(ringtone.getMemo(), "null")) {
				holder.memoText.setText(ringtone.getMemo());
			} else {
				holder.memoText.setText("网友上传");
			}
		
		holder.timeText.setText(ringtone.getDuration() + "秒");

		// Display index is 1-based: position 0 shows "1".
		int nRingIndex = position + 1;
		holder.indexText.setText(String.valueOf(nRingIndex));

		// 更新下载状态
		updateDownloadState(activity, ringtone, holder.downloadStateText,
				holder.downloadBar, holder.loadStateLayout,holder);

		// 更新歌曲标签状态
		updateSongStateTag(activity, ringtone, holder.songStateTag);

		// 更新播放器状态
		updatePlayState(activity, ringtone, holder.playerLoadingImage,
				holder.playerNormalImage, holder.secondLayout,holder.firstLayout,holder.indexText);
	}

	/**
	 * 
	 * @param mContext
	 * @param ringtone 铃音
	 * @param ringtone_download_State 铃音状态（“已下载”）
	 * @param progress_bar_download li按钮的图片（加载的图片）
	 * @param loadLayout 全部的layout
	 */
	public void updateDownloadState(Context mContext, Ringtone ringtone,
			TextView ringtone_download_State, ImageView progress_bar_download,
			LinearLayout loadLayout,ViewHolder holder) {
		// A ringtone counts as local when its download status is 1 or it is marked MADE. Otherwise
		// the DownloadManager progress for its id picks the row state: downloading, finished,
		// status 5 (spinner only), waiting or 0, and any other case. A null progress, meaning
		// nothing was ever queued, also falls into the last branch and shows the failed label.
		if (ringtone.getDownloadStatus() == 1
				|| ringtone.getMakeStatus() == RingtoneDatabase.MADE) {
			/**已经下载文件，不会进入请求页面下载*/
			ringtone_download_State.setText("");
			loadLayout.setVisibility(View.GONE);
			// Playback reads the play path, so a local file's path is copied there before any
			// click can start it.
			if(ringtone != null &&ringtone.getFilePath() != null){
				ringtone.setPlayPath(ringtone.getFilePath());
			}
			setCallButtonEnabled(true,holder.callLayout,holder.callImage,holder.callText);
			setSmsButtonEnabled(true,holder.smsLayout,holder.smsImage,holder.smsText);
			setAlarmButtonEnabled(true,holder.alarmLayout,holder.alarmImage,holder.alarmText);
		} else {
			// Shown first for every non-local case; the finished branch hides it again.
			loadLayout.setVisibility(View.VISIBLE);
			DownloadProgress mdlProgress = DownloadManager
					.getProgress(ringtone.getId());
			// Set buttons stay disabled in every branch except finished, so a ringtone can only be
			// set once its file is there.
			if (mdlProgress != null
					&& mdlProgress.getStatus() == DownloadProgress.STATUS_DOWNLOADING) {
				ringtone_download_State.setVisibility(View.VISIBLE);
				ringtone_download_State.setTextColor(mContext
						.getResources().getColor(
								R.color.ring_item_downloading_color));
				ringtone_download_State.setText("正在下载");
				setLoadingVisible(progress_bar_download, false);
				Logger.debug("downloading", ringtone.getTitle()
						+ "--DownloadServiceImpl.STATUS_DOWNLOAD");
				setCallButtonEnabled(false,holder.callLayout,holder.callImage,holder.callText);
				setSmsButtonEnabled(false,holder.smsLayout,holder.smsImage,holder.smsText);
				setAlarmButtonEnabled(false,holder.alarmLayout,holder.alarmImage,holder.alarmText);

			} else if (mdlProgress != null
					&& mdlProgress.getStatus() == DownloadProgress.STATUS_FINISHED) {
				loadLayout.setVisibility(View.GONE);
				if(ringtone != null &&ringtone.getFilePath() != null){
					ringtone.setPlayPath(ringtone.getFilePath());
				}
				setCallButtonEnabled(true,holder.callLayout,holder.callImage,holder.callText);
				setSmsButtonEnabled(true,holder.smsLayout,holder.smsImage,holder.smsText);
				setAlarmButtonEnabled(true,holder.alarmLayout,holder.alarmImage,holder.alarmText);
			} else if (mdlProgress != null
					&& mdlProgress.getStatus() == 5) {
				Logger.debug("downloading", ringtone.getTitle()
						+ "--DownloadServiceImpl.STATUS_INIT");
				ringtone_download_State.setVisibility(View.GONE);
				setLoadingVisible(progress_bar_download, true);
				setCallButtonEnabled(false,holder.callLayout,holder.callImage,holder.callText);
				setSmsButtonEnabled(false,holder.smsLayout,holder.smsImage,holder.smsText);
				setAlarmButtonEnabled(false,holder.alarmLayout,holder.alarmImage,holder.alarmText);
			} else if (mdlProgress != null
					&& (mdlProgress.getStatus() == DownloadProgress.STATUS_WAITING || mdlProgress
							.getStatus() == 0)) {
				ringtone_download_State.setVisibility(View.VISIBLE);
				ringtone_download_State.setTextColor(mContext
						.getResources().getColor(R.color.ring_item_time_text));
				ringtone_download_State.setText("等待下载");
				setLoadingVisible(progress_bar_download, false);
				setCallButtonEnabled(false,holder.callLayout,holder.callImage,holder.callText);
				setSmsButtonEnabled(false,holder.smsLayout,holder.smsImage,holder.smsText);
				setAlarmButtonEnabled(false,holder.alarmLayout,holder.alarmImage,holder.alarmText);
			} else {
				ringtone_download_State.setVisibility(View.VISIBLE);
				ringtone_download_State.setTextColor(mContext
						.getResources().getColor(
								R.color.ring_item_download_failed_color));
				ringtone_download_State.setText("下载失败");
				setLoadingVisible(progress_bar_download, false);
				setCallButtonEnabled(false,holder.callLayout,holder.callImage,holder.callText);
				setSmsButtonEnabled(false,holder.smsLayout,holder.smsImage,holder.smsText);
				setAlarmButtonEnabled(false,holder.alarmLayout,holder.alarmImage,holder.alarmText);
			}
		}

	}
	
	/**
	 * @param bEnable 是否可用
	 * @param callLL 设置铃声(电话布局)
	 * @param callImg 设置铃声（电话图片）
	 * @param callText 设置铃声(文字)
	 */
	private void setCallButtonEnabled(boolean bEnable,LinearLayout callLL,ImageView callImg,TextView callText){
	
		// Swaps both the icon and the text colour with the enabled flag, so a disabled button also
		// looks greyed out; the SMS and alarm helpers below follow the same pattern.
		if(bEnable){
			callLL.setEnabled(true);
			callImg.setImageResource(R.drawable.ring_adapter_item_call);
			callText.setTextColor(activity.getResources().getColor(
					R.color.ring_item_btn_normal_color));
		}else{
			callLL.setEnabled(false);
			callImg.setImageResource(R.drawable.ring_adapter_item_unenable_call);
			callText.setTextColor(activity.getResources().getColor(
					R.color.ring_item_btn_unenable));
		}
	}
	
	/**
	 * Same pattern as the call button, using the SMS drawables.
	 */
	private void setSmsButtonEnabled(boolean bEnable,LinearLayout smsLL,ImageView smsImg,TextView smsText){
		if(bEnable){
			smsLL.setEnabled(true);
			smsImg.setImageResource(R.drawable.ring_adapter_item_sms);
			smsText.setTextColor(activity.getResources().getColor(
					R.color.ring_item_btn_normal_color));
		}else{
			smsLL.setEnabled(false);
			smsImg.setImageResource(R.drawable.ring_adapter_item_unenable_sms);
			smsText.setTextColor(activity.getResources().getColor(
					R.color.ring_item_btn_unenable));
		}
	}
	
	/**
	 * Same pattern as the call button, using the alarm drawables.
	 */
	private void setAlarmButtonEnabled(boolean bEnable,LinearLayout alarmLL,ImageView alarmImg,TextView alarmText){
		if(bEnable){
			alarmLL.setEnabled(true);
			alarmImg.setImageResource(R.drawable.ring_adapter_item_alarm);
			alarmText.setTextColor(activity.getResources().getColor(
					R.color.ring_item_btn_normal_color));
		}else{
			alarmLL.setEnabled(false);
			alarmImg.setImageResource(R.drawable.ring_adapter_item_unenable_alarm);
			alarmText.setTextColor(activity.getResources().getColor(
					R.color.ring_item_btn_unenable));
		}
	}

	/**
	 * 更新歌曲标签状态
	 * 
	 * @param songStateTag
	 */
	public void updateSongStateTag(Context mContext, Ringtone ringtone,
			ImageView songStateTag) {
		// Mark type 0 hides the tag, 1 shows the hottest icon and 2 the latest icon. Any other
		// value leaves the view as the recycled row last had it.
		if (ringtone.getMarkType() == 0) {
			songStateTag.setVisibility(View.GONE);
		} else if (ringtone.getMarkType() == 1) {
			songStateTag.setVisibility(View.VISIBLE);
			songStateTag.setImageResource(R.drawable.ring_adapter_item_hottest);
		} else if (ringtone.getMarkType() == 2) {
			songStateTag.setVisibility(View.VISIBLE);
			songStateTag.setImageResource(R.drawable.ring_adapter_item_latest);
		}
	}

	/**
	 * 更新播放器状态
	 * 
	 * @param mContext
	 * @param ringtone
	 * @param play_loading
	 * @param play_state
	 * @param ll_second
	 */
	public void updatePlayState(Context mContext, Ringtone ringtone,
			ImageView play_loading, ImageView play_state,
			LinearLayout ll_second, LinearLayout line_first_ll, TextView ringNumIndex) {
		// Play states handled: 0 idle and any unknown value show the index and hide the second
		// line. 2 loading shows the spinner. 1 playing shows the playing icon. 6 (set after a stop
		// in onClick) and 4 show the normal icon with the second line; 4 also makes the top area
		// unclickable. 5 behaves like 2 without the spinner.
		if (ringtone.getPlayState() == 0) {
			play_state.setImageResource(R.drawable.ring_player_normal);
			play_state.setVisibility(View.GONE);
			setLoadingVisible(play_loading, false);
			ll_second.setVisibility(View.GONE);
			ringNumIndex.setVisibility(View.VISIBLE);
		} else if (ringtone.getPlayState() == 2) {
			play_state.setImageResource(R.drawable.ring_player_loading_bg);
			play_state.setVisibility(View.GONE);
			setLoadingVisible(play_loading, true);
			// The second line is shown only when its tag holds Boolean false; a null tag leaves
			// its visibility as the recycled row had it.
			if (ll_second.getTag() != null && !((Boolean) ll_second.getTag()))
				ll_second.setVisibility(View.VISIBLE);
			ringNumIndex.setVisibility(View.GONE);
		} else if (ringtone.getPlayState() == 1) {
			play_state.setImageResource(R.drawable.ring_player_playing);
			play_state.setVisibility(View.VISIBLE);
			setLoadingVisible(play_loading, false);
			ll_second.setVisibility(View.VISIBLE);
			ringNumIndex.setVisibility(View.GONE);
		} else if (ringtone.getPlayState() == 6) {
			play_state.setImageResource(R.drawable.ring_player_normal);
			play_state.setVisibility(View.VISIBLE);
			setLoadingVisible(play_loading, false);
			ll_second.setVisibility(View.VISIBLE);
			ringNumIndex.setVisibility(View.GONE);
		} else if (ringtone.getPlayState() == 4) {
			play_state.setImageResource(R.drawable.ring_player_normal);
			play_state.setVisibility(View.VISIBLE);
			setLoadingVisible(play_loading, false);
			line_first_ll.setClickable(false);
			ll_second.setVisibility(View.VISIBLE);
			ringNumIndex.setVisibility(View.GONE);
		} else if (ringtone.getPlayState() == 5) {
			play_state.setImageResource(R.drawable.ring_player_normal);
			play_state.setVisibility(View.VISIBLE);
			setLoadingVisible(play_loading, false);
			if (ll_second.getTag() != null && !((Boolean) ll_second.getTag()))
				ll_second.setVisibility(View.VISIBLE);
			ringNumIndex.setVisibility(View.GONE);
		} else {
			play_state.setImageResource(R.drawable.ring_player_normal);
			play_state.setVisibility(View.GONE);
			setLoadingVisible(play_loading, false);
			ll_second.setVisibility(View.GONE);
			ringNumIndex.setVisibility(View.VISIBLE);
		}
		// A selected row stays expanded on every redraw while no expand animation is running,
		// whatever its play state.
		if (ringtone.isSelected() && ExpandAnimationHelper.isIdle()) {
			ll_second.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Callers reset everyone first and only then set the clicked ringtone's state. Reversing that
	 * order would wipe the new state.
	 */
	public void clearPlayingStates() {
		for (final Ringtone ringtone : ringtones) {
			ringtone.setPlayState(0); // 设置正常状态
		}
	}

	/**
	 * Used before marking one ringtone selected, so at most one row is selected and kept expanded.
	 */
	public void clearSelections() {
		for (final Ringtone ringtone : ringtones) {
			ringtone.setSelected(false);
		}
	}

	/**
	 * 加载进度条显示与隐藏
	 * 
	 * @param imageView
	 * @param isShow
	 */
	public void setLoadingVisible(ImageView imageView, boolean isShow) {
		// The rotation starts only when the view is not already visible, so redraws of a loading
		// row do not restart the animation. Hiding clears the animation so a GONE view does not
		// keep it running.
		if (isShow) {
			if (imageView.getVisibility() != View.VISIBLE) {
				Animation mLoadingAnimation = AnimationUtils.loadAnimation(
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

	/**
	 * 播放：下载：设置：删除
	 */
	@Override
	public void onClick(final View v) {
		// Each clickable view's tag was set to its row's Ringtone in getView, so ring is the row
		// that was clicked.
		final Ringtone ring = (Ringtone) v.getTag();
		int id = v.getId();
		if (id == R.id.line_first_ll) { // 播放：下载
				backgroundHandler
						.sendEmptyMessage(12546);
				// 清除所有铃音背景颜色标记
				clearSelections();
				// 标记被点中的铃音
				ring.setSelected(true);
				// 获取当前正在下载状态
				final DownloadProgress mdlProgress = DownloadManager.getProgress(ring
						.getId());
				final Ringtone finalRing = ring;
				// Position comes from the model, where getView stored it on the last bind of that
				// ringtone.
				final Integer pos = ring.getPosition();
				// A progress entry exists and the file is not finished (nor made with the maker), so
				// any playback stops first. An active download (status 1) only refreshes the list. A
				// waiting, failed or init entry is queued again, but only when the account is
				// available.
				if (mdlProgress != null && ring.getDownloadStatus() != 1 && ring.getMakeStatus() != RingtoneDatabase.MADE
						&& mdlProgress.getStatus() != DownloadProgress.STATUS_FINISHED) {
					// Stopping playback before handling the download leaves no other row shown as
					// playing.
					clearPlayingStates();
					RingtonePlaybackProxy.stop();
					// 如果在下载，更新
					if (mdlProgress.getStatus() == DownloadProgress.STATUS_DOWNLOADING) {
						notifyDataSetChanged();
					} else {
						if (!AccountManager.isAvailable()) {
							FileUtil.showUnavailableTip(activity);
						} else {
							DownloadTask task = new DownloadTask();
							task.setRingtone(ring);
							task.setRingtoneId(ring.getId());
							DownloadManager.addTask(task);
							// Expanding after queuing redraws the list, so the row moves to the
							// waiting or init state.
							expandItemView(pos.intValue(), R.id.line_second_ll);
						}
					}
				} else if (mdlProgress == null && ring.getDownloadStatus() != 1 && ring.getMakeStatus() != RingtoneDatabase.MADE) {
					// 如果没在下载，且没设置为已下载状态，添加到下载列表
					if (!AccountManager.isAvailable()) {
						FileUtil.showUnavailableTip(activity);
					} else {
						DownloadTask task = new DownloadTask();
						task.setRingtone(ring);
						task.setRingtoneId(ring.getId());
						DownloadManager.addTask(task);
						expandItemView(pos.intValue(), R.id.line_second_ll);
					}
				} else {
					// The file is ready (download status 1, make status 11 or progress status 3). A new
					// source stops the others and starts loading it. The same source that is idle or
					// stopped restarts. The same source that is loading or playing stops and is
					// marked 6.
					if (!RingtonePlaybackProxy.isSameDataSource(ring)) {
						// All other rows are reset before the clicked one is set to 2, so only it
						// shows the loading spinner.
						clearPlayingStates();
						backgroundHandler
								.sendEmptyMessage(12545);
						// playNewRingtone runs on a new thread, so the UI thread does not wait for
						// playback to start.
						new Thread(new Runnable() {
	
							@Override
							public void run() {
								RingtonePlaybackProxy.playNewRingtone(finalRing);
							}
						}).start();
						// The loading state is set before expandItemView redraws, so the row shows
						// the spinner at once.
						ring.setPlayState(2);
						expandItemView(pos.intValue(), R.id.line_second_ll);
						// The copy thread gets the play path set when the file was found to be
						// local in updateDownloadState.
						new RingtoneCopyThread(ring.getId(), ring.getPlayPath(), activity)
								.start();
					} else if (RingtonePlaybackProxy.isSameDataSource(ring)
							&& ring.getPlayState() != 2
							&& ring.getPlayState() != 1) {
						clearPlayingStates();
						backgroundHandler
								.sendEmptyMessage(12545);
						new Thread(new Runnable() {
							@Override
							public void run() {
								RingtonePlaybackProxy.playNewRingtone(finalRing);
							}
						}).start();
						ring.setPlayState(2);
						// The same source is already expanded, so a plain redraw is enough here.
						notifyDataSetChanged();
						// 获取铃音地址,存到本地
						new RingtoneCopyThread(ring.getId(), ring.getPlayPath(), activity)
								.start();
					} else if (RingtonePlaybackProxy.isSameDataSource(ring)
							&& (ring.getPlayState() == 2 || ring
									.getPlayState() == 1)) {
						clearPlayingStates();
						RingtonePlaybackProxy.stop();
						// State 6 shows the normal icon with the second line still open, unlike
						// state 0, which would collapse the row.
						ring.setPlayState(6);
						this.notifyDataSetChanged();
					}
	
				}
		} else if (id == R.id.rb_call_ll) { // 设置-电话
			backgroundHandler
					.sendEmptyMessage(12547);
			// Exactly one of call, SMS and alarm is set true before saving; the SMS and alarm
			// branches below do the same with their own flag.
			ring.setCall(true);
			ring.setSms(false);
			ring.setAlarm(false);
			// 设置为已经设置状态
			ring.setUserTriggered(true);
			saveRingtone(activity, ring);
		} else if (id == R.id.rb_sms_ll) { // 设置-短信
			backgroundHandler
					.sendEmptyMessage(12547);
			ring.setCall(false);
			ring.setSms(true);
			ring.setAlarm(false);
			ring.setUserTriggered(true);
			saveRingtone(activity, ring);
		} else if (id == R.id.rb_alarm_ll) { // 设置-闹铃
			backgroundHandler
					.sendEmptyMessage(12547);
			ring.setCall(false);
			ring.setSms(false);
			ring.setAlarm(true);
			ring.setUserTriggered(true);
			saveRingtone(activity, ring);
		} else if (id == R.id.rb_delete_ll) { // 删除铃音
			// Playback of this ringtone is stopped the same way as a second tap on the top area,
			// before the dialog opens.
			if (RingtonePlaybackProxy.isSameDataSource(ring)
					&& (ring.getPlayState() == 2 || ring
							.getPlayState() == 1)) {
				clearPlayingStates();
				RingtonePlaybackProxy.stop();
				ring.setPlayState(6);
				this.notifyDataSetChanged();
			}
			/** 删除铃音对话框 **/
			DeleteRingtoneDialog dd = new DeleteRingtoneDialog(activity, ring,
					backgroundHandler);
			dd.show();

		}

	}

	/**
	 * 展开列表中的指定View中
	 * 
	 * 
	 * @param tmpPos
	 *            需要展开的当前点击的数据索引
	 * @param ExpendViwId
	 *            需要展开的itemview中的某一个View的id
	 */
	public void expandItemView(int tmpPos, int ExpendViwId) {
		// Needs listView from setListView. The redraw that follows rebinds every row with its
		// current play state.
		ExpandAnimationHelper.expand(tmpPos, listView, ExpendViwId);
		this.notifyDataSetChanged();
	}

	/**
	 * 保存铃声以及更换铃声
	 * 
	 * @param context
	 */
	public void saveRingtone(final Context context, final Ringtone mRingtone) {// 保存
		// Marks the setting state as 9 and redraws on the calling thread, then works on a worker
		// thread. It looks up the download status in the downloaded, then cached, then made
		// tables, and the first hit wins. Status stays 0 when none match. Only status 1 with an
		// existing file applies the setting; every other case saves the ringtone, shows a toast
		// and queues a download.
		mRingtone.setSettingState(9);
		this.notifyDataSetChanged();
		new Thread() {
			public void run() {
				Ringtone mTmp = RingtoneDatabase.getDownloadedRingtone(context,
						mRingtone.getId());
				int mStatus = 0;
				// The downloaded-table hit also needs a non-empty id; the cached and made lookups
				// accept any non-null result.
				if (mTmp != null && !TextUtils.isEmpty(mTmp.getId())) {
					mStatus = mTmp.getDownloadStatus();
				} else {
					mTmp = RingtoneDatabase.getCachedRingtone(context, mRingtone.getId());
					if (mTmp != null) {
						mStatus = mTmp.getDownloadStatus();
					} else {
						mTmp = RingtoneDatabase.getMadeRingtone(context,
								mRingtone.getId());
						if (mTmp != null) {
							mStatus = mTmp.getDownloadStatus();
						}
					}
				}
				if (mStatus == 1) {
					File file;
					try {
						// new File throws NullPointerException on a null path. The catch then
						// builds a path under the download directory and stores it on the
						// ringtone.
						file = new File(mRingtone.getFilePath());
					} catch (Exception e) {
						File root = new File(Constants.RINGTONE_DOWNLOAD_DIR);
						if (!root.exists() || !root.isDirectory()) {
							// mkdir creates only the last directory level, so the parent of the
							// download directory must already exist.
							root.mkdir();
						}
						file = FileUtil.getRingtoneFile(root, mRingtone);
						mRingtone.setFilePath(file.getAbsolutePath());
					}
					if (file.exists()) {// 保存当前铃声
						RingtonePrefs.saveLastRingtone(context, mRingtone);
						// The UI handler is passed so the notifier can post results back to the
						// main thread.
						RingtoneSettingNotifier.applySettingAsync(uiHandler,
								context, mRingtone);
					} else {
						// 保存到铃声列表
						RingtonePrefs.saveLastRingtone(context, mRingtone);
						// The toast goes through uiHandler because this code runs on the worker
						// thread.
						uiHandler.post(new Runnable() {
							public void run() {
								ToastUtil
										.show(activity,
												activity.getResources()
														.getString(
																R.string.download_put_into_list),
												Toast.LENGTH_SHORT);
							}
						});
						queueDownload(mRingtone);
					}
				} else {
					// 保存到铃声列表
					RingtonePrefs.saveLastRingtone(context, mRingtone);
					uiHandler.post(new Runnable() {
						public void run() {
							ToastUtil
									.show(activity,
											activity.getResources()
													.getString(
															R.string.download_put_into_list),
											Toast.LENGTH_SHORT);
						}
					});
					queueDownload(mRingtone);
				}
			}
		}.start();
	}

	/**
	 * 下载铃音
	 * 
	 * @param mRingtone
	 */
	public void queueDownload(final Ringtone mRingtone) {// 下载
		// The storage checks are posted to the UI thread and only show toasts. The task below is
		// added straight away, whether either check fails or not.
		uiHandler.post(new Runnable() {
			public void run() {
				if (!FileUtil.hasSdcard()) {
					ToastUtil.show(activity,
							activity.getString(R.string.no_sdcard),
							Toast.LENGTH_LONG);
				} else if (!FileUtil.hasEnoughSpace()) {
					ToastUtil.show(activity,
							activity.getResources().getString(R.string.no_size),
							Toast.LENGTH_LONG);
				}

			}
		});
		DownloadTask task = new DownloadTask();
		task.setRingtone(mRingtone);
		task.setRingtoneId(mRingtone.getId());
		DownloadManager.addTask(task);
	}

	/**
	 * 滚动过程
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * 滚动状态改变
	 */
	public void onScrollStateChanged(AbsListView view,
			int scrollState) {
		// Redraws when the list stops or starts flinging, but not during touch scrolling.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			this.scrollState = scrollState;
			this.notifyDataSetChanged();
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			this.scrollState = scrollState;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			this.scrollState = scrollState;
			this.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * Caches a row's child views so getView finds them once per row. ringtone and position are
	 * overwritten on every bind.
	 */
	public static final class ViewHolder {
		TextView titleText;
		TextView downloadStateText;
		TextView timeText;
		TextView memoText;
		TextView indexText;

		LinearLayout loadStateLayout;
		LinearLayout firstLayout;
		LinearLayout secondLayout;
		ImageView downloadBar;

		ImageView songStateTag;
		ImageView playerNormalImage;
		ImageView playerLoadingImage;

		LinearLayout callLayout;
		LinearLayout smsLayout;
		LinearLayout alarmLayout;
		LinearLayout deleteLayout;

		ImageView callImage;
		TextView  callText;
		
		ImageView smsImage;
		TextView smsText;
		
		ImageView alarmImage;
		TextView alarmText;
		
		public Ringtone ringtone;
		public int position;
	}

}
