/*
 * Lists the device's local .mp3 and .wav files, sorted by initial letter, so the user can pick one
 * to turn into a ringtone. onActivityCreated calls loadLocalMusic, which shows the loading bar and
 * posts loadMusicWhat to the worker handler. handleWorkerMessage builds, deduplicates and sorts
 * the list into musicList, then posts loadDoneWhat back to the UI handler. handleUiMessage fills
 * the adapter and shows or hides the side bar. A scan-finished broadcast repeats the same load, a
 * side bar with a floating letter hint gives quick jumps, and tapping a row opens
 * KGMusicMakeActivity for that file.
 */
package com.zaltatro.ringtone.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zaltatro.android.R;
import com.zaltatro.common.module.ringtone.LocalMusic;
import com.zaltatro.common.module.ringtone.StatisBuilder;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.common.utils.PinyinUtil;
import com.zaltatro.common.widget.OnTouchingLetterChangedListener;
import com.zaltatro.ringtone.activity.KGMusicMakeActivity;
import com.zaltatro.ringtone.adapter.LetterIndexAdapter;
import com.zaltatro.ringtone.delegate.TitleDelegate;
import com.zaltatro.ringtone.entity.MusicItem;
import com.zaltatro.ringtone.util.MusicListSorter;
import com.zaltatro.ringtone.widget.SideBar;
import com.zaltatro.ringtone.widget.XXListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KGSelectMusicFragment extends RingtoneBaseFragment implements TitleDelegate.DelegateCallbacks {
    private XXListView listView;
    private ViewFlipper viewFlipper;
    private SideBar sideBar;
    private TextView letterHint;
    private WindowManager windowManager;
    private View loadingView;
    /**
     * Message codes. The worker side handles loadMusicWhat and the UI side handles loadDoneWhat,
     * so the two must stay distinct.
     */
    final private int loadMusicWhat = 1001;
    final private int loadDoneWhat = 2001;
    /**
     * Written by the worker load and read by the item click listener. Click positions index
     * straight into this list, so it must match the adapter's row order.
     */
    protected List<MusicItem> musicList = null;
    private LetterIndexAdapter adapter;
    private int pageIndex = 1;
    private int pageSize = 20;
    /**
     * Map keys used for each adapter row: the first holds the initial letter and the second the
     * display name. The third is bound to a view id, but showMusicList never puts a value under
     * it.
     */
    private String[] mapKeys = new String[]{"alpha", "name", "alpha_bottom_line"};
    /**
     * Letter last pushed to the side bar, so that a scroll only calls selectLetter when the top
     * row's initial actually changes.
     */
    private String lastLetter = "";
    private final ClearLetterTask clearLetterTask = new ClearLetterTask();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ring_activity_selectx, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        loadLocalMusic();
        postWorkerEmptyMessage(12549);
        postWorkerEmptyMessage(12546);
    }

    /**
     * Must run before onActivityCreated, because loadLocalMusic there uses loadingView and
     * listView, and handleUiMessage uses adapter and sideBar.
     */
    private void initViews() {
        windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with no parent because it is not part of the fragment layout; initListeners
        // attaches it as a separate window overlay.
        letterHint = (TextView) inflater.inflate(R.layout.ring_list_position, null);
        letterHint.setVisibility(View.INVISIBLE);
        viewFlipper = (ViewFlipper) findView(R.id.mViewFlipper);
        viewFlipper.setDisplayedChild(0);
        listView = (XXListView) findView(R.id.mListView);
        sideBar = (SideBar) findView(R.id.mSideBar);
        listView.setOnItemClickListener(itemClickListener);
        loadingView = findView(R.id.loading_bar);
        // The adapter gets uiHandler and binds mapKeys to the alpha, name and alpha_bottom_line
        // views in the same order.
        adapter = new LetterIndexAdapter(getActivity(),uiHandler, R.layout.ring_select_list_item, mapKeys, new int[]{R.id.alpha,
                R.id.name, R.id.alpha_bottom_line});
        listView.setAdapter(adapter);
        listView.setProggressBarVisible(false);
        initListeners();
    }

    /**
     * Besides wiring listeners, this adds letterHint to the window and registers scanReceiver;
     * onDestroyView undoes both.
     */
    private void initListeners() {
        listView.setPageIndex(pageIndex);
        listView.setPageSize(pageSize);
        // Worked example: at density 2.0 the side bar is 90 px shorter than its available height
        // (45 dp × 2 + 0.5 = 90.5, truncated to 90).
        sideBar.setHeight(sideBar.getAvailableHeight(getActivity())
                - dpToPx(getActivity(), 45));
        sideBar.setListView(listView);
        sideBar.setVisibility(View.GONE);
        // The hint window cannot be touched or focused, so touches and keys still reach the list
        // and side bar underneath while the letter is shown.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(letterHint, lp);
        sideBar.setTextView(letterHint);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zaltatro.android.scan_over");
        registerReceiver(scanReceiver, filter);
        // Each non-empty letter shows the hint and restarts a one-second timer. Removing the
        // pending task first means rapid letter changes keep the hint up until one second after
        // the last change.
        sideBar.setOnTouchingLetterChangedListener(new OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                if (!TextUtils.isEmpty(s)) {
                    letterHint.setText(s);
                    letterHint.setVisibility(View.VISIBLE);
                    uiHandler.removeCallbacks(clearLetterTask);
                    uiHandler.postDelayed(clearLetterTask, 1000);
                }
            }

            public void onTouchingLetterReleased() {
            }
        });
    
        // Replacing the scroll listener would drop XXListView's own scroll handling, so both
        // callbacks forward to the list first.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listView.onScrollStateChanged(view, scrollState);   
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                // Syncs the side bar with the top visible row. The initial comes from the pinyin,
                // or from the first character of the name when the pinyin is empty. It is
                // lowercased, and anything outside a to z becomes "#": pinyin "Z" selects "z",
                // while a name starting with "3" selects "#".
                if (firstVisibleItem > -1) {
                    if(adapter.getCount()<=0){
                        return;
                    }
                    MusicItem ringtone = adapter.getRingtone(firstVisibleItem);
                    if(ringtone!=null){
                        String firstLetter=null;
                        String letter = ringtone.getPinyin();
                        if(!TextUtils.isEmpty(letter)){
                            firstLetter=letter.substring(0, 1);
                        }else{
                            String name = ringtone.getName();
                            if(!TextUtils.isEmpty(name)){
                                firstLetter=name.substring(0,1);
                            }
                        }
                        if (!TextUtils.isEmpty(firstLetter)) {        
                            firstLetter = firstLetter.toLowerCase();
                            if (!firstLetter.matches("[a-z]")) {
                                firstLetter = "#";
                            }
                            if (!firstLetter.equals(lastLetter)) {
                                sideBar.selectLetter(firstLetter);
                            }
                            lastLetter = firstLetter;
                        }
                    }
                }   
            }
        });
    }

    /**
     * Entry point for every reload, both from onActivityCreated and from scanReceiver. The loading
     * bar stays visible until the loadDoneWhat message arrives.
     */
    private void loadLocalMusic() {
        showLoading();
        postWorkerEmptyMessage(loadMusicWhat);
    }

    /**
     * Expects the caller to have emptied the adapter already, since it only appends. Each item
     * becomes one row map holding its initial and name. A first item whose pinyin is "-1" hides
     * the side bar.
     */
    private void showMusicList(List<MusicItem> musicList) {
        if (musicList != null && musicList.size() > 0) {
            adapter.setRingtones(musicList);
            for (int i = 0; i < musicList.size(); i++) {
                if (i == 0 && "-1".equals(musicList.get(i).getPinyin())) {
                    sideBar.setVisibility(View.GONE);
                }
                HashMap<String, Object> map = new HashMap<String, Object>();
                MusicItem cv = musicList.get(i);
                map.put(mapKeys[0], cv.getPinyin());
                map.put(mapKeys[1], cv.getName());
                adapter.addItem(map);
            }
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncation. Example: 45 dp at density 1.5
     * gives 67.5 + 0.5 = 68.
     */
    public static int dpToPx(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }


    /**
     * Only loadDoneWhat is handled here. A missing or non-list payload shows the same empty-list
     * text on the list view as an empty list does.
     */
    @Override
    protected void handleUiMessage(Message msg) {
        super.handleUiMessage(msg);
        switch (msg.what) {
            case loadDoneWhat:
                hideLoading();
                if (msg.obj != null && msg.obj instanceof List<?>) {
                    adapter.clearItems();
                    // Clears the adapter's rows and its item list before refilling, so a reload
                    // after a scan replaces the old rows instead of appending to them.
                    adapter.setRingtones(null);
                    List<MusicItem> mAllList;
                    mAllList = (List<MusicItem>) msg.obj;
                    if (mAllList != null && mAllList.size() > 0) {
                        sideBar.setVisibility(View.VISIBLE);
                        showMusicList(mAllList);
                    } else {
                        listView.setProggressBarVisible("暂未发现音乐");
                        sideBar.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    listView.setProggressBarVisible("暂未发现音乐");
                    sideBar.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the list for loadMusicWhat and hands it to the UI through a loadDoneWhat message. The
     * same list object is stored in musicList and used as the message payload.
     */
    @Override
    protected void handleWorkerMessage(Message msg) {
        super.handleWorkerMessage(msg);
        switch (msg.what) {
            case loadMusicWhat:
                if (musicList != null) {
                    musicList.clear();
                }
                MusicListSorter audioDao = new MusicListSorter(getActivity());
                List<MusicItem> lstSysMediaMusics = new ArrayList<MusicItem>();
                
                List<LocalMusic> lstKuGouMusics = StatisBuilder.getLocalMusics();
                for (LocalMusic mdlLocalMusic : lstKuGouMusics) {
                    // Entries with an empty path are skipped. The extension test runs on a
                    // lowercased copy, so "Song.MP3" passes, but the original path is what gets
                    // stored.
                    if(!TextUtils.isEmpty(mdlLocalMusic.getFilePath())) {
                        String path = mdlLocalMusic.getFilePath().toLowerCase();
                        if(path.endsWith(".mp3") || path.endsWith(".wav")) {
                            MusicItem mdlNewAudio = new MusicItem();
                            mdlNewAudio.setName(mdlLocalMusic.getDisplayName());
                            // Only the first character of the normalized pinyin is kept as the
                            // sort and index key. When the normalized text is empty, the item's
                            // pinyin is never set.
                            String pinYinTitle = PinyinUtil.normalize(PinyinUtil.toPinyin(mdlLocalMusic.getDisplayName()));
                            if (pinYinTitle.length() > 0) {
                                mdlNewAudio.setPinyin(pinYinTitle.substring(0, 1));
                            }
                            Logger.debug("KGSelectMusic","kugou local:" + mdlLocalMusic.getDisplayName() + ";getSrctype:" + mdlLocalMusic.getSrcType());

                            mdlNewAudio.setDuration((int)mdlLocalMusic.getDuration());
                            mdlNewAudio.setPath(mdlLocalMusic.getFilePath());
                            lstSysMediaMusics.add(mdlNewAudio);
                        }
                    }
                }
                // Drop later entries that share a path with an earlier one
                for(int i=0; i<lstSysMediaMusics.size(); i++) {
                    String strtempPath = lstSysMediaMusics.get(i).getPath();
                    // Scanning j from the end means a removal never shifts an index not yet
                    // visited. Example: paths [a, b, a, c, a] lose index 4, then index 2, giving
                    // [a, b, c]; the first occurrence always survives.
                    for(int j=lstSysMediaMusics.size()-1;j>i;j--) {
                        MusicItem tmpitm = lstSysMediaMusics.get(j);
                        if(tmpitm.getPath().equals(strtempPath)) {
                            lstSysMediaMusics.remove(j);
                        }
                    }   
                }
                musicList = audioDao.sortByInitial(lstSysMediaMusics);
                // Holds the result back until the fragment has started, so the UI message is not
                // handled before its views are ready.
                waitForFragmentFirstStart();
                Message msgresult = new Message();
                msgresult.what = loadDoneWhat;
                msgresult.obj = musicList;
                postUiMessage(msgresult);               
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the tapped position in musicList rather than in the adapter. It opens
     * KGMusicMakeActivity with an ACTION_EDIT intent whose data is the file path parsed as a Uri
     * and whose "songName" extra is the display name.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (musicList == null || position >= musicList.size())
                return;
    
            
            postWorkerEmptyMessage(12546);
            MusicItem audio = musicList.get(position);
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(musicList.get(
                    position).getPath()));
                intent.putExtra("songName", audio.getName());
            intent.setClass(activity, KGMusicMakeActivity.class);
            startActivity(intent);
        }
    };
    
    /**
     * Reloads only when the scan flag reads false, so a broadcast that arrives while scanning is
     * still under way changes nothing. Any exception from the check is swallowed, and the list
     * then stays as it was.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zaltatro.android.scan_over")) {
                try {
                    boolean mIsScanning = StatisBuilder.isScanning();
                    if(!mIsScanning) {
                        loadLocalMusic();
                    }
                } catch (Exception e) {
                   
                }
                
            }
        }
    };

    /**
     * Posted with a one-second delay from the letter listener. It hides the hint with GONE,
     * although the hint starts out INVISIBLE.
     */
    private class ClearLetterTask implements Runnable {
        @Override
        public void run() {
            letterHint.setVisibility(View.GONE);
        }
    }


    /**
     * initDelegates and enableTitleDelegate come before getTitleDelegate, because the title calls
     * go through that delegate.
     */
    private void initActionBar() {
        initDelegates();
        enableTitleDelegate();
        getTitleDelegate().setTitle("选择铃声文件");
        getTitleDelegate().setCallbacks(this);
        getTitleDelegate().setBackVisible(false);
    }
    
    @Override
    public void onContentClick(View view) {

    }
    
    @Override
    public void initMenu(Menu menu) {
        menu.clear();
        menu.add(0, R.id.pop_menu_scan_songs, 0, R.string.kg_titile_scan_local_music)
                .setIcon(R.drawable.ic_title_menu_scan);
    }

    /**
     * The scan screen is looked up by class name at run time, so no compile-time reference to it
     * is needed. If the class cannot be loaded or started, the exception is swallowed and nothing
     * opens.
     */
    @Override
    public void onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.pop_menu_scan_songs) {
            postWorkerEmptyMessage(12546);
            String scanActivity = "com.zaltatro.android.scan.activity.ScanTypeFragment";
            try {
                Class<?> next = Class.forName(scanActivity);
                Intent intent = new Intent(getActivity(), next);
                startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean hasPlayingBar() {
        return false;
    }

    /**
     * Undoes what initListeners set up. Without removeView the hint window would outlive the
     * fragment's views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterReceiver(scanReceiver);
        windowManager.removeView(letterHint);
    }

    @Override
    protected void onSkinColorChanged() {
        super.onSkinColorChanged();
        if (sideBar != null)
            sideBar.applySkin(activity);
    }
}
