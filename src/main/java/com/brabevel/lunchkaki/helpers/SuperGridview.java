/*
 * Inflates the layout named by the superlv_mainLayoutID attribute, falling back to
 * view_progress_gridview, then takes its list from the view with android.R.id.list.
 */
package com.brabevel.lunchkaki.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.brabevel.lunchkaki.R;

/**
 * GridView form of BaseSuperAbsListview (main layout view_progress_gridview, 3 columns).
 */
public class SuperGridview extends BaseSuperAbsListview {

	public SuperGridview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initAttrs(AttributeSet attrs) {
		// The base class reads its own attributes first; the layout id is then overridden here.
		super.initAttrs(attrs);
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.superlistview);
		mSuperListViewMainLayout = a.getResourceId(R.styleable.superlistview_superlv_mainLayoutID, R.layout.view_progress_gridview);
		a.recycle();
	}

	@Override
	protected void initAbsListView(View v) {
		// The layout must contain a view with android.R.id.list, or mList stays null.
		mList = v.findViewById(android.R.id.list);
	}
}
