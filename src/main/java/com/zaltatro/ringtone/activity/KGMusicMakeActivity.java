package com.zaltatro.ringtone.activity;

/** Makes a ringtone from a local song. */
public class KGMusicMakeActivity extends KGMusicMakeBaseActivity {
}
