/*
 * A frame layout that inflates a main layout holding a SwipeRefreshLayout and view stubs, then
 * lets a subclass create the AbsListView in initAbsListView. Until setAdapter is called only the
 * progress view shows. After that, a DataSetObserver on the adapter switches between the list and
 * the empty view on each change and stops the refresh spinner. Scrolling near the end calls the
 * OnMoreListener once per load; the flag that blocks repeat calls is cleared by the next data
 * change or by hideMoreProgress. Pull-to-refresh stays disabled until setRefreshListener.
 */
package com.brabevel.lunchkaki.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brabevel.lunchkaki.R;

/**
 * A list inside a pull-to-refresh layout, with a progress view, an empty view and a "more" progress at the bottom.
 */
public abstract class BaseSuperAbsListview extends FrameLayout implements AbsListView.OnScrollListener {

	/**
	 * The subclass must set this in initAbsListView; the constructor configures it right after
	 * that call.
	 */
	protected AbsListView mList;
	protected int mSuperListViewMainLayout;
	protected boolean mClipToPadding;
	protected int mDivider;
	protected float mDividerHeight;
	protected int mSelector;
	protected int mPadding;
	protected int mPaddingTop, mPaddingBottom, mPaddingLeft, mPaddingRight;
	protected int mScrollbarStyle;

	private int mEmptyId, mMoreProgressId, mProgressId;
	private View mEmpty, mMoreProgress, mProgress;
	private SwipeRefreshLayout mPtrLayout;
	private ListAdapter mAdapter;
	private OnMoreListener mOnMoreListener;
	/**
	 * The number of rows still below the last visible one at which the next page is requested.
	 */
	private int mItemLeftToLoadMore;
	/**
	 * True from the request for more rows until the data changes or hideMoreProgress runs.
	 */
	private boolean mLoadingMore;
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// New data ends the load, so a later scroll may ask for more; onInvalidated leaves the
			// flag as it is.
			mLoadingMore = false;
			updateViews();
		}

		@Override
		public void onInvalidated() {
			updateViews();
		}
	};

	public BaseSuperAbsListview(Context context) {
		this(context, null);
	}

	public BaseSuperAbsListview(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BaseSuperAbsListview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Must run before the inflate, because it supplies the main layout id and the stub
		// layouts.
		initAttrs(attrs);
		// With this as root, the inflated children attach to this frame and v is this view itself.
		View v = LayoutInflater.from(context).inflate(mSuperListViewMainLayout, this);
		mPtrLayout = v.findViewById(R.id.ptr_layout);
		// Disabled until setRefreshListener, so pulling does nothing without a listener.
		mPtrLayout.setEnabled(false);
		mProgress = inflateStub(android.R.id.progress, mProgressId);
		// Shown from construction until the first updateViews.
		mProgress.setVisibility(VISIBLE);
		mMoreProgress = inflateStub(R.id.more_progress, mMoreProgressId);
		// The empty view exists only when the attribute is given; otherwise mEmpty stays null and
		// updateViews skips it.
		if (mEmptyId != 0) mEmpty = inflateStub(R.id.empty, mEmptyId);
		initAbsListView(v);
		// Hidden until an adapter with rows arrives.
		mList.setVisibility(GONE);
		mList.setOnScrollListener(this);
		mList.setClipToPadding(mClipToPadding);
		if (mSelector != 0) mList.setSelector(mSelector);
		// -1 means no overall padding was given, so the four per-side values are used instead
		// (each 0 by default).
		if (mPadding != -1) mList.setPadding(mPadding, mPadding, mPadding, mPadding);
		else mList.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
		// -1 keeps the list's own scrollbar style.
		if (mScrollbarStyle != -1) mList.setScrollBarStyle(mScrollbarStyle);
	}

	/**
	 * Replaces the stub with the given layout and returns that view hidden; a stub inflates only
	 * once, so each id is used once in the constructor.
	 */
	private View inflateStub(int id, int layout) {
		ViewStub stub = findViewById(id);
		stub.setLayoutResource(layout);
		View v = stub.inflate();
		v.setVisibility(GONE);
		return v;
	}

	protected void initAttrs(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.superlistview);
		try {
			mClipToPadding = a.getBoolean(R.styleable.superlistview_superlv__listClipToPadding, false);
			mDivider = a.getColor(R.styleable.superlistview_superlv__listDivider, 0);
			mDividerHeight = a.getDimension(R.styleable.superlistview_superlv__listDividerHeight, 0);
			// -1 marks the attribute as absent; see the padding choice in the constructor.
			mPadding = (int) a.getDimension(R.styleable.superlistview_superlv__listPadding, -1);
			mPaddingTop = (int) a.getDimension(R.styleable.superlistview_superlv__listPaddingTop, 0);
			mPaddingBottom = (int) a.getDimension(R.styleable.superlistview_superlv__listPaddingBottom, 0);
			mPaddingLeft = (int) a.getDimension(R.styleable.superlistview_superlv__listPaddingLeft, 0);
			mPaddingRight = (int) a.getDimension(R.styleable.superlistview_superlv__listPaddingRight, 0);
			mScrollbarStyle = a.getInt(R.styleable.superlistview_superlv__scrollbarStyle, -1);
			mSelector = a.getResourceId(R.styleable.superlistview_superlv__listSelector, 0);
			mEmptyId = a.getResourceId(R.styleable.superlistview_superlv__empty, 0);
			// Built-in layouts are used when the attributes are not set.
			mMoreProgressId = a.getResourceId(R.styleable.superlistview_superlv__moreProgress, R.layout.view_more_progress);
			mProgressId = a.getResourceId(R.styleable.superlistview_superlv__progress, R.layout.view_progress);
			mSuperListViewMainLayout = a.getResourceId(R.styleable.superlistview_superlv_mainLayoutID, R.layout.view_progress_listview);
		} finally {
			// In finally, so the TypedArray is returned even when a read throws.
			a.recycle();
		}
	}

	protected abstract void initAbsListView(View v);

	public AbsListView getList() {
		return mList;
	}

	public void setAdapter(ListAdapter adapter) {
		// Unregisters first, so an old adapter's changes no longer drive these views.
		if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		mList.setAdapter(adapter);
		if (adapter != null) adapter.registerDataSetObserver(mObserver);
		// Runs at once, so the progress view goes away even for an empty or null adapter.
		updateViews();
	}

	/** Shows the list, or the empty view while the adapter has no rows. */
	private void updateViews() {
		boolean empty = mAdapter == null || mAdapter.isEmpty();
		mProgress.setVisibility(GONE);
		mList.setVisibility(empty ? GONE : VISIBLE);
		if (mEmpty != null) mEmpty.setVisibility(empty ? VISIBLE : GONE);
		// Every data change stops a running pull-to-refresh spinner.
		mPtrLayout.setRefreshing(false);
	}

	/**
	 * Detaches the adapter from the list only; mAdapter and its observer stay registered, and the
	 * visibility is not recomputed.
	 */
	public void clear() {
		mList.setAdapter(null);
	}

	/**
	 * max is the row threshold for onScroll below.
	 */
	public void setupMoreListener(OnMoreListener onMoreListener, int max) {
		mOnMoreListener = onMoreListener;
		mItemLeftToLoadMore = max;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: first 10 and 8 visible give lastVisible 17; with 20 rows, 20 - 1 - 17 = 2 rows
		// are left, so a max of 3 triggers a load.
		int lastVisible = firstVisibleItem + visibleItemCount - 1;
		if (mOnMoreListener != null && !mLoadingMore && totalItemCount > 0
				&& totalItemCount - 1 - lastVisible <= mItemLeftToLoadMore) {
			// Set before the callback, so the many onScroll calls during one load ask only once.
			mLoadingMore = true;
			mOnMoreListener.onMoreAsked(totalItemCount, mItemLeftToLoadMore, lastVisible);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void showMoreProgress() {
		mMoreProgress.setVisibility(VISIBLE);
	}

	public void hideMoreProgress() {
		// Also lets a later scroll ask again when a load ended without changing the data.
		mLoadingMore = false;
		mMoreProgress.setVisibility(GONE);
	}

	public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
		mPtrLayout.setEnabled(true);
		mPtrLayout.setOnRefreshListener(listener);
	}

	public void setRefreshingColor(int color1, int color2, int color3, int color4) {
		mPtrLayout.setColorSchemeResources(color1, color2, color3, color4);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mList.setOnItemClickListener(listener);
	}

	public int getFirstVisiblePosition() {
		return mList.getFirstVisiblePosition();
	}
}
