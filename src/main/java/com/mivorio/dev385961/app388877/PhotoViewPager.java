package com.mivorio.dev385961.app388877;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** The detail screen's pager of photos. */
public class PhotoViewPager extends ViewPager {

	/** The photo view of the current page; cleared when another page is selected. */
	View activeView;

	public PhotoViewPager(Context context) {
		super(context);
	}

	public PhotoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
