/*
 * One pagination cycle is tracked by two fields: loading says a page has been asked for, and
 * previousTotal is the item count seen when the last one arrived. Each scroll event first ends the
 * wait if the adapter has grown, then asks for the next page when the last items come within
 * VISIBLE_THRESHOLD of the screen.
 */
package com.telralin.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled near its end. Page 1 is the one the screen
 * loads itself, so the first onLoadMore gets 2. No new page is asked for until the list has grown.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

	private static final int VISIBLE_THRESHOLD = 5;

	private final LinearLayoutManager linearLayoutManager;
	private int previousTotal = 0;
	/**
	 * Starts true so nothing is asked for until the adapter holds at least one item.
	 */
	private boolean loading = true;
	private int currentPage = 1;

	public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
		this.linearLayoutManager = linearLayoutManager;
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);

		int visibleItemCount = recyclerView.getChildCount();
		int totalItemCount = linearLayoutManager.getItemCount();
		int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

		if (loading && totalItemCount > previousTotal) {
			loading = false;
			previousTotal = totalItemCount;
		}
		// Example: 20 items, 10 on screen, first visible at position 6: 20 - 10 = 10 <= 6 + 5 =
		// 11, so page 2 is asked for. A page that adds no items leaves loading true, and no
		// further page is asked for.
		if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + VISIBLE_THRESHOLD)) {
			currentPage++;
			onLoadMore(currentPage);
			loading = true;
		}
	}

	public abstract void onLoadMore(int current_page);
}
