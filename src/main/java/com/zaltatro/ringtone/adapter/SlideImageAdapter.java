/*
 * Pager adapter over a prebuilt list of page views. instantiateItem attaches the view at a
 * position through addPage and returns that view as the page key. isViewFromObject matches by
 * identity, and destroyItem detaches the view again.
 */
package com.zaltatro.ringtone.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

public class SlideImageAdapter extends PagerAdapter {
	private ArrayList<View> views = new ArrayList<View>();

	@Override
	public Object instantiateItem(View container, int position) {
		return addPage(container, position);
	}

	/**
	 * 构造函数
	 */
	public SlideImageAdapter(Context mContext, ArrayList<View> viewArrayList) {
		// The list is kept by reference, so later changes need notifyDataSetChanged.
		this.views = viewArrayList;
	}

	/**
	 * 获取页面的数量
	 */
	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	@Override
	public int getItemPosition(Object object) {
		// The default answer keeps existing pages in place on notifyDataSetChanged.
		return super.getItemPosition(object);
	}

	/**
	 * 本函数用于删除一页
	 * */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(views.get(position));
	}

	/**
	 * 本函数用于添加一页
	 * */
	public View addPage(View container, int position) {
		((ViewPager) container).addView(views.get(position));
		// The returned view is the key that isViewFromObject compares against.
		return views.get(position);
	}
}
