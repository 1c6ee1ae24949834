// Stand-in for the host music app: listener of a letter index bar.
package com.zaltatro.common.widget;

public interface OnTouchingLetterChangedListener {

    void onTouchingLetterChanged(String letter);

    void onTouchingLetterReleased();
}
