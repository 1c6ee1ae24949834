/*
 * Expands a hidden sub-view inside a ListView row by growing its height from zero to its layout
 * height over 200 ms, and scrolls the list so the grown row stays on screen. expand() records the
 * target position in a static two-slot array, finds the row's on-screen child and starts an
 * ExpandAnimation on that sub-view. The animation checks the array on every frame, so an older
 * animation for a position that is no longer recorded keeps its view hidden, and the record is
 * cleared when the current one ends. Below API 11 no animation runs and the list is only scrolled.
 * Adapters can ask isAnimating and isIdle while binding rows.
 */
package com.zaltatro.ringtone.util;

import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zaltatro.android.R;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.utils.Logger;

/**
 * 此助手类主要是为了在listItem里面增加一个展开的额外的view，递增展示添加
 */
public class ExpandAnimationHelper {
	
	// 动画中的需要展开的和将要缩进的位置,防止VIEW复用导致的显示问题
	private static final int[] animatingPositions = new int[] { -1, -1 };

	/**
	 * 展开一个条目
	 */
	public static void expand(int expandPos, ListView listView,
			int expandViewId) {
		
		// Android 3.0 以下不做动画，只滚动列表
		if (Build.VERSION.SDK_INT < 11) {
			// Below API 11 this object is used only for its row measurements and scrollToExpanded;
			// it is never started.
			final ExpandAnimation expandAnimation = new ExpandAnimation(
					expandPos, listView, expandViewId);
			// Posting runs the scroll later on the UI thread instead of inside the caller's stack.
			listView.post(new Runnable() {
				public void run() {
					expandAnimation.scrollToExpanded();
				}
			});
			return;
		}
		

		
		// 将要展开和缩进的位置,防止VIEW复用导致的显示问题
		setPositions(expandPos, -1);
		
		// Stays null when expandPos is negative or the row is not among the visible children, and
		// then nothing is animated.
		View expandView = null;
		// 需要展开的位置
		if (expandPos >= 0) {
			View expandListItem = getChildViewAt(listView, expandPos);
			if (expandListItem != null) {
				expandView = expandListItem.findViewById(expandViewId);
			}
		}
		
		// The constructor measures the row and hides the sub-view, so the first frame grows it
		// from a collapsed state.
		ExpandAnimation expandAnimation = new ExpandAnimation(expandPos,
				listView, expandViewId);
		if (expandView != null) {
			expandView.startAnimation(expandAnimation);
		}
	}

	/**
	 * 返回指定的位置是否正在进行动画
	 */
	public static boolean isAnimating(int position) {
		
		// Negative positions never count as animating, so -1, the empty marker in both slots, can
		// never match.
		if (position < 0
				|| (animatingPositions[0] != position && animatingPositions[1] != position)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 返回是否没有正在展开的条目
	 */
	public static boolean isIdle() {
		// Only the expand slot is checked; expand always writes -1 into the collapse slot.
		return animatingPositions[0] == -1;
	}

	/**
	 * 重置信息
	 */
	private static void reset() {
		// Called when an expand finishes, so rows bound to the old position stop being treated as
		// animating.
		animatingPositions[0] = -1;
		animatingPositions[1] = -1;
	}

	/**
	 * 设置当前正在进行动画的position，防止VIEW复用导致的显示问题
	 * 
	 * @param expandPos
	 * @param collapsePos
	 */
	private static void setPositions(int expandPos, int collapsePos) {
		
		// Any negative input becomes -1, so isAnimating and isIdle compare against a single
		// marker.
		if (expandPos >= 0) {
			animatingPositions[0] = expandPos;
		} else {
			animatingPositions[0] = -1;
		}
		if (collapsePos >= 0) {
			animatingPositions[1] = collapsePos;
		} else {
			animatingPositions[1] = -1;
		}
	}

	/**
	 * 获取指定条目的view
	 * 
	 * @param listView
	 * @param position
	 */
	private static View getChildViewAt(ListView listView, int position) {
		
		// Converts an adapter position into a child index; firstVisPos is the adapter position of
		// child 0. Example: with first visible position 0 and one header, firstVisPos is -1, so
		// position 0 maps to child 1, just below the header.
		int firstVisPos = listView.getFirstVisiblePosition()
				- listView.getHeaderViewsCount();
		int wantedChild = position - firstVisPos;
		// 不在展示范围内
		if (wantedChild < 0 || wantedChild >= listView.getChildCount()) {
			return null;
		}
		View wantedView = listView.getChildAt(wantedChild);
		return wantedView;
	}

	/**
	 * 展开收缩的动画类
	 */
	public static class ExpandAnimation extends Animation {
		
		/**
		 * Fixed for this animation and compared with the static record on each frame to tell
		 * whether this animation is still the current one.
		 */
		private int expandPos = -1; // 需要展开的位置
		private int lastPos = -1;
		/**
		 * Set after the first frame at 1.0, so the end-of-animation work and the per-frame scroll
		 * stop after that.
		 */
		private boolean animationDone = false; // 是否结束

		/**
		 * Null when the row is off screen or lacks the id; then each frame only updates
		 * animationDone.
		 */
		private View expandView; // 展开或伸缩的view

		/**
		 * 列表高度，item底部位置，item高度，展开View的布局高度
		 */
		private int listHeight, itemBottom, itemHeight, expandHeight;
		/**
		 * Written into the sub-view's tag every frame: true only during growing frames of the
		 * recorded position, false after the end.
		 */
		private boolean visible = false; // 是否可见
		/**
		 * The sub-view's own params object, so changing its height and calling requestLayout
		 * resizes the view. The cast requires the parent to be a LinearLayout.
		 */
		private LinearLayout.LayoutParams layoutParams;
		private ListView listView;
		private int expandViewId; // 当前需要展开或缩进的view

		public ExpandAnimation(int expandPos, ListView listView,
				int expandViewId) {
			
			setDuration(200);
			this.expandViewId = expandViewId;
			// 折叠位置和展开位置
			this.expandPos = expandPos;

			this.listView = listView;
			KGCommonApplication.getContext().getResources();
			// Sizes are captured once here, so a layout change during the 200 ms does not reach
			// the scroll math.
			listHeight = this.listView.getHeight();

			if (expandPos >= 0) {
				View expandListItem = getChildViewAt(this.listView, expandPos);
				if (expandListItem != null) {
					// 列表底部距离
					itemBottom = expandListItem.getBottom();

					itemHeight = expandListItem.getHeight();
					expandView = expandListItem.findViewById(expandViewId);
					if (expandView != null) {
						// Hidden first so the row shows collapsed until the first frame;
						// expandHeight below is the declared height the frames grow toward.
						expandView.setVisibility(View.GONE);
						layoutParams = (LinearLayout.LayoutParams) expandView
								.getLayoutParams();
						expandHeight = layoutParams.height;
					}
				}

			}
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// On frames before the end, height = expandHeight × fraction; for example, 300 px at
			// 0.5 gives 150 px. Visibility is decided anew each frame, so if expand() has since
			// recorded another position, this animation keeps its view GONE.
			if (interpolatedTime < 1.0f) {
				if (expandView != null) {
					if (isAnimating(expandPos)) {
						Logger.debug("AnimationKG", "applyTransformation < 1.0f VISIBLE" + expandPos);
						expandView.setVisibility(View.VISIBLE); // 从不可见到可见开始为可见
						visible = true;
					} else {
						Logger.debug("AnimationKG", "applyTransformation < 1.0f  GONE" + expandPos);
						expandView.setVisibility(View.GONE);
						visible = false;
					}

					layoutParams.height = (int) (expandHeight * interpolatedTime); // 动画进行时需要改变的高度
					expandView.requestLayout();
				}
			} else {
				// The guard makes the restore-and-reset run once even if another frame at 1.0
				// arrives.
				if (!animationDone) {
					if (expandView != null) {
						layoutParams.height = expandHeight;
						if (isAnimating(expandPos)) {
							expandView.setVisibility(View.VISIBLE);
							Logger.debug("AnimationKG", "applyTransformation mAnimationDoneAlready VISIBLE" + expandPos);
							// Only the animation that still owns the recorded position clears it,
							// so an older animation cannot wipe a newer one's marker.
							reset();
						} else {
							expandView.setVisibility(View.GONE);
							Logger.debug("AnimationKG", "applyTransformation mAnimationDoneAlready GONE" + expandPos);
						}

						visible = false;
						expandView.requestLayout();
					}
					animationDone = true;
				}
			}

			if (expandView != null)
				expandView.setTag(visible);
			if (expandView != null && !animationDone) {
				// Scrolls only when the grown row would pass the list bottom, pinning its top at
				// listHeight − (itemHeight + expandHeight); for example, a list of 800 with an
				// item of 100 and a sub-view of 200 gives 500. The two named ids subtract 111 dp
				// or 55 dp inside the brackets, which moves the row lower by that amount. Adding
				// the header count turns expandPos back into a ListView position.
				if (itemBottom + expandHeight > listHeight) {
					if (expandViewId == R.id.ringtone_call_line_second_ll) {
						listView.setSelectionFromTop(expandPos + listView.getHeaderViewsCount(),listHeight - (itemHeight + expandHeight - ToastUtil.dip2px(KGCommonApplication.getContext(), 111.0F)));
					} else if (expandViewId == R.id.ringtone_sms_line_second_ll) {
						listView.setSelectionFromTop(expandPos + listView.getHeaderViewsCount(),listHeight - (itemHeight + expandHeight - ToastUtil.dip2px(KGCommonApplication.getContext(), 55.0F)));
					} else {
						listView.setSelectionFromTop(expandPos + listView.getHeaderViewsCount(),listHeight - (itemHeight + expandHeight));
					}
				}
			}
		}

		/**
		 * 滚动列表使展开的view可见
		 */
		public void scrollToExpanded() {
			// Same scroll rule as the per-frame one, applied once with the full expanded height;
			// only the pre-API-11 path calls it.
			if (expandView != null) {
				if (itemBottom + expandHeight > listHeight) {
					if (expandViewId == R.id.ringtone_call_line_second_ll) {
						listView.setSelectionFromTop(expandPos + listView.getHeaderViewsCount(),listHeight - (itemHeight + expandHeight - ToastUtil.dip2px(KGCommonApplication.getContext(), 111.0F)));
					} else if (expandViewId == R.id.ringtone_sms_line_second_ll) {
						listView.setSelectionFromTop(expandPos + listView.getHeaderViewsCount(),listHeight - (itemHeight + expandHeight - ToastUtil.dip2px(KGCommonApplication.getContext(), 55.0F)));
					} else {
						listView.setSelectionFromTop(expandPos + listView.getHeaderViewsCount(),listHeight - (itemHeight + expandHeight));
					}
				}
			}

		}
	}

}
