/*
 * Lets an AbsListView scroll listener, such as Glide's ListPreloader, follow a RecyclerView by
 * translating its callbacks, always passing null for the list view. Scroll states are mapped one
 * to one, and each scroll reports the first visible position, the visible count and the total
 * count only when one of them has changed since the last report.
 */
package app.gallery;

import android.widget.AbsListView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class ScrollListenerAdapter extends RecyclerView.OnScrollListener {
    public final AbsListView.OnScrollListener listener;
    /**
     * These start at NO_POSITION (-1) so the first onScrolled always differs and reports.
     */
    public int firstVisible = RecyclerView.NO_POSITION;
    public int visibleCount = RecyclerView.NO_POSITION;
    public int totalCount = RecyclerView.NO_POSITION;

    public ScrollListenerAdapter(AbsListView.OnScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        int absListViewState;

        // An unknown state stays Integer.MIN_VALUE and is still passed on.
        absListViewState = Integer.MIN_VALUE;
        switch(newState) {
            case RecyclerView.SCROLL_STATE_DRAGGING:
                absListViewState = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
                break;
            case RecyclerView.SCROLL_STATE_IDLE:
                absListViewState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                absListViewState = AbsListView.OnScrollListener.SCROLL_STATE_FLING;
                break;
        }
        listener.onScrollStateChanged(null, absListViewState);
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        // The layout manager must be a LinearLayoutManager or a subclass, or the cast throws.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        final int tmpFirstVisible = layoutManager.findFirstVisibleItemPosition();
        // Last minus first: visible rows 3 to 7 give a count of 4.
        final int tmpVisibleCount = Math.abs(tmpFirstVisible - layoutManager.findLastVisibleItemPosition());
        final int tmpTotalCount = recyclerView.getAdapter().getItemCount();

        if (tmpFirstVisible != firstVisible
                || tmpVisibleCount != visibleCount
                || tmpTotalCount != totalCount)
        {
            this.listener.onScroll(null, tmpFirstVisible, tmpVisibleCount, tmpTotalCount);
            firstVisible = tmpFirstVisible;
            visibleCount = tmpVisibleCount;
            totalCount = tmpTotalCount;
        }
    }
}
