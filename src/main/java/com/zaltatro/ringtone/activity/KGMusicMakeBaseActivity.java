/*
 * Shared base screen for making a ringtone from an audio file. It inflates the make layout and
 * wires up the waveform, markers, zoom, pause, save, cancel and length buttons, and keeps the
 * length buttons in a single-selection state. Clicks go through two listeners to empty hooks
 * (onButtonClicked, onPauseClicked, onSaveClicked, onAutoCatchSelected, canSelectDuration, OnDown,
 * OnUp) that subclasses override to do the editing. The title-bar back button opens a give-up
 * dialog, while the hardware back key finishes at once with result code 6 and the ringtone id.
 */
package com.zaltatro.ringtone.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zaltatro.android.R;
import com.zaltatro.ringtone.delegate.DelegateActivity;
import com.zaltatro.ringtone.delegate.DelegateCallbacks;
import com.zaltatro.ringtone.dialog2.AskDialog;
import com.zaltatro.ringtone.widget.MarkerView;
import com.zaltatro.ringtone.widget.MusicMakeTimeButton;
import com.zaltatro.ringtone.widget.MyButton;
import com.zaltatro.ringtone.widget.WaveformView;

public class KGMusicMakeBaseActivity extends DelegateActivity implements DelegateCallbacks.OnBackClickListener {
    public MarkerView endMarker;
    public MarkerView startMarker;
    public WaveformView waveformView;
    public LinearLayout contentLayout;
    /**
     * Read from the "id" extra, -1 when it is absent, and handed back in the result intent by
     * finishWithResult.
     */
    public int ringtoneId;
    public boolean isPaused = false;
    public boolean isRecording = false;
    /**
     * True while auto-catch is the chosen mode: the auto-catch button sets it, and any length
     * button clears it, the undefined-length one included.
     */
    public boolean autoCatchMode = true;
    public String filePath;
    public RelativeLayout markerLayout;
    private ViewFlipper contentFlipper;
    private View loadingBar;
    /**
     * A new dialog is built on each showGiveUpDialog call, and the most recent one is the one
     * cancelled from controlClickListener.
     */
    private AskDialog giveUpDialog;

    public ImageView zoomOutButton;
    public ImageView zoomInButton;
    public TextView lengthText;
    public TextView startText;
    public TextView stopText;
    public ImageView pauseButton;
    public Button cancelButton;
    public Button saveButton;
    public View strokeLine;
    public View middleLine;
    public View endLine;
    public View startLine;
    public MusicMakeTimeButton autoCatchButton;
    public MyButton longPressButton1;
    public MyButton longPressButton3;
    public MyButton longPressButton4;
    public MyButton longPressButton6;

    public MusicMakeTimeButton thirtySecondButton;
    public MusicMakeTimeButton fortySecondButton;
    public MusicMakeTimeButton fiftySecondButton;
    public MusicMakeTimeButton undefinedTimeButton;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry a data Uri, because getData().getPath() is called
        // without a null check.
        ringtoneId = getIntent().getIntExtra("id", -1);
        filePath = getIntent().getData().getPath();
        // The layout has to be set before initViews, which looks up every view by id and casts it.
        setContentView(R.layout.ring_activity_make);

        initViews();
    }

    private void initViews() {
        waveformView = (WaveformView) findViewById(R.id.waveform);
        startMarker = (MarkerView) findViewById(R.id.startmarker);
        endMarker = (MarkerView) findViewById(R.id.endmarker);
        zoomOutButton = (ImageView) findViewById(R.id.zoomOut);
        zoomInButton = (ImageView) findViewById(R.id.zoomIn);
        markerLayout = (RelativeLayout) findViewById(R.id.drag_markers);
        zoomOutButton.setOnClickListener(controlClickListener);
        zoomInButton.setOnClickListener(controlClickListener);

        // 时间
        lengthText = (TextView) findViewById(R.id.mTextView_lenght);
        startText = (TextView) findViewById(R.id.mTextView_start);
        stopText = (TextView) findViewById(R.id.mTextView_stop);

        // 线
        strokeLine = findViewById(R.id.stroke_line);
        middleLine = findViewById(R.id.stroke_middle_line);
        startLine = findViewById(R.id.stroke_start_line);
        endLine = findViewById(R.id.stroke_end_line);

        // 按钮
        longPressButton1 = (MyButton) findViewById(R.id.mButton1);
        longPressButton3 = (MyButton) findViewById(R.id.mButton3);
        longPressButton4 = (MyButton) findViewById(R.id.mButton4);
        longPressButton6 = (MyButton) findViewById(R.id.mButton6);
        longPressButton1.setOnLongClickUpListener(longPressListener);
        longPressButton3.setOnLongClickUpListener(longPressListener);
        longPressButton4.setOnLongClickUpListener(longPressListener);
        longPressButton6.setOnLongClickUpListener(longPressListener);

        // 时间长度
        thirtySecondButton = (MusicMakeTimeButton) findViewById(R.id.btn_30_second);
        fortySecondButton = (MusicMakeTimeButton) findViewById(R.id.btn_40_second);
        fiftySecondButton = (MusicMakeTimeButton) findViewById(R.id.btn_50_second);
        undefinedTimeButton = (MusicMakeTimeButton) findViewById(R.id.btn_undifined);
        thirtySecondButton.setOnClickListener(timeClickListener);
        fortySecondButton.setOnClickListener(timeClickListener);
        fiftySecondButton.setOnClickListener(timeClickListener);
        undefinedTimeButton.setOnClickListener(timeClickListener);

        // 暂停，取消，保存，智能
        pauseButton = (ImageView) findViewById(R.id.ringtone_pause);
        cancelButton = (Button) findViewById(R.id.ringtone_btn_cancel);
        saveButton = (Button) findViewById(R.id.ringtone_btn_save);
        autoCatchButton = (MusicMakeTimeButton) findViewById(R.id.btn_auto_catch);
        pauseButton.setOnClickListener(controlClickListener);
        cancelButton.setOnClickListener(controlClickListener);
        saveButton.setOnClickListener(controlClickListener);
        autoCatchButton.setOnClickListener(controlClickListener);

        contentLayout = (LinearLayout) findViewById(R.id.make_content_ll);
        loadingBar = findViewById(R.id.loading_bar);
        contentFlipper = (ViewFlipper) findViewById(R.id.flipper);

        // The title bar is set up last, after all content views have been bound.
        initTitleBar();


    }

    public void initTitleBar() {
        enableTitleDelegate();
        initDelegates();
        getTitleDelegate().setTitle("自制铃声");
        getTitleDelegate().setMenuVisible(false);
        // The title back button shows the give-up dialog through onBackClick instead of finishing
        // at once.
        getTitleDelegate().setOnBackClickListener(this);
    }

    /**
     * Forwards the press and release of the four long-press buttons to the OnDown and OnUp hooks,
     * which do nothing here.
     */
    private final MyButton.OnLongPressUpListener longPressListener = new MyButton.OnLongPressUpListener() {

        @Override
        public void onUp(View v) {
            OnUp(v);
        }

        @Override
        public void onDown(View v) {
            OnDown(v);
        }
    };

    /**
     * Handles the control buttons and also the give-up dialog's cancel and ok buttons, because
     * showGiveUpDialog passes this same listener to AskDialog.
     */
    public View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The generic hook runs for every click, before the id-specific branch below.
            onButtonClicked(v.getId());

            int id = v.getId();
            if (id == R.id.ringtone_pause) {
                onPauseClicked();
            } else if (id == R.id.ringtone_btn_cancel) {
                showGiveUpDialog();
            } else if (id == R.id.ringtone_btn_save) {
                onSaveClicked();
            } else if (id == R.id.btn_auto_catch) {
                // Auto-catch selects both its own button and the undefined-length button and
                // clears the three fixed lengths, then refreshes tints so the colours follow the
                // new selection.
                autoCatchMode = true;
                onAutoCatchSelected();
                autoCatchButton.setSelected(true);
                undefinedTimeButton.setSelected(true);
                thirtySecondButton.setSelected(false);
                fortySecondButton.setSelected(false);
                fiftySecondButton.setSelected(false);
                onSkinColorChanged();
            } else if (id == R.id.ringtone_common_dialog_btn_cancel) {
                giveUpDialog.cancel();
            } else if (id == R.id.ringtone_common_dialog_btn_ok) {
                // Confirming the give-up dialog finishes without setting a result, unlike the
                // hardware back key.
                finish();
            }
        }
    };

    /**
     * Keeps the four length buttons exclusive. Any click here clears auto-catch, and the
     * undefined-length button is always accepted.
     */
    public View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            autoCatchMode = false;
            int id = v.getId();
            if (id == R.id.btn_30_second) {
                autoCatchButton.setSelected(false);
                // If canSelectDuration refuses the length, auto-catch is still deselected, the
                // previously chosen length stays selected, and the tints are refreshed anyway.
                if (canSelectDuration(30)) {
                    thirtySecondButton.setSelected(true);
                    fortySecondButton.setSelected(false);
                    fiftySecondButton.setSelected(false);
                    undefinedTimeButton.setSelected(false);
                }
                onSkinColorChanged();
            } else if (id == R.id.btn_40_second) {
                autoCatchButton.setSelected(false);
                if (canSelectDuration(40)) {
                    fortySecondButton.setSelected(true);
                    thirtySecondButton.setSelected(false);
                    fiftySecondButton.setSelected(false);
                    undefinedTimeButton.setSelected(false);
                }
                onSkinColorChanged();

            } else if (id == R.id.btn_50_second) {
                autoCatchButton.setSelected(false);
                if (canSelectDuration(50)) {
                    fiftySecondButton.setSelected(true);
                    fortySecondButton.setSelected(false);
                    thirtySecondButton.setSelected(false);
                    undefinedTimeButton.setSelected(false);
                }
                onSkinColorChanged();
            } else if (id == R.id.btn_undifined) {
                autoCatchButton.setSelected(false);
                undefinedTimeButton.setSelected(true);
                thirtySecondButton.setSelected(false);
                fortySecondButton.setSelected(false);
                fiftySecondButton.setSelected(false);
                onSkinColorChanged();
            }
        }
    };

    public void OnDown(View v) {

    }

    public void OnUp(View v) {

    }


    /**
     * The default accepts every length. The buttons pass 30, 40 or 50, and a subclass can return
     * false to veto one.
     */
    public boolean canSelectDuration(int duration) {
        return true;
    }

    /**
     * The empty hooks from here down are called from the click listeners, and a subclass overrides
     * them to act on the editing state.
     */
    public void onAutoCatchSelected() {

    }

    public void onPauseClicked() {

    }

    public void onSaveClicked() {

    }


    public void onButtonClicked(int id) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void showGiveUpDialog() {
        giveUpDialog = new AskDialog(this, controlClickListener, R.string.make_is_give_up);
        giveUpDialog.setCanceledOnTouchOutside(true);
        giveUpDialog.show();
    }

    /**
     * Volume keys move the media stream by one step and are consumed, so for example a volume of 7
     * becomes 8 on volume up. The back key calls finishWithResult, and the event is still passed
     * on to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AudioManager mAudioManager;
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume + 1, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume - 1, AudioManager.FLAG_SHOW_UI);
                return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // finish() has already been requested at this point, and the event still continues
                // to super.onKeyDown below.
                finishWithResult();
                break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("id", ringtoneId);
        // Result code 6 and the "id" extra are what the calling activity receives through
        // onActivityResult.
        setResult(6, intent);
        finish();
    }


    @Override
    public void onBackClick(View v) {
        showGiveUpDialog();
    }

    public void showLoading() {
        // Shows the flipper's second child, and hideLoading returns to the first, so the child
        // order in the layout decides which one is the loading view.
        contentFlipper.setDisplayedChild(1);
    }

    public void hideLoading() {
        contentFlipper.setDisplayedChild(0);
    }

    /**
     * On top of the inherited recolouring, re-tints the five length and auto-catch buttons so
     * their selected state shows in the current colour.
     */
    @Override
    protected void onSkinColorChanged() {
        super.onSkinColorChanged();
        autoCatchButton.refreshTint();
        thirtySecondButton.refreshTint();
        fortySecondButton.refreshTint();
        fiftySecondButton.refreshTint();
        undefinedTimeButton.refreshTint();
    }


}
