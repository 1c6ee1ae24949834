/*
 * Button whose background is tinted with the skin's highlight colour while it is selected and left
 * untinted otherwise.
 */
package com.zaltatro.ringtone.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.zaltatro.common.skin.SkinColors;

public class MusicMakeTimeButton extends Button {

	public MusicMakeTimeButton(Context context) {
		super(context);
		initState();
	}
	
	public MusicMakeTimeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initState();
	}
	
	public MusicMakeTimeButton(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initState();
	}

	private void initState() {
		refreshTint();
	}
	
	
	/**
	 * setSelected is not overridden, so callers must call refreshTint after changing the selection
	 * for the tint to follow it.
	 */
	public void refreshTint(){
		if(isSelected()){
			applySelectedTint();
		}else{
			clearTint();
		}
	}
	
	private void applySelectedTint(){
		Drawable ds = getBackground();
		// With no background there is nothing to tint, and the call does nothing.
		if (ds != null) {
			ds.setColorFilter(SkinColors.getHighlightColorFilter());
		}
	}
	
	private void clearTint(){
		Drawable ds = getBackground();
		if (ds != null) {
			ds.clearColorFilter();
		}
	}
	
	
}
