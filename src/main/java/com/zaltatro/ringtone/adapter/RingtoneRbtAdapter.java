/*
 * Backs a ListView of Ringtone rows and handles the taps on each row. getView inflates or reuses a
 * row, tags every clickable child with its Ringtone and calls bindRingtoneView, which fills the
 * text and hands off to updateRbtState and updatePlayState to turn the carrier code and the
 * numeric play state into visibility and images. onClick reads the tagged Ringtone and does one of
 * three things: starts preview playback on a new thread, opens OrderRbtRingtoneActivity, or goes
 * through checkAndDownload or isDownloadNeeded to DownloadManager. Play state is stored on the
 * Ringtone objects, so changing it and then calling notifyDataSetChanged redraws the rows. A
 * private HandlerThread drives WorkerHandler for statistics calls, and ResultHandler and the
 * caller-supplied callbackHandler bring toasts back from background work.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.account.AccountManager;
import com.zaltatro.common.base.AbsFrameworkFragment;
import com.zaltatro.common.business.unicom.UnicomAccount;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.filemanager.entity.KGFile;
import com.zaltatro.common.filemanager.entity.KGFileDownloadInfo;
import com.zaltatro.common.filemanager.service.helper.FileServiceHelper;
import com.zaltatro.common.preferences.CommonPreferences;
import com.zaltatro.common.utils.DeviceInfo;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.NetworkUtil;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.ringtone.activity.OrderRbtRingtoneActivity;
import com.zaltatro.ringtone.app.RingtonePlaybackProxy;
import com.zaltatro.ringtone.app.RingtoneImageUtil;
import com.zaltatro.ringtone.download.DownloadListener;
import com.zaltatro.ringtone.download.DownloadManager;
import com.zaltatro.ringtone.download.DownloadTask;
import com.zaltatro.ringtone.database.RingtoneDatabase;
import com.zaltatro.ringtone.dialog2.ConfirmDialog;
import com.zaltatro.ringtone.entity.DownloadProgress;
import com.zaltatro.ringtone.request.RingtoneApi;
import com.zaltatro.ringtone.request.RingtoneCopyThread;
import com.zaltatro.ringtone.util.CarrierUtil;
import com.zaltatro.ringtone.util.ExpandAnimationHelper;
import com.zaltatro.ringtone.util.NumberFormatUtil;
import com.zaltatro.ringtone.util.RingtonePrefs;
import com.zaltatro.ringtone.util.RingtoneSettingNotifier;
import com.zaltatro.ringtone.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RingtoneRbtAdapter extends BaseRingtoneAdapter implements View.OnClickListener {
	private final Activity activity;
	private final LayoutInflater inflater;
	/**
	 * Sole data source for getCount, getItem and getView. It is mutated in place by addRingtones
	 * and clearRingtones, neither of which calls notifyDataSetChanged, so callers must refresh the
	 * list themselves.
	 */
	private final List<Ringtone> ringtones = new ArrayList<Ringtone>();
	private final String emptyText = "";
	private final Date createdDate = new Date();
    /**
     * Must be set through setListView before any row is expanded, because expandItem passes it
     * straight to ExpandAnimationHelper.expand.
     */
    ListView listView;
    private final int categoryId;
    /**
     * Must be set through setHandler before any call, download or alarm tap. checkAndDownload and
     * queueDownload post to it from background threads without a null check.
     */
    private Handler callbackHandler;
    private final boolean enabledFlag = false;
    private View parentView;
    /**
     * Runs on workerThread. The messages it receives only trigger statistics requests, so those
     * requests never run on the thread that sent the message.
     */
    protected WorkerHandler workerHandler;
    private final HandlerThread workerThread;
    private final AbsFrameworkFragment fragment;
    /**
     * Static, so all instances share it. Each constructor overwrites it, which means the carrier
     * code of the most recently constructed adapter wins. It falls back to "none" when CarrierUtil
     * returns null, so updateRbtState can call equalsIgnoreCase on it without a null check.
     */
    public static String networkOperator;
    /**
     * Created in a field initializer with the no-argument Handler constructor, so it binds to the
     * looper of the thread that constructs the adapter. Download callbacks post to it so their
     * toasts appear on that thread.
     */
    ResultHandler resultHandler = new ResultHandler();
    private final int stateIdle = 1;
    private final int stateQueued = 2;
    private final int stateSent = 3;
    private final int stateDone = 4;
      
    /**
     * Each instance starts its own HandlerThread here. release() must be called to stop it,
     * otherwise the thread outlives the adapter.
     */
    public RingtoneRbtAdapter(Activity activity, AbsFrameworkFragment fragment, int ctid){
        super(activity);
    	
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        categoryId = ctid;
        // getCarrierCode is called twice, once for the null test and once for the value.
        if (CarrierUtil.getCarrierCode(this.activity) != null) {
        	networkOperator = CarrierUtil.getCarrierCode(this.activity);
		} else {
			networkOperator = "none";
		}
        this.fragment = fragment;
        workerThread = new HandlerThread("activity worker:" + this.getClass().getSimpleName());
		workerThread.start();
		workerHandler = new WorkerHandler(workerThread.getLooper());
    }
    
    /**
     * Same setup as the other constructor: the carrier code, the fragment and category, and a
     * dedicated worker thread.
     */
    public RingtoneRbtAdapter(Activity activity, String search, AbsFrameworkFragment fragment, int ctid){
        super(activity);
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        if (CarrierUtil.getCarrierCode(this.activity) != null) {
        	networkOperator = CarrierUtil.getCarrierCode(this.activity);
		} else {
			networkOperator = "none";
		}
        categoryId = ctid;
        this.fragment = fragment;
        workerThread = new HandlerThread("activity worker:" + this.getClass().getSimpleName());
		workerThread.start();
		workerHandler = new WorkerHandler(workerThread.getLooper());
    }

	/** Quits the worker thread; the screen that owns this adapter calls it when its view goes. */
	public void release() {
		workerThread.quit();
	}


    public void setHandler(Handler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }
    
    public void setListView(ListView listView){
      this.listView = listView;
    }
    
    /**
     * A null list is ignored and duplicates are appended as given. Nothing is redrawn until the
     * caller calls notifyDataSetChanged.
     */
    public void addRingtones(List<Ringtone> data) {
    	if(data != null) {
    		for(Ringtone Ring : data) {
    			ringtones.add(Ring);
    		}
    	}
    }
    
    /**
     * Returns the live backing list rather than a copy, so changes made by the caller change what
     * the adapter shows.
     */
    public List<Ringtone> getRingtones(){
    	return ringtones;
    }
    
    public void clearRingtones() {
    	ringtones.clear();
    }

    @Override
    public int getCount() {
        return ringtones.size();
    }

    @Override
    public Object getItem(int id) {
        // Returns null for any id at or past the end. For example, with 3 rows getItem(3) gives
        // null instead of throwing.
        return (ringtones != null && ringtones.size() > id) ?ringtones.get(id):null;
    }

    @Override
    public long getItemId(int id) {
        // The row position itself serves as the id, so ids are not stable when the list is cleared
        // or refilled.
        return id;
    }
   

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row is inflated and wired once. Click listeners are attached only here, while
        // the Ringtone tags below are refreshed on every bind because a recycled row may now show
        // a different ringtone.
        if(convertView == null) {
            parentView = parent;
            convertView = inflater.inflate(R.layout.ring_rbt_adapter_item, null);
            holder = new ViewHolder();
            holder.position = position;
              
            holder.titleText = (TextView)convertView.findViewById(R.id.ringtone_title);
            holder.timesText = (TextView)convertView.findViewById(R.id.ringtone_times);
            holder.timeText = (TextView)convertView.findViewById(R.id.ringtone_time);
            holder.memoText = (TextView)convertView.findViewById(R.id.ringtone_memo);
            holder.indexText = (TextView)convertView.findViewById(R.id.rbt_number_index_text);
            
            holder.firstLineLayout = (LinearLayout)convertView.findViewById(R.id.line_first_ll);
            holder.firstLineLayout.setOnClickListener(this);
            
            holder.secondLineLayout = ((LinearLayout)convertView.findViewById(R.id.line_second_ll));
            
            holder.rbtLayout = (LinearLayout)convertView.findViewById(R.id.rb_rbt_ll);
            holder.rbtLayout.setOnClickListener(this);
            holder.callLayout = (LinearLayout)convertView.findViewById(R.id.rb_call_ll);
            holder.callLayout.setOnClickListener(this);
            holder.smsLayout = (LinearLayout)convertView.findViewById(R.id.rb_sms_ll);
            holder.smsLayout.setOnClickListener(this);
            holder.alarmLayout = (LinearLayout)convertView.findViewById(R.id.rb_alarm_ll);
            holder.alarmLayout.setOnClickListener(this);
            holder.moreLayout = (LinearLayout)convertView.findViewById(R.id.rb_more_ll);
            holder.moreLayout.setOnClickListener(this);
            
            holder.songStateTag = ((ImageView)convertView.findViewById(R.id.img_song_state_tag));
            holder.playerNormalImage = ((ImageView)convertView.findViewById(R.id.img_player_normal));
            holder.playerLoadingImage = ((ImageView)convertView.findViewById(R.id.img_player_loading));
            holder.rbtImage = (ImageView)convertView.findViewById(R.id.ring_rbt_img);
            holder.rbtText = (TextView)convertView.findViewById(R.id.ring_rbt_text);
            
            // The holder is stored on the row so the else branch can recover it without repeating
            // the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        Ringtone Ring = ringtones.get(position);
        // The row index is written onto the model because onClick reads ring.getPosition() to know
        // which row to pass to expandItem.
        Ring.setPosition(position);
        // Every clickable child gets the same Ringtone tag. onClick casts v.getTag() to Ringtone,
        // so a view without this tag must not use this adapter as its listener.
        holder.firstLineLayout.setTag(Ring);
        holder.rbtLayout.setTag(Ring);
        holder.callLayout.setTag(Ring);
        holder.smsLayout.setTag(Ring);
        holder.alarmLayout.setTag(Ring);
        holder.moreLayout.setTag(Ring);
        holder.playerNormalImage.setTag(Ring);
        holder.position=position;
        bindRingtoneView(holder,Ring,position);
        
        return convertView ;
    }

	/**
	 * 渲染ringtone
	 * @param holder
	 * @param Ring
	 * @param position
	 */
	public void bindRingtoneView(ViewHolder holder,final Ringtone Ring,int position) {
        if(Ring.getTitle().length() <= 9){
            holder.titleText.setText(Ring.getTitle());
        }else{
          holder.titleText.setText(Ring.getTitle());
        }
        // A memo that is empty or the literal string "null" gets the fixed fallback text instead.
        if(!TextUtils.isEmpty(Ring.getMemo()) && !TextUtils.equals(Ring.getMemo(), "null")){
          holder.memoText.setText(Ring.getMemo());
        }else{
          holder.memoText.setText("网友上传");
        }
        // The play count goes through NumberFormatUtil.formatCount before the fixed suffix is
        // appended.
        holder.timesText.setText(NumberFormatUtil.formatCount(Ring.getPlayTimes())+"人试听");
        holder.timeText.setText(Ring.getDuration()+"秒");
        
        // The index shown is 1-based: the row at position 0 shows "1".
        final int is = position+1;
        holder.indexText.setText(String.valueOf(is));
   
        // The rbt button and state tag are set first; updatePlayState then decides whether the
        // second line is visible and whether the index shows.
        updateRbtState(activity, Ring, holder.songStateTag,
        		holder.rbtLayout,holder.rbtImage,holder.rbtText);
        updatePlayState(activity, Ring,holder.playerLoadingImage,holder.playerNormalImage,holder.secondLineLayout,holder.indexText);
    }
	
	/**
	 * 更新rbt状态
	 * @param mContext
	 * @param ringtone
	 * @param img_song_state_tag
	 * @param rbtLL
	 * @param rbtImg
	 * @param rbtText
	 */
	public void updateRbtState(Context mContext, Ringtone ringtone, ImageView img_song_state_tag, 
			LinearLayout rbtLL,ImageView rbtImg,TextView rbtText) {
		// The button starts disabled and hidden; only the two carrier branches show it. For
		// example, with "cmm", rbt not disabled and rbtType 1, the button is visible, enabled and
		// the tag is shown. With rbtType 0 the button is visible but greyed out and still
		// disabled.
		rbtLL.setEnabled(false);
		rbtLL.setVisibility(View.GONE);
		// The "cmm" branch also needs FileUtil.isRbtDisabled to be false. The "unc" branch has no
		// such condition.
		if (networkOperator.equalsIgnoreCase("cmm") && !FileUtil.isRbtDisabled(mContext)){
			rbtLL.setVisibility(View.VISIBLE);
			rbtText.setText("彩铃");
			if (ringtone.getRbtType() == 1) {
				img_song_state_tag.setVisibility(View.VISIBLE);
				rbtImg.setImageResource(R.drawable.ring_adapter_item_rbt_order);
				img_song_state_tag.setImageResource(R.drawable.ring_adapter_item_rbt);
				rbtText.setTextColor(mContext.getResources().getColor(R.color.ring_item_btn_normal_color));
				rbtLL.setEnabled(true);
			} else {
				rbtText.setTextColor(mContext.getResources().getColor(R.color.ring_item_btn_unenable));
				rbtImg.setImageResource(R.drawable.ring_adapter_item_rbt_order_none);
				img_song_state_tag.setVisibility(View.GONE);
			}	
		} else if (networkOperator.equalsIgnoreCase("unc")){
			rbtLL.setVisibility(View.VISIBLE);
			rbtText.setText("炫铃");
			if (ringtone.getRbtType() == 2) {
				img_song_state_tag.setVisibility(View.VISIBLE);
				rbtImg.setImageResource(R.drawable.ring_adapter_item_rbt_order);
				img_song_state_tag.setImageResource(R.drawable.ring_adapter_item_rbt_unicom);
				rbtText.setTextColor(mContext.getResources().getColor(R.color.ring_item_btn_normal_color));
				rbtLL.setEnabled(true);
			} else {
				rbtText.setTextColor(mContext.getResources().getColor(R.color.ring_item_btn_unenable));
				rbtImg.setImageResource(R.drawable.ring_adapter_item_rbt_order_none);
				img_song_state_tag.setVisibility(View.GONE);
			}
		} else if(ringtone.getMarkType() == 0){
            img_song_state_tag.setVisibility(View.GONE);
        }else if(ringtone.getMarkType() == 1){
          img_song_state_tag.setVisibility(View.VISIBLE);
          img_song_state_tag.setImageResource(R.drawable.ring_adapter_item_hottest);
        }else if(ringtone.getMarkType() == 2){
          img_song_state_tag.setVisibility(View.VISIBLE);
          img_song_state_tag.setImageResource(R.drawable.ring_adapter_item_latest);
        }
	}
	
	public void updatePlayState(Context mContext, Ringtone ringtone, ImageView play_loading,ImageView play_btn,
			LinearLayout ll_second,TextView ringNumIndex) {
		// State 0 and any unlisted state hide the play icon, spinner and second line and show the
		// index. States 1, 4 and 6 show the icon and second line. States 2 and 5 show the second
		// line only when its tag is Boolean false.
		if(ringtone.getPlayState() == 0) {
			play_btn.setImageResource(R.drawable.ring_player_normal);
            play_btn.setVisibility(View.GONE);
            setLoadingState(play_loading,false);
            ll_second.setVisibility(View.GONE);
            ringNumIndex.setVisibility(View.VISIBLE);
			
		} else if(ringtone.getPlayState() == 2) {
			play_btn.setImageResource(R.drawable.ring_player_loading_bg);
            play_btn.setVisibility(View.GONE);
            setLoadingState(play_loading,true);
            // With a null tag the second line keeps whatever visibility the recycled row already
            // had.
            if(ll_second.getTag() != null && !((Boolean) ll_second.getTag())) {
                ll_second.setVisibility(View.VISIBLE);
            }
            ringNumIndex.setVisibility(View.GONE);
            
		} else if(ringtone.getPlayState() == 1) {
			play_btn.setImageResource(R.drawable.ring_player_playing);
            play_btn.setVisibility(View.VISIBLE);
            setLoadingState(play_loading,false);
            ll_second.setVisibility(View.VISIBLE);
            ringNumIndex.setVisibility(View.GONE);
            
		} else if(ringtone.getPlayState() == 6) {
            play_btn.setImageResource(R.drawable.ring_player_normal);
            play_btn.setVisibility(View.VISIBLE);
            setLoadingState(play_loading,false);
            ll_second.setVisibility(View.VISIBLE);
            ringNumIndex.setVisibility(View.GONE);
            
		} else if(ringtone.getPlayState() == 4) {
            play_btn.setImageResource(R.drawable.ring_player_normal);
            play_btn.setVisibility(View.VISIBLE);
            setLoadingState(play_loading,false);
            ll_second.setVisibility(View.VISIBLE);
            ringNumIndex.setVisibility(View.GONE);
            
		} else if(ringtone.getPlayState() == 5) {
            play_btn.setImageResource(R.drawable.ring_player_normal);
            play_btn.setVisibility(View.VISIBLE);
            setLoadingState(play_loading,false);
            if(ll_second.getTag() != null && !((Boolean) ll_second.getTag())) {
                ll_second.setVisibility(View.VISIBLE);
            }
            ringNumIndex.setVisibility(View.GONE);
            
		} else {
			play_btn.setImageResource(R.drawable.ring_player_normal);
            play_btn.setVisibility(View.GONE);
            setLoadingState(play_loading,false);
            ll_second.setVisibility(View.GONE);
            ringNumIndex.setVisibility(View.VISIBLE);
            
		}
	}
	/**
	 * Only the model is changed here. The rows redraw on the next notifyDataSetChanged, which
	 * expandItem supplies in onClick.
	 */
	public void resetStates() {
        for (final Ringtone ringtone : ringtones) {
            ringtone.setPlayState(0);
        }
    }

	
	/**
	 * The animation starts only when the spinner is not already visible, so rebinding a row that
	 * is still loading does not restart the spin. Passing false always clears the animation and
	 * hides the view.
	 */
	public void setLoadingState(final ImageView imageView, final boolean loadingFlag) {
		if(loadingFlag) {
			if(imageView.getVisibility() != View.VISIBLE) {
				Animation mLoadingAnimation = AnimationUtils.loadAnimation(activity, R.anim.ring_loading);
		        mLoadingAnimation.setFillAfter(true);
		        mLoadingAnimation.setFillEnabled(true);
		        LinearInterpolator lin = new LinearInterpolator();
		        mLoadingAnimation.setInterpolator(lin);
		        imageView.startAnimation(mLoadingAnimation);
		        imageView.setVisibility(View.VISIBLE);
			}
		}else {
			imageView.clearAnimation();
			imageView.setVisibility(View.GONE);
		}  
	}
	
	 /**
	  * Caches the row's child views. position is rewritten on every getView so it matches the
	  * current binding.
	  */
	 public static final class ViewHolder {
		    public int position;
	        TextView titleText;
	        TextView timesText;
	        TextView timeText;
	        TextView memoText;
	        TextView indexText;
	        LinearLayout firstLineLayout;
	        LinearLayout secondLineLayout;
	        LinearLayout rbtLayout;
	        LinearLayout callLayout;
	        LinearLayout smsLayout;
	        LinearLayout alarmLayout;
	        LinearLayout moreLayout;
	        
	        ImageView songStateTag;		//歌曲状态标记
	        ImageView playerNormalImage;
	        ImageView playerLoadingImage;
	        
	        ImageView rbtImage;
	        TextView  rbtText;
	    }

	@Override
	public void onClick(View v) {
		// Works only for views tagged in getView; a view with no Ringtone tag would make ring null
		// and the next line would throw.
		final Ringtone ring = (Ringtone)v.getTag();
		int id = v.getId();
	    final Integer pos=ring.getPosition();
        
	    //第一整行
		if(id == R.id.line_first_ll) {
		    workerHandler.sendEmptyMessage(12290);
			if(!RingtonePlaybackProxy.isSameDataSource(ring)) {
				// Playback needs the ringtone to be free or the user to be logged in; otherwise
				// the login dialog is shown.
				if(RingtoneImageUtil.isFree(ring) || AccountManager.isLoggedIn()){
					// When offline, playback goes on only if a local file exists and its download
					// info reports STATE_COMPLETE. Otherwise the current playback stops, this row
					// is set to state 5 and expanded, and a toast explains there is no network.
					if(!ToastUtil.isNetworkAvailable(activity))
                    {
                      KGFile kgFile = FileServiceHelper.getFile(ring.getUrl());
                      KGFileDownloadInfo downloadInfo = FileServiceHelper.getDownloadInfo(ring.getUrl());
                      if(kgFile != null && DeviceInfo.fileExists(kgFile.getFilePath()) && downloadInfo != null
                          && downloadInfo.getDownloadState() == KGFileDownloadInfo.STATE_COMPLETE)
                      {
                      }
                      else
                      {
                        RingtonePlaybackProxy.stop();
                        resetStates();
                        ring.setPlayState(5);
                        expandItem(pos,R.id.line_second_ll);
                        ToastUtil.show(activity, "未找到可用的网络连接");
                        return;
                      }
                    }
				    // A missing URL, including the literal "null", sets state 6 and shows a toast
				    // for "unc" or "cmm" only; other carriers get no message.
				    if(!TextUtils.isEmpty(ring.getUrl()) && !ring.getUrl().equals("null")){
	                    // resetStates runs before this ring is set to 2 so only this row shows the
	                    // spinner. Playback starts on a new thread so onClick returns at once, and
	                    // expandItem's notifyDataSetChanged redraws with the new state.
	                    resetStates();
	                    workerHandler.sendEmptyMessage(12289);
	                    new Thread(new Runnable() {
	    		        	public void run() {
	    		        		RingtonePlaybackProxy.playNewRingtone(ring);
	    		        	}
	    		        }).start();
	                    ring.setPlayState(2);
	                    expandItem(pos,R.id.line_second_ll);
						new RingtoneCopyThread(ring.getId(), ring.getUrl(), activity).start();
				    }else{
						ring.setPlayState(6);
						if(CarrierUtil.getCarrierCode(activity).equals("unc")) {
							ToastUtil.show(activity, "该炫铃已下架");
						} else if(CarrierUtil.getCarrierCode(activity).equals("cmm")) {
							ToastUtil.show(activity, "该彩铃已下架");
						}
				    }
				}else{
				    FileUtil.showLoginDialog(activity);
				}

			}else{
				// Here the tapped ringtone is already the playback source. Any state other than
				// loading (2) or playing (1) restarts it along the same path as a new ringtone.
				if(RingtonePlaybackProxy.isSameDataSource(ring) && ring.getPlayState() != 2 && ring.getPlayState() != 1){
					if(RingtoneImageUtil.isFree(ring) || AccountManager.isLoggedIn()){
						if(!TextUtils.isEmpty(ring.getUrl()) && !ring.getUrl().equals("null")){
		                    resetStates();
		                    workerHandler.sendEmptyMessage(12289);
		                    new Thread(new Runnable() {
		    		        	public void run() {
		    		        		RingtonePlaybackProxy.playNewRingtone(ring);
		    		        	}
		    		        }).start();
		                    ring.setPlayState(2);
		                    expandItem(pos,R.id.line_second_ll);
							new RingtoneCopyThread(ring.getId(), ring.getUrl(), activity).start();
					    }else{
							ring.setPlayState(6);
							if(CarrierUtil.getCarrierCode(activity).equals("unc")) {
								ToastUtil.show(activity, "该炫铃已下架");
							} else if(CarrierUtil.getCarrierCode(activity).equals("cmm")) {
								ToastUtil.show(activity, "该彩铃已下架");
							}
					    }
					}else{
					    FileUtil.showLoginDialog(activity);
					}
				}else {
				    // Tapping the current source while it loads or plays stops it and leaves it in
				    // state 6, which still shows the second line.
				    if(RingtonePlaybackProxy.isSameDataSource(ring) && ((ring.getPlayState() == 2) || (ring.getPlayState() == 1))){
                      resetStates();
                      RingtonePlaybackProxy.stop();
                      ring.setPlayState(6);
                      this.notifyDataSetChanged();
                    }
				}
			}
		//点击彩铃
		}else if(id == R.id.rb_rbt_ll){
			// Ordering requires login even for free ringtones. Playback is stopped first and the
			// row set to state 6.
			if(AccountManager.isLoggedIn()){
				RingtonePlaybackProxy.stop();
				ring.setPlayState(6);

				Intent rbtIntent = new Intent(activity, OrderRbtRingtoneActivity.class);
				rbtIntent.putExtra("ColorRingtoneBean", ring);
		        rbtIntent.putExtra("ctid",categoryId);
		        
		        String token = UnicomAccount.getInstance().getToken();
		        // The confirm dialog is shown when the carrier is "unc", the device is on a mobile
		        // network and the stored token is empty, or when the failure flag in
		        // CommonPreferences is set. Confirm opens the ordering screen and cancel does
		        // nothing.
		        if((CarrierUtil.getCarrierCode(activity).equals("unc") && NetworkUtil.isMobileNetwork(activity) && TextUtils.isEmpty(token))
		        		|| CommonPreferences.getInstance().getBoolean("RINGTON_UNC_TOKEN_IS_FAILURE", false)){
		        	ConfirmDialog dialog = new ConfirmDialog(activity);
		        	dialog.setListener(new ConfirmDialog.ConfirmListener() {
						@Override
						public void onCancel() {
						}
						
						@Override
						public void onConfirm() {
							fragment.startActivity(rbtIntent);
						}
					});
		        	dialog.show();
		            this.notifyDataSetChanged();
		        } else {
		        	// The direct path clears the failure flag before opening the ordering screen,
		        	// so the next tap skips the dialog unless something sets the flag again.
		        	CommonPreferences.getInstance().putBoolean("RINGTON_UNC_TOKEN_IS_FAILURE", false);
		        	fragment.startActivity(rbtIntent);
		            this.notifyDataSetChanged();
		        }
				
			}else{
				FileUtil.showLoginDialog(activity);
			}
		}else if(id == R.id.rb_call_ll){
			if(RingtoneImageUtil.isFree(ring) || AccountManager.isLoggedIn()){
                // The call, sms and alarm buttons differ only in which one of the three flags is
                // set to true. Each sends statistics message 12291 and marks the ringtone as
                // user-triggered before checkAndDownload.
                workerHandler.sendEmptyMessage(12291);
                ring.setCall(true);
                ring.setSms(false);
                ring.setAlarm(false);
                ring.setUserTriggered(true);
			    checkAndDownload(activity, ring);
			}else{
			    FileUtil.showLoginDialog(activity);
			}
		}else if(id == R.id.rb_sms_ll){
			if(RingtoneImageUtil.isFree(ring) || AccountManager.isLoggedIn()){
                workerHandler.sendEmptyMessage(12291);
                ring.setCall(false);
                ring.setSms(true);
                ring.setAlarm(false);
                ring.setUserTriggered(true);
                checkAndDownload(activity, ring);
			}else{
			    FileUtil.showLoginDialog(activity);
			}
		}else if(id == R.id.rb_alarm_ll){
			if(RingtoneImageUtil.isFree(ring) || AccountManager.isLoggedIn()){
                workerHandler.sendEmptyMessage(12291);
                ring.setCall(false);
                ring.setSms(false);
                ring.setAlarm(true);
                ring.setUserTriggered(true);
                checkAndDownload(activity, ring);
			}else{
			    FileUtil.showLoginDialog(activity);
			}
		}else if(id == R.id.rb_more_ll){
		    if(RingtoneImageUtil.isFree(ring) || AccountManager.isLoggedIn()){
		      // Sends statistics message 12292 on every permitted tap. isDownloadNeeded shows its
		      // own toast when it returns false, so that path only falls through to the return.
		      workerHandler.sendEmptyMessage(12292);
		      if(isDownloadNeeded(ring)){
	                // The checks run in a fixed order: SD card, then free space, then network.
	                // Each shows its own toast and stops at the first failure.
	                if (!FileUtil.hasSdcard()) {
	                    ToastUtil.show(activity, activity.getString(R.string.no_sdcard));
	                    return;
	                }
	                else if(!FileUtil.hasEnoughSpace())
	                {
	                  ToastUtil.show(activity, activity.getResources().getString(R.string.no_size));
	                  return;
	                }
	                else
	                {
	                	if (!ToastUtil.isNetworkAvailable(activity)) {
	                	      ToastUtil.show(activity, activity.getResources().getString(R.string.no_intent));
		                      return;
		                }
	                  DownloadTask dtask = new DownloadTask(activity, true);
	                  dtask.setRingtone(ring);
	                  dtask.setRingtoneId(ring.getId());
	                  // The listener does not show toasts itself. It posts message 3 on error, or
	                  // 12293 to the worker plus message 1 with the ringtone on completion, and
	                  // ResultHandler shows the matching toast on its looper.
	                  dtask.setListener(new DownloadListener() {
	                    @Override
	                    public void onError(Ringtone r, int progress, Exception e) {
	                      if (resultHandler != null) {
	                        resultHandler.sendEmptyMessage(3);
	                      }
	                    }
	                    
	                    @Override
	                    public void onComplete(Ringtone r, int fileSize) {
	                    	workerHandler.sendEmptyMessage(12293);
	                      if (resultHandler != null) {
	                        Message msg = resultHandler.obtainMessage(1, r);
	                        resultHandler.sendMessage(msg);
	                      }
	                    }
	                  });
	                  DownloadManager.addTask(dtask);
	                  // This toast is shown as soon as the task is queued, before the download
	                  // finishes.
	                  ToastUtil.show(activity, "已成功加入【已下载】");
	                  return;
	                }
                }
                return;
			}else{
                FileUtil.showLoginDialog(activity);
            }
		}
	}

    /**
     * notifyDataSetChanged follows the expand call so rows rebind against any play state set just
     * before.
     */
    public void expandItem(int position,int layoutId) {
          ExpandAnimationHelper.expand(position,listView,layoutId);
          this.notifyDataSetChanged();
    }
    
    public void checkAndDownload(final Context context, final Ringtone ring) {
      // The setting state is written on the calling thread before the lookup thread starts.
      ring.setSettingState(9);
      
      new Thread() {
          public void run() {
              int dbStatus = 0;
              Ringtone thisRingtone = null;
              // The downloaded record is checked before the cached one. With neither present
              // dbStatus stays 0 and the ringtone goes to the download path.
              thisRingtone = RingtoneDatabase.getDownloadedRingtone(context, ring.getId());
              if (thisRingtone != null) {
                dbStatus = thisRingtone.getDownloadStatus();
              } else {
                thisRingtone = RingtoneDatabase.getCachedRingtone(context, ring.getId());
                if (thisRingtone != null) {
                  dbStatus = thisRingtone.getDownloadStatus();
                } else {
                  dbStatus = 0;
                }
              }
              if (dbStatus == 1) {
                File f = null;
                try {
                  // Only the database status comes from the stored record; the file path comes
                  // from the ringtone passed in. A null path makes new File throw
                  // NullPointerException, so the catch builds a path under RINGTONE_DOWNLOAD_DIR
                  // and stores it on the ringtone.
                  f = new File(ring.getFilePath());    
                } catch (Exception e) {
                  File basedir = new File(Constants.RINGTONE_DOWNLOAD_DIR);
                  if (!basedir.exists() || !basedir.isDirectory()) {
                    basedir.mkdir();
                  }
                  f = FileUtil.getRingtoneFile(basedir, ring);
                  ring.setFilePath(f.getAbsolutePath());
                }
                // With the file on disk the setting is applied straight away through
                // RingtoneSettingNotifier. A missing file is downloaded again when the network is
                // available.
                if (f.exists()) {
                  RingtonePrefs.saveLastRingtone(context, ring);
                  RingtoneSettingNotifier.applySettingAsync(callbackHandler, context, ring);
                } else {
                	if (ToastUtil.isNetworkAvailable(activity)) {
                		RingtonePrefs.saveLastRingtone(context, ring);
                        // Toasts go through callbackHandler because this code runs on the lookup
                        // thread.
                        callbackHandler.post(new Runnable() {
                          public void run() {
                            ToastUtil.show(activity, activity.getResources().getString(R.string.download_put_into_list));
                          }
                        });
                        queueDownload(ring);
                      } else {
                        callbackHandler.post(new Runnable() {
                          public void run() {
                            ToastUtil.show(activity, activity.getResources().getString(R.string.no_intent));
                          }
                        });
                      }
                }
              } else {
            	  if (ToastUtil.isNetworkAvailable(activity)) {
            		  RingtonePrefs.saveLastRingtone(context, ring);
                      callbackHandler.post(new Runnable() {
                        public void run() {
                          ToastUtil.show(activity, activity.getResources().getString(R.string.download_put_into_list));
                        }
                      });
                      queueDownload(ring);
                    } else {
                      callbackHandler.post(new Runnable() {
                        public void run() {
                          ToastUtil.show(activity, activity.getResources().getString(R.string.no_intent));
                        }
                      });
                    }
              }
          }
          }.start();
          }
  
	
	public void queueDownload(final Ringtone ringtone) {
        callbackHandler.post(new Runnable() {
            public void run() {
                if (!FileUtil.hasSdcard()) {
                    ToastUtil.show(activity, activity.getString(R.string.no_sdcard));
                    return;
                }
                if (!FileUtil.hasEnoughSpace()) {
                  ToastUtil.show(activity, activity.getResources().getString(R.string.no_size));
                  return;
                }
          }
        });
        // The storage checks post their toasts on the handler thread; without an SD card or free
        // space nothing is queued.
        if (!FileUtil.hasSdcard() || !FileUtil.hasEnoughSpace()) {
            return;
        }
        // This task is built without a listener, so unlike the more-button download it produces no
        // completion or failure toast.
        DownloadTask dtask = new DownloadTask();
        dtask.setRingtone(ringtone);
        dtask.setRingtoneId(ringtone.getId());
        DownloadManager.addTask(dtask);
	}
	
    /**
     * This runs on the calling thread, database queries included, and shows toasts as a side
     * effect. It returns false only when the ringtone is already saved with status 1 and the file
     * exists, or when a download is in progress with state 1 or 2.
     */
    public boolean isDownloadNeeded(Ringtone ringTone) {
      int dbStatus = 0;
      Ringtone thisRingtone = null;
      // Same lookup order as checkAndDownload: the downloaded record first, then the cached one,
      // and 0 when neither exists.
      thisRingtone = RingtoneDatabase.getDownloadedRingtone(activity, ringTone.getId());
      if(thisRingtone != null){
        dbStatus = thisRingtone.getDownloadStatus();
      }else{
        thisRingtone = RingtoneDatabase.getCachedRingtone(activity, ringTone.getId());
        if(thisRingtone != null){
          dbStatus = thisRingtone.getDownloadStatus();
        }else{
          dbStatus = 0;
        }
      }
      
      // Both checks depend on the ringtone's own file path. A null or missing file returns true at
      // once, whatever the database status is.
      if (ringTone.getFilePath() != null && (new File(ringTone.getFilePath()).exists())) {
        if (dbStatus == 1) {
          try{
            File f = new File(ringTone.getFilePath());
            if (f.exists()) {
              // An existing completed file also sends statistics message 12293, the same message a
              // finished download sends.
              workerHandler.sendEmptyMessage(12293);
              ToastUtil.show(activity, "铃声已经存在【已下载】");
              return false;
            }
          }catch(Exception ee){
            return true;
          }
        }
        
        // Reached only when the file exists but is not recorded with status 1. For example, an
        // existing file with dbStatus 0 and a waiting task gives the in-progress toast and false.
        DownloadProgress downloadProgress = DownloadManager.getProgress(ringTone.getId());
        if (downloadProgress != null) {
          if (downloadProgress.getStatus() == DownloadProgress.STATUS_DOWNLOADING || downloadProgress.getStatus() == DownloadProgress.STATUS_WAITING) {
	          ToastUtil.show(activity, "铃声正在下载中");
            return false;
          } else if (downloadProgress.getStatus() == stateDone) {
              return true;
          } else {
            return true;
          }
        } else {
          return true;
        }
      } else {
        return true;
      }
    }
  
	/**
	 * Message 1 shows a completion toast with the title of the Ringtone carried in msg.obj, and
	 * message 3 shows a failure toast. Other codes are ignored.
	 */
	private class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
			  Ringtone downloaded = (Ringtone) msg.obj;
			  ToastUtil.show(activity, "“"+downloaded.getTitle()+"”完成下载");
			  break;
			case 3:
			  ToastUtil.show(activity, "下载失败，请检查网络！");
			  break;  
			default:
				break;
			}
		}
	}
	
	/**
	 * Maps each message code to one sendStatistics call: 12290 to (8,0), 12289 to (2,0), 12291 to
	 * (4,0), 12292 to (6,1) and 12293 to (6,2). Other codes are ignored, and each call uses a
	 * fresh RingtoneApi.
	 */
	private class WorkerHandler extends Handler {
		
		public WorkerHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 12290){
				new RingtoneApi().sendStatistics(activity,8,0);
			}else if(msg.what == 12289){
				new RingtoneApi().sendStatistics(activity,2,0);
			}else if(msg.what == 12291){
				new RingtoneApi().sendStatistics(activity,4,0);
			}else if(msg.what == 12292){
				new RingtoneApi().sendStatistics(activity,6,1);
			}else if(msg.what == 12293){
				new RingtoneApi().sendStatistics(activity,6,2);
			}
		}
	}
	
}
