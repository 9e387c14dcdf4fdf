/*
 * Requests more pages as a grid scrolls toward its end. Subclasses implement onLoadMore; each
 * scroll callback compares the adapter's item count with the count recorded when the last load
 * finished. Once new items have arrived, it asks for the next page when the last visible item is
 * within ten items of the end. The loading flag blocks repeat requests until the item count grows.
 */
package com.telbeza.chess.view;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    public static String TAG = EndlessScrollListener.class.getSimpleName();

    private int previousTotalItemCount = 0;
    /**
     * Starts true so the first batch of items only records its count instead of triggering a load.
     */
    private boolean loading = true;
    private int visibleThreshold = 10;
    /**
     * Page 1 counts as already loaded, so the first request is for page 2.
     */
    private int currentPage = 1;

    int firstVisibleItem;
    int visibleItemCount;
    int totalItemCount;

    private GridLayoutManager layoutManager;

    public EndlessScrollListener(GridLayoutManager gridLayoutManager) {
        layoutManager = gridLayoutManager;
    }

    public abstract void onLoadMore(int page);

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        visibleItemCount = recyclerView.getChildCount();

        // Item count of the adapter attached to the layout manager's RecyclerView
        // With no adapter, the count is 0.
        totalItemCount = layoutManager.getItemCount();
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        // A rise in item count ends the pending load; if a load adds no items, the count never
        // rises and no further pages are requested.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // Example: 50 items, 12 visible, first visible at 30 gives 38 <= 40, so the next page is
        // requested.
        if (!loading && (totalItemCount - visibleItemCount)
                <= (firstVisibleItem + visibleThreshold)) {
            // End has been reached
            currentPage++;

            onLoadMore(currentPage);

            // Blocks further requests until a later scroll sees the count rise.
            loading = true;
        }
    }
}
