/*
 * Binds the base list wrapper to a ListView found in its inflated layout, and can snap scrolling
 * so that one item settles at a time. initAttrs picks the layout resource, and initAbsListView
 * finds the list in it and copies the divider, padding, selector and scrollbar settings onto it.
 * setAdapter and clear act on that inner list. When setSingleScroll(true) is set,
 * dispatchTouchEvent records the gesture with a VelocityTracker and, on release, smooth-scrolls to
 * the current or the next item before passing the event on.
 */
package com.brabevel.lunchkaki.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brabevel.lunchkaki.R;

/**
 * ListView wrapper with optional single-item scrolling.
 * <p/>
 * If you set an adapter, is automatically set to the internal ListView.
 */
public class SuperListViewNoScroll extends BaseSuperAbsListview {


	public SuperListViewNoScroll(Context context) {
		super(context);
	}

	public SuperListViewNoScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SuperListViewNoScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	public ListView getList() {
		return (ListView) mList;
	}

	@Override
	protected void initAttrs(AttributeSet attrs) {
		super.initAttrs(attrs);
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.superlistview);
		try {
			// Falls back to view_progress_listview when the attribute is not set; the TypedArray
			// is recycled in finally even if reading throws.
			mSuperListViewMainLayout = a.getResourceId(
					R.styleable.superlistview_superlv_mainLayoutID,
					R.layout.view_progress_listview);
		} finally {
			a.recycle();
		}
	}

	@Override
	protected void initAbsListView(View v) {
		//Assume ListView
		View viewList =  v.findViewById(android.R.id.list);
		// The view with id android.R.id.list must be a ListView; a missing view also fails this
		// check and throws.
		if (!(viewList instanceof ListView)) {
			throw new IllegalArgumentException("SuperListView works with a List!");
		}

		mList = (ListView) viewList;

		if (mList != null) {
			mList.setClipToPadding(mClipToPadding);
			getList().setDivider(new ColorDrawable(mDivider));
			getList().setDividerHeight((int) mDividerHeight);
			mList.setOnScrollListener(this);
			if (mSelector != 0) {
				mList.setSelector(mSelector);
			}
			// A padding of -1 means no single padding was set, so the four per-side values are
			// applied instead.
			if (mPadding != -1.0f) {
				mList.setPadding(mPadding, mPadding, mPadding, mPadding);
			} else {
				mList.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
			}

			if (mScrollbarStyle != -1) {
				mList.setScrollBarStyle(mScrollbarStyle);
			}
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		getList().setAdapter(adapter);
		super.setAdapter(adapter);
	}

	/**
	 * Clean adapter
	 */
	@Override
	public void clear() {
		getList().setAdapter(null);
	}
	private float mStartY;
	private VelocityTracker mVelocity = null;
	/**
	 * With both thresholds at 0, any nonzero movement counts as a drag, and any nonzero speed as a
	 * fling.
	 */
	private final float mEscapeVelocity = 0;
	private final int mMinDistanceMoved = 0;

	private boolean mSingleScroll = false;

	public void setSingleScroll(boolean singleScroll) {
		mSingleScroll = singleScroll;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {		
			if (mSingleScroll) {
				if (mVelocity == null) {
					mVelocity = VelocityTracker.obtain();
				}
			}
			// ACTION_DOWN only records the start Y and returns; no movement is added to the
			// tracker for it.
			mStartY = ev.getY();
			return super.dispatchTouchEvent(ev);
		}
		final ListView list = getList();
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (mVelocity != null) {
				// Snap to a single item depending on drag direction and velocity
				if (Math.abs(ev.getY() - mStartY) > mMinDistanceMoved) {
					// The unit 2000 gives pixels per two seconds; only the sign and the comparison
					// with mEscapeVelocity matter here.
					mVelocity.computeCurrentVelocity(2000);
					final float yvel = mVelocity.getYVelocity();
					// Finger moved down: a positive velocity keeps the first visible item,
					// otherwise the first child's bottom decides. E.g. with a height of 800, a
					// bottom at 500 keeps that item, and a bottom at 300 moves to the next one.
					if (ev.getY() > mStartY) {
						if (yvel > mEscapeVelocity) {         	
							list.smoothScrollToPosition(getFirstVisiblePosition());
						} else { 
							final View first = getChildAt(0);
							if (first != null) {
								if (first.getBottom() >= getHeight()/2) {
									list.smoothScrollToPosition(list.getFirstVisiblePosition());   
								} else {
									list.smoothScrollToPosition(list.getFirstVisiblePosition() + 1);
								}
							}
						}
					} else {
						// Finger moved up: any nonzero velocity goes to the next item, and at zero
						// the second child's top is compared with half the height.
						if (yvel < -mEscapeVelocity || yvel > mEscapeVelocity) {
							list.smoothScrollToPosition(list.getFirstVisiblePosition() + 1);
						} else {
							final View second = getChildAt(1);
							if (second != null) {
								if (second.getTop() <= getHeight()/2) {
									list.smoothScrollToPosition(list.getFirstVisiblePosition() + 1);        
								} else {
									list.smoothScrollToPosition(list.getFirstVisiblePosition());         
								}
							}
						}
					}
				}  
				// The tracker is released at the end of each gesture and cleared, so the next
				// gesture starts a fresh one.
				mVelocity.recycle();		
			}
			mVelocity = null;
			if (!mSingleScroll)
				return super.dispatchTouchEvent(ev);
			if (Math.abs(ev.getY() - mStartY) > mMinDistanceMoved) {
				return super.dispatchTouchEvent(ev);
			}
		}
		// Events reaching here obtain a tracker if none exists yet, which resets the start Y, and
		// then feed the event to it.
		if (mSingleScroll) {
			if (mVelocity == null) {
				mVelocity = VelocityTracker.obtain();
				mStartY = ev.getY();
			}
			mVelocity.addMovement(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}
