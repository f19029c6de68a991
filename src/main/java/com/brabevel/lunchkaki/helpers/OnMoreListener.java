package com.brabevel.lunchkaki.helpers;

/**
 * A custom interface that is used to trigger an action in whatever calls is implementing it.
 * The purpose of this interface is to use it when reaching the end of the Recycler View.
 * This applies to loading more results after reaching the end of the page.
 */
public interface OnMoreListener {
    /**
     * Custom method to load more results or code that must be triggered
     * when reaching the end of the RecyclerView.
     */
    void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition);

}
