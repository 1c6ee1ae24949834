/*
 * Callback taking an x and y position; XXListView passes its header's right and bottom edges.
 */
package com.zaltatro.ringtone.widget;

public interface ScrollPositionListener {

  void onScrollPosition(int newPosX, int newPosY);
}
