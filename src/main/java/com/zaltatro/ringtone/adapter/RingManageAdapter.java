/*
 * Builds the rows of the ringtone management menu from a list of labels. Row 0 opens the download
 * screen. Row 1 opens the color ringtone detail screen after a login check and, for some cases, a
 * confirm dialog, and it shows the stored color ringtone's name when a carrier code is known. Each
 * row click first sends message code 12290 to a private HandlerThread that sends a statistics
 * report, so the owner must call release to stop it. The static helpers getDefaultRingtone and
 * ringtoneFromUri turn a system ringtone URI into a Ringtone, reading media columns for content
 * URIs or the file name for file URIs.
 */
package com.zaltatro.ringtone.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.base.AbsFrameworkFragment;
import com.zaltatro.common.business.unicom.UnicomAccount;
import com.zaltatro.common.statistics.trace.StatisticsKeys;
import com.zaltatro.common.statistics.trace.task.StatisticsEvent;
import com.zaltatro.common.service.statistics.StatisticsManager;
import com.zaltatro.common.account.AccountManager;
import com.zaltatro.common.preferences.CommonPreferences;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.NetworkUtil;
import com.zaltatro.common.module.ringtone.model.ColorRingtone;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.ringtone.activity.OpenMemberRingtoneActivity;
import com.zaltatro.ringtone.dialog2.ConfirmDialog;
import com.zaltatro.ringtone.fragment.KGRingtoneDownloadFragment;
import com.zaltatro.ringtone.fragment.ManageDetailFragment;
import com.zaltatro.ringtone.request.RingtoneApi;
import com.zaltatro.ringtone.util.CarrierUtil;
import com.zaltatro.ringtone.util.RingtonePrefs;
import com.zaltatro.ringtone.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;

public class RingManageAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private ArrayList<String> items;

    /**
     * Used for the carrier code, the confirm dialog, starting activities and statistics; activity
     * serves the inflater, the login dialog and RingtonePrefs.
     */
    private Activity context;

    private Activity activity;

    /**
     * Read once at construction; when it is null or empty, row 1 gets no divider, logo or color
     * ringtone name.
     */
    private String operator;

    private ColorRingtone defaultRingtone = null;

    private AbsFrameworkFragment fragment;

    /** 工作线程 */
    private HandlerThread workerThread;

    protected RingManageHandler workerHandler;

    private Handler handler;

    public void setHandler(Handler handler){
        this.handler = handler;
    }

    /**
     * Starts the statistics worker thread as ManageDetailAdapter does; release must be called
     * later to quit it.
     */
    public RingManageAdapter(Activity mContext, Activity mActivity,
            ArrayList<String> mList, ColorRingtone defaultRingtoneData,AbsFrameworkFragment fragemnt) {
        inflater = LayoutInflater.from(mActivity);
        context = mContext;
        activity = mActivity;
        items = mList;
        operator = CarrierUtil.getCarrierCode(mContext);
        defaultRingtone = defaultRingtoneData;
        fragment = fragemnt;
        workerThread = new HandlerThread("activity worker:"
            + this.getClass().getSimpleName());
        workerThread.start();
        workerHandler = new RingManageHandler(workerThread.getLooper());
    }

    /** Quits the worker thread; the screen that owns this adapter calls it when its view goes. */
    public void release() {
        // HandlerThread.quit drops messages still queued, so a pending statistics report is not
        // sent.
        workerThread.quit();
    }

    /**
     * type is a RingtoneManager type constant such as TYPE_RINGTONE. A missing default URI gives
     * null through ringtoneFromUri, and any exception here is dropped, also giving null.
     */
    public static Ringtone getDefaultRingtone(int type, Context mContext) {
        Ringtone mRingtone = null;
        try {
             Uri uri = RingtoneManager.getActualDefaultRingtoneUri(mContext, type);
             mRingtone = ringtoneFromUri(uri,mContext, type);
        } catch (Exception e) {
        }
        return mRingtone;
    }

    public static Ringtone ringtoneFromUri(Uri fileUrl, Context mContext,
                                            int type) {
        Ringtone mRingtone = null;
        try {
            if (fileUrl == null)
                return mRingtone;
            String path = null;
            if (fileUrl.getScheme().toString().compareTo("content") == 0) {
                Cursor cursor = mContext.getContentResolver().query(fileUrl,
                        null, null, null, null);
                // Only the first row is read. getColumnIndexOrThrow throws for a missing column,
                // and the outer catch then returns null, because mRingtone is not yet created at
                // that point.
                if (cursor != null && cursor.moveToFirst()) {
                    // 读取ContentProvider中这首歌的路径、标题、专辑、大小、时长和ID
                    int column_index_id = cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                    int column_index_name = cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                    int column_index_song = cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
                    int column_index_size = cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
                    int column_index_duration = cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);

                    int column_index = cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media._ID);

                    mRingtone = new Ringtone();
                    // The DATA column path serves as both the file path and the URL, and every
                    // content result gets source type 1 and format "mp3".
                    path = cursor.getString(column_index_id);
                    mRingtone.setFilePath(path);
                    mRingtone.setUrl(path);
                    mRingtone.setDuration(cursor.getInt(column_index_duration));
                    mRingtone.setAlbum(cursor.getString(column_index_song));
                    mRingtone.setTitle(cursor.getString(column_index_name));
                    mRingtone.setSize(cursor.getLong(column_index_size));
                    mRingtone.setId(cursor.getString(column_index));

                    mRingtone.setSourceType(1);
                    mRingtone.setFormat("mp3");
                }
                // Closed whether or not a row was found.
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            } else if (fileUrl.toString().startsWith("file:///")) {
                path = fileUrl.getPath();
                File file = new File(path);
                // A file URI whose file no longer exists gives null instead of a ringtone.
                if (!file.exists()) {
                    return null;
                }
                String title = file.getName();
                String path2 = path;

                // MIUI 目录下的铃声
                if (path2 != null && path2.startsWith("/storage/emulated/0/MIUI/")) {
                    // A name without "_&", or with it at index 0, keeps its extension in the title
                    // and gets no added suffix: "song.mp3" gives title "song.mp3" and path
                    // RINGTONE_DOWNLOAD_DIR + "/song.mp3", while "song_&x.mp3" gives title "song"
                    // and the same path.
                    String suffix = "";
                    if (title.indexOf("_&") > 0 && title.lastIndexOf(".") > 0) {// 保留扩展名，去掉 "_&" 之后的部分
                        suffix = title.substring(title.lastIndexOf("."));
                        title = title.substring(0, title.indexOf("_&"));
                    }
                    path2 = Constants.RINGTONE_DOWNLOAD_DIR + "/" + title
                            + suffix;

                    // A file already at the target path is reused without copying, and the
                    // returned ringtone points at the target path, not the original.
                    if (!new File(path2).exists()) {// 把文件转到自己的路径
                        ToastUtil.copyFile(path, path2);
                    }

                } else {
                    // Outside that directory only the title changes: "/sdcard/a.b.ogg" gives title
                    // "a.b", the path is kept, and a name like ".ogg" keeps its dot.
                    if (title.lastIndexOf(".") > 0) {
                        title = title.substring(0, title.lastIndexOf("."));
                    }
                }
                mRingtone = new Ringtone();
                mRingtone.setTitle(title);
                mRingtone.setFilePath(path2);
                mRingtone.setUrl(path2);
                mRingtone.setSourceType(1);
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
        // Exceptions and Errors thrown above are caught and dropped, so a failure shows here only
        // as null or a partly filled Ringtone.
        return mRingtone;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The click listeners capture this value. They are replaced on every bind, so a recycled
        // row always acts for its latest position.
        int position_item = position;
        RingManageViewHolder holder = null;
        // A recycled row brings its holder in the tag; only new rows inflate ring_manage_item.
        if (convertView == null) {
            holder = new RingManageViewHolder();
            convertView = inflater.inflate(R.layout.ring_manage_item, null);
            holder.colorOneLayout = (RelativeLayout) convertView
                    .findViewById(R.id.color_one);
            holder.logo = (ImageView) convertView.findViewById(R.id.logo);
            holder.statusText = (TextView) convertView
                    .findViewById(R.id.statusText);
            holder.selectMusicName = (TextView) convertView
                    .findViewById(R.id.select_music_name);
            holder.logoTwoIcon = (ImageView) convertView.findViewById(R.id.logo2);
            holder.colorTwoLayout = (RelativeLayout) convertView
                    .findViewById(R.id.color_two);
            holder.logoTwo = (ImageView) convertView.findViewById(R.id.logo_two);
            holder.statusTextTwo = (TextView) convertView
                    .findViewById(R.id.statusText_two);
            holder.divider = convertView.findViewById(R.id.divider);
            convertView.setTag(holder);
        }else {
            holder = (RingManageViewHolder) convertView.getTag();
        }

        // The divider shows only on row 1, and only when a carrier code is known.
        if(position == 1) {
            if(TextUtils.isEmpty(operator)) {
                holder.divider.setVisibility(View.GONE);
            }else {
                holder.divider.setVisibility(View.VISIBLE);
            }
        }else {
            holder.divider.setVisibility(View.GONE);
        }

        // Hidden on every bind, so the second layout's listener below only matters while something
        // else makes it visible.
        holder.colorTwoLayout.setVisibility(View.GONE);

        holder.colorOneLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                workerHandler.sendEmptyMessage(12290);
                // Adding 1 maps row 0 to case 1 and row 1 to case 2; any later row only sends the
                // statistics message.
                switch (position_item + 1) {
                    case 1:
                        fragment.startFragment(KGRingtoneDownloadFragment.class,null);
                        break;
                    case 2:
                        // The event is logged before the login check, so it is counted even when
                        // the user is sent to log in instead.
                        StatisticsManager
                                .onEvent(new StatisticsEvent(
                                        KGCommonApplication.getContext(),
                                        StatisticsKeys.RING_MANAGE_COLOR_RINGTONE));
                        if (!AccountManager.isLoggedIn()) {
                            FileUtil.showLoginDialog(activity);
                            return;
                        }

                        final Bundle bundle = new Bundle();
                        bundle.putString("type", "type_color_ringtone");

                        String token = UnicomAccount.getInstance().getToken();
                        // && binds tighter than ||, so the dialog shows either when the carrier
                        // code is "unc", the network is up and the UnicomAccount token is empty,
                        // or whenever the stored failure flag is true.
                        if (CarrierUtil.getCarrierCode(context).equals("unc")
                                && NetworkUtil.isNetworkAvailable(context)
                                && TextUtils.isEmpty(token) || CommonPreferences.getInstance().getBoolean("RINGTON_UNC_TOKEN_IS_FAILURE",false)) {
                            ConfirmDialog dialog = new ConfirmDialog(context);
                            dialog.setMessage("亲，查看炫铃需先验证手机号哦~");

                            dialog.setListener(new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    // Confirming opens the detail screen with the same bundle;
                                    // cancelling does nothing, so the user stays on this screen.
                                    fragment.startFragment(ManageDetailFragment.class,bundle);
                                }

                                @Override
                                public void onCancel() {

                                }

                            });

                            dialog.show();
                        } else {

                            // The direct path clears the failure flag before opening the detail
                            // screen, so the next click skips the dialog unless the other
                            // condition holds.
                            CommonPreferences.getInstance().putBoolean("RINGTON_UNC_TOKEN_IS_FAILURE",false);
                            fragment.startFragment(ManageDetailFragment.class,bundle);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // Sends the same statistics code, then asks a logged-out user to log in, or opens
        // OpenMemberRingtoneActivity from context.
        holder.colorTwoLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                workerHandler.sendEmptyMessage(12290);
                if (!AccountManager.isLoggedIn()) {
                    FileUtil.showLoginDialog(activity);
                } else {
                    Intent intent = new Intent(context,
                            OpenMemberRingtoneActivity.class);
                    context.startActivity(intent);
                }

            }
        });


        // Appending "" shows a null label as "null" instead of failing.
        holder.statusText.setText(items.get(position) + "");
        holder.logoTwoIcon.setImageResource(R.drawable.ring_manage_icon_right_view);

        // Cleared and hidden on each bind, so a name shown on row 1 does not carry over when that
        // row view is recycled for another position.
        holder.selectMusicName.setText("");
        holder.selectMusicName.setVisibility(View.GONE);

        switch (position) {
            case 0:
                holder.logo.setImageResource(R.drawable.ring_manage_icon_zhizuoku);
                break;
            case 1:
                // RingtonePrefs.getColorRingtone is read up to three times; any exception while
                // reading it is dropped, and the row is still returned.
                if (!TextUtils.isEmpty(operator)) {
                    holder.logo.setImageResource(R.drawable.ring_manage_icon_cailingguanli2);
                    try {
                        if(RingtonePrefs.getColorRingtone(activity) != null){
                            if(!TextUtils.isEmpty(RingtonePrefs.getColorRingtone(activity).getName())){
                                holder.selectMusicName.setText(RingtonePrefs.getColorRingtone(activity).getName());
                                holder.selectMusicName.setVisibility(View.VISIBLE);
                            }else{
                                holder.selectMusicName.setVisibility(View.GONE);
                            }
                        }else{
                            holder.selectMusicName.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                    }
                }
                break;
            default:
                break;
        }

        return convertView;
    }

    /**
     * Stored in the row view's tag so a recycled row skips the child lookups.
     */
    private static class RingManageViewHolder {
        public RelativeLayout colorOneLayout;
        public ImageView logo;
        public TextView statusText;
        public TextView selectMusicName;

        public ImageView logoTwoIcon;
        public RelativeLayout colorTwoLayout;
        public ImageView logoTwo;
        public TextView statusTextTwo;

        View divider;
    }


    /**
     * Runs on workerThread; only code 12290 is handled, sending one statistics report through
     * context, and any other code is ignored.
     */
    private class RingManageHandler extends Handler {

        public RingManageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 12290) {
                RingtoneApi api = new RingtoneApi();
                api.sendStatistics(context, 8, 0);
            }
        }
    }
}
