/*
 * A ListView with paged loading, a footer progress view and an optional header drawn on top of the
 * rows. It is its own scroll listener. onScroll records whether the last row is visible and the
 * PageLoadListener has another page. When scrolling then goes idle or flings, onScrollStateChanged
 * increments pageIndex and requests that page unless the progress footer is flagged visible. The
 * header is measured, laid out at the top-left and drawn after the children, and touches inside
 * its bounds are taken by onTouchEvent. Any touch movement hides an active soft keyboard.
 */
package com.zaltatro.ringtone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.widget.LoadingImageView;

public class XXListView extends ListView implements AbsListView.OnScrollListener {
  private LayoutInflater inflater;
  private LinearLayout loadingLayout;
  private InputMethodManager inputMethodManager;

  private PageLoadListener pageLoadListener;
  private OnScrollListener scrollStateListener;

  /**
   * Reset on every onScroll call; true only while the end of the list is visible and the listener
   * reports another page.
   */
  private Boolean hasMore = false;
  /**
   * Starts at 1 and is incremented before each onPageLoad, so the first automatic request asks for
   * page 2.
   */
  public int pageIndex = 1;
  private int pageSize = 20;

  private String loadMessage = "正在努力加载数据";
  private TextView progressInfo;

  /**
   * While true, reaching the end requests no page; only setProggressBarVisible(Boolean) changes
   * it.
   */
  private boolean progressBarVisible = false;

  public interface PageLoadListener {
    void onPageLoad(int pageSize, int pageIndex);

    /**
     * Asked during scrolling only when the last row is visible; its answer decides whether the
     * next settled scroll state loads a page.
     */
    boolean hasNextPage();
  }

  public XXListView(Context context) {
    super(context);
    init(context);
  }

  public XXListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {

    // 去掉滚动条的淡入效果
    this.setFadingEdgeLength(0);

    // 添加键盘控制
    inputMethodManager = (InputMethodManager) getContext().getSystemService(
        Context.INPUT_METHOD_SERVICE);

    this.setCacheColorHint(Color.TRANSPARENT);

    inflater = LayoutInflater.from(context);
    loadingLayout = (LinearLayout) inflater.inflate(
        R.layout.loading_layout2, null);

     progressInfo = (TextView)loadingLayout.findViewById(R.id.progress_info);
    
    // The list listens to itself; outside listeners go through setonScrollState, since calling
    // setOnScrollListener directly would replace the paging logic.
    this.setOnScrollListener(this);
  }

  /**
   * 设置每页大小
   */
  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  /**
   * 获取每页大小
   */
  public int getPageSize() {
    return this.pageSize;
  }

  /**
   * 设置loadMessage消息
   */
  public void setLoadMessage(String msg) {
    this.loadMessage = msg;
    if (progressInfo != null)
      progressInfo.setText(msg);
  }

  /**
   * 设置当前页码
   */
  public void setPageIndex(int pageIndex) {
    this.pageIndex = pageIndex;
  }

  /**
   * 获取当前页码
   */
  public int getPageIndex() {
    return this.pageIndex;
  }

  @Override
  public void setAdapter(ListAdapter adapter) {
    // The footer is added before super.setAdapter because older Android versions require footers
    // to be added before the adapter is set.
    setOnScrollListener(this);
    ensureFooterView();
    super.setAdapter(adapter);
  }

  public void setonScrollState(OnScrollListener onScrollListener) {
    this.scrollStateListener = onScrollListener;
  }

  /**
   * A fling counts as settled just like idle, so a page can be requested as soon as a fling
   * starts.
   */
  private boolean isIdleScrollState(int scrollState) {
    boolean flag = false;
    if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
      flag = true;
    } else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
      flag = true;
    }
    return flag;
  }

  private ScrollPositionListener headScrollListener = null;

  public ScrollPositionListener getScrollListener() {
    return headScrollListener;
  }

  public void setScrollListener(ScrollPositionListener mScrollListener) {
    this.headScrollListener = mScrollListener;
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem,
      int visibleItemCount, int totalItemCount) {

    hasMore = false;

    // One past the last visible position; first 15 plus 5 visible gives 20, which against a total
    // of 20 marks the end as reached. The total includes the footer row.
    int lastItemId = firstVisibleItem + visibleItemCount;
    if (pageLoadListener != null) {
      // The header position is reported only when a PageLoadListener is also set.
      if (headScrollListener != null) {
        headScrollListener.onScrollPosition(getHeadViewScrollX(),
            getHeadViewScrollY());
      }
      if (lastItemId >= totalItemCount) {
        hasMore = pageLoadListener.hasNextPage();
        if (!pageLoadListener.hasNextPage() && lastItemId > 0) {
        }
      }
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {

    if (scrollStateListener != null) {
      scrollStateListener.onScrollStateChanged(view, scrollState);
    }

    // hasMore comes from the latest onScroll, so a page is requested only if the end was visible
    // when scrolling settled.
    if (hasMore && isIdleScrollState(scrollState)) {
      if (pageLoadListener != null && !progressBarVisible) {
        pageIndex = pageIndex + 1;
        pageLoadListener.onPageLoad(pageSize, pageIndex);
      }
    }
  }

  @Override
  public void setSelection(int position) {
    super.setSelection(position);
  }

  public void setProggressBarVisible(Boolean isVisible) {
    try {
      this.progressBarVisible = isVisible;
      if (loadingLayout != null) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        if (isVisible && this.getAdapter() != null) {
          // Selecting the adapter count moves to the end of the list so the newly shown footer
          // comes into view.
          this.setSelection(this.getAdapter().getCount());
        }
        loadingLayout.setVisibility(visibility);
      }
    } catch (Exception e) {
    } catch (Error e) {
    }
  }

  /**
   * Shows the footer as a final message: the text appears and the loading image is stopped and
   * hidden. Unlike the Boolean overload it leaves progressBarVisible unchanged, so page requests
   * remain possible.
   */
  public void setProggressBarVisible(String msg) {
    try {
      if (loadingLayout != null) {
        loadingLayout.setVisibility(View.VISIBLE);
        progressInfo.setText(msg);
        progressInfo.setVisibility(View.VISIBLE);
        LoadingImageView pb = (LoadingImageView) loadingLayout
            .findViewById(R.id.scanning_img);
        pb.clearAnimation();
        pb.setVisibility(View.GONE);
      }
    } catch (Exception e) {
    } catch (Error e) {
    }
  }

  private void ensureFooterView() {

    // Adds the footer only while the list has no footer at all, so repeated setAdapter calls never
    // add it twice; it starts hidden.
    if (this.getFooterViewsCount() == 0) {
      loadingLayout.setVisibility(View.GONE);
      this.addFooterView(loadingLayout);
    }
  }

  public void setOnPageLoadListener(PageLoadListener pageLoadListener) {
    this.pageLoadListener = pageLoadListener;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    boolean res = false;
    int action = ev.getAction();
    if (action == MotionEvent.ACTION_MOVE && inputMethodManager.isActive()) {
      inputMethodManager.hideSoftInputFromWindow(
          getApplicationWindowToken(), 0);
    }

    // Header touches are handled here only while the header is visible, and they never reach the
    // rows beneath it.
    if (headerViewVisible) {
      switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        downX = ev.getX();
        downY = ev.getY();
        // Returning true without calling super keeps the list from starting a scroll or row press
        // for a down inside the header bounds.
        if (downX <= headerWidth && downY <= headerHeight) {
          return true;
        }
        break;
      }
      case MotionEvent.ACTION_UP: {
        float x = ev.getX();
        float y = ev.getY();
        float gapX = Math.abs(x - downX);
        float gapY = Math.abs(y - downY);

        // An up inside the header that moved no more than the header's own width and height counts
        // as a tap on it; the list never sees this up event.
        if (x <= headerWidth && y <= headerHeight && gapX <= headerWidth
            && gapY <= headerHeight) {
          if (headerView != null) {
            handleHeaderClick(ev);
          }
          return res;
        }
        break;
      }
      }
    }
    
    res = super.onTouchEvent(ev);

    return res;
  }

  private float downX;
  private float downY;

  private void handleHeaderClick(MotionEvent ev) {
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    // Drawn after the list's children so the header covers the rows beneath it.
    if (headerView != null && headerViewVisible) {
      drawChild(canvas, headerView, getDrawingTime());
    }
  }

  private ViewGroup headerView;

  public void setHeaderView(ViewGroup view) {
    headerView = view;
    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    view.setLayoutParams(layoutParams);

    for (int index = 0; index < headerView.getChildCount(); ++index) {
    }
    if (headerView != null) {
      setFadingEdgeLength(0);
    }
    // The layout request makes onMeasure and onLayout size and place the new header.
    this.requestLayout();
  }

  private int headerWidth;
  private int headerHeight;

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (headerView != null) {
      // The header is not a child of the list, so it is measured here with the list's own specs,
      // and its size is kept for layout and touch hit tests.
      measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
      headerWidth = headerView.getMeasuredWidth();
      headerHeight = headerView.getMeasuredHeight();
      for (int index = 0; index < headerView.getChildCount(); ++index) {
        measureChild(headerView.getChildAt(index), widthMeasureSpec,
            heightMeasureSpec);
      }
    }
  }

  private boolean headerViewVisible = false;

  public void setHeaderViewVisible(boolean mHeaderViewVisible) {
    this.headerViewVisible = mHeaderViewVisible;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right,
      int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    if (headerView != null && this.getAdapter() != null) {
      // Placed at the list's top-left corner at its measured size, but only once an adapter is
      // set.
      headerView.layout(0, 0, headerWidth, headerHeight);
    }
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
  }

  private boolean interceptTouchFlag = false;

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {

    // While the flag is set the list never intercepts touches and leaves them to its children.
    if (interceptTouchFlag) {
      return false;
    } else {
      return super.onInterceptTouchEvent(ev);
    }
  }

  public void setInterceptTouchEventFlag(boolean interceptFlag) {
    this.interceptTouchFlag = interceptFlag;
  }

   protected int getHeadViewScrollX() {
   int gx = 0;
   if (this.headerView != null) {
   // Right edge of the header, never below 0, and 0 when no header is set.
   gx = Math.max(0, this.headerView.getRight());
   }
   return gx;
   }

   protected int getHeadViewScrollY() {
     return getHeadViewScrollTest();
   }
  
   protected int getHeadViewScrollTest(){
     int gy = 0;
     if (this.headerView != null) {
       gy = Math.max(0, this.headerView.getBottom());
       // Once the first row has scrolled off, the header is reported with a bottom of 0, as if
       // fully hidden.
       if(this.getFirstVisiblePosition()>0){
         gy = 0;
       }
     }
     return gy;
   }
}
