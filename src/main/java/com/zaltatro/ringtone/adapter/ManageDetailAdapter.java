/*
 * Lists the ringtones of one category (call, message, alarm or color ringtone), giving each row a
 * 1-based number and showing a marker icon on any row that matches the ringtone RingtonePrefs
 * stores as current for that category. Edit mode replaces the row number with a delete image. The
 * click listener sends message code 12290 to a private HandlerThread, whose handler sends a
 * statistics report. It then posts a message with what 0x1999 and the clicked view to the caller's
 * handler. The owner must call release to stop that thread; the selection map is handed out live
 * and is only ever removed from here.
 */
package com.zaltatro.ringtone.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.module.ringtone.model.ColorRingtone;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.ringtone.request.RingtoneApi;
import com.zaltatro.ringtone.util.RingtonePrefs;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ManageDetailAdapter extends BaseAdapter {

    /**
     * Handed out as the live map by getSelectedRingtones; this class never adds entries and only
     * removes them in removeSelected.
     */
    private HashMap<Integer, Ringtone> selectedRingtones = new HashMap<Integer, Ringtone>();

    private LayoutInflater inflater;

    /**
     * When true, rows show the delete image instead of the row number; changing it through
     * setEditMode redraws every visible row.
     */
    private boolean editMode = false;

    private List<Ringtone> ringtones;

    private Activity activity;

    private Handler handler;


    /** 工作线程 */
    private HandlerThread workerThread;

    /**
     * 工作线程的Handler
     */
    protected ManageDetailHandler workerHandler;

    /**
     * 铃声类型
     */
    private String ringtoneType = "";

    /**
     * Starts a HandlerThread named after the class and binds workerHandler to its looper, so
     * statistics calls run off the UI thread until release is called. type must equal one of the
     * four literal keys tested in getView, otherwise no row ever gets the marker icon.
     */
    public ManageDetailAdapter(Handler mHandler,Activity mActivity, List<Ringtone> mList,
                               String type) {
        this.activity = mActivity;
        this.ringtoneType = type;
        this.ringtones = mList;
        this.handler = mHandler;
        inflater = LayoutInflater.from(activity);
        workerThread = new HandlerThread("activity worker:"
            + this.getClass().getSimpleName());
        workerThread.start();
        workerHandler = new ManageDetailHandler(workerThread.getLooper());
    }

    /** Quits the worker thread; the screen that owns this adapter calls it when its view goes. */
    public void release() {
        // HandlerThread.quit drops messages still queued, so a statistics report not yet handled
        // at release time is not sent.
        workerThread.quit();
    }

    public void setEditMode(boolean isEdit) {
        editMode = isEdit;
        notifyDataSetChanged();
    }

    /**
     * Replaces the list and the category together because getView compares every row against the
     * stored ringtone of the current category.
     */
    public void setData(List<Ringtone> mColorList, String colorRingtonetype) {
        this.ringtones = mColorList;
        ringtoneType = colorRingtonetype;
        notifyDataSetChanged();
    }

    /**
     * The int is boxed to an Integer, so this removes by key and not by list position; a missing
     * key or an empty map leaves the map unchanged.
     */
    public void removeSelected(int i) {
        if (!selectedRingtones.isEmpty()) {
            if (selectedRingtones.containsKey(i)) {
                selectedRingtones.remove(i);
            }
        }

    }

    public HashMap<Integer, Ringtone> getSelectedRingtones() {
        return selectedRingtones;
    }

    public List<Ringtone> getRingtones() {
        return ringtones;
    }

    @Override
    public int getCount() {
        return ringtones.size();
    }

    /**
     * Always returns null, and getItemId always returns 0, so callers read rows through
     * getRingtones rather than through the list's item lookups.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * The statistics message goes to the worker thread first, then the clicked view travels as obj
     * in a 0x1999 message to the caller's handler, which runs it on that handler's looper.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            workerHandler.sendEmptyMessage(12290);
            Message msg = handler.obtainMessage();
            msg.what = 0x1999;
            msg.obj = v;
            handler.sendMessage(msg);
        }
    };

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled row brings its ViewHolder in the tag; only new rows inflate
        // ring_managedetail_item and look up their children.
        ManageDetailViewHolder holder = null;
        if (convertView == null) {
            holder = new ManageDetailViewHolder();
            convertView = inflater.inflate(R.layout.ring_managedetail_item,
                    null);
            holder.nameText = (TextView) convertView.findViewById(R.id.name);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.ringNumber = (TextView) convertView
                    .findViewById(R.id.ring_number);
            holder.deleteImage = (ImageView) convertView
                    .findViewById(R.id.ring_img_del);
            convertView.setTag(holder);

        } else {
            holder = (com.zaltatro.ringtone.adapter.ManageDetailAdapter.ManageDetailViewHolder) convertView.getTag();
        }

        if (editMode) {
            holder.ringNumber.setVisibility(View.GONE);
            holder.deleteImage.setVisibility(View.VISIBLE);
        } else {
            holder.ringNumber.setVisibility(View.VISIBLE);
            holder.deleteImage.setVisibility(View.GONE);
        }
        // Row numbers are 1-based: position 0 shows "1", position 4 shows "5".
        holder.ringNumber.setText(position + 1 + "");

        final Ringtone ringtone = ringtones.get(position);
        holder.ringtone = ringtone;
        // Hidden on every bind first, since a recycled row may still show the icon it had for a
        // ringtone at another position.
        holder.icon.setVisibility(View.INVISIBLE);
        // Appending "" turns a null title into the text "null" instead of failing.
        holder.nameText.setText(ringtone.getTitle() + "");



        // The call, message and alarm checks work the same way: the icon shows only if the stored
        // ringtone's path names an existing file and equals this row's path.
        if (ringtoneType.equals("type_call")) {

            Ringtone ringRingtone = RingtonePrefs
                    .getCallRingtone(activity);
            if (ringRingtone != null && ringtone != null
                    && ringtone.getTitle() != null && ringRingtone.getTitle() != null) {

                if (ringRingtone.getFilePath() != null
                        && new File(ringRingtone.getFilePath())
                        .isFile()) {
                    if (ringtone.getFilePath().equals(
                            ringRingtone.getFilePath())) {

                        holder.icon
                                .setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        if (ringtoneType.equals("type_message")) {

            Ringtone messageRingTone = RingtonePrefs
                    .getMessageRingtone(activity);
            if (messageRingTone != null && ringtone != null
                    && ringtone.getTitle() != null
                    && messageRingTone.getTitle() != null) {
                if (messageRingTone.getFilePath() != null
                        && new File(messageRingTone.getFilePath())
                        .isFile()) {

                    if (ringtone.getFilePath().equals(
                            messageRingTone.getFilePath())) {

                        holder.icon
                                .setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        if (ringtoneType.equals("type_Alarm")) {
            Ringtone alarmRingTone = RingtonePrefs
                    .getAlarmRingtone(activity);
            if (alarmRingTone != null && ringtone != null
                    && ringtone.getTitle() != null
                    && alarmRingTone.getTitle() != null) {
                if (alarmRingTone.getFilePath() != null
                        && new File(alarmRingTone.getFilePath())
                        .isFile()) {

                    if (ringtone.getFilePath().equals(
                            alarmRingTone.getFilePath())) {

                        holder.icon
                                .setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Color ringtones have no file to compare, so they match on name, id and code instead;
        // TextUtils.equals counts two null codes as equal.
        if (ringtoneType
                .equals("type_color_ringtone")) {

            ColorRingtone colorRingTone = RingtonePrefs.getColorRingtone(activity);
            if (colorRingTone != null && ringtone != null
                    && ringtone.getTitle() != null && colorRingTone.getName() != null && ringtone.getTitle().equals(colorRingTone.getName())
                    && ringtone.getId().equals(colorRingTone.getRingId())
                    && TextUtils.equals(ringtone.getCode(), colorRingTone.getCode())) {

                holder.icon.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    /**
     * Stored in the row view's tag; ringtone records which item that row currently shows, and it
     * is reset on every bind.
     */
    public static class ManageDetailViewHolder {
        public Ringtone ringtone;
        public TextView nameText;
        public ImageView icon;
        TextView ringNumber;
        ImageView deleteImage;

    }

    /**
     * Runs on workerThread. Codes 12290, 12289 and 12291 each send one statistics report with
     * their own fixed argument, and any other code is ignored; this file itself only sends 12290.
     */
    private class ManageDetailHandler extends Handler {
        public ManageDetailHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 12290) {
                RingtoneApi api = new RingtoneApi();
                api.sendStatistics(activity, 8, 0);
            } else if (msg.what == 12289) {
                RingtoneApi api = new RingtoneApi();
                api.sendStatistics(activity, 2, 0);
            } else if (msg.what == 12291) {
                RingtoneApi api = new RingtoneApi();
                api.sendStatistics(activity, 4, 0);
            }
        }
    }

}
