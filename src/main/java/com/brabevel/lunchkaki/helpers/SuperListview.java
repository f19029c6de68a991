/*
 * Casts the inherited list to ListView and gives it a divider built from the base class's colour
 * and height.
 */
package com.brabevel.lunchkaki.helpers;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView form of BaseSuperAbsListview (main layout view_progress_listview).
 */
public class SuperListview extends BaseSuperAbsListview {

	public SuperListview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public ListView getList() {
		// The cast fails if the layout's android.R.id.list view is not a ListView.
		return (ListView) mList;
	}

	@Override
	protected void initAbsListView(View v) {
		mList = v.findViewById(android.R.id.list);
		getList().setDivider(new ColorDrawable(mDivider));
		// The height is truncated, so 1.5 becomes 1 pixel.
		getList().setDividerHeight((int) mDividerHeight);
	}
}
