package huu.phong.karaokeonline.listener;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class ScrollListener extends RecyclerView.OnScrollListener{
    // The total number of items in the dataset after the last load
    private int previousCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean mLoading = true;
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private static final int VISIBLE_THRESHOLD = 5;
    private boolean mTop = false;
    private LinearLayoutManager mLayoutManager;

    public abstract void onLoadMore();
    public abstract boolean isLoadMore();

    public ScrollListener(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    public ScrollListener(LinearLayoutManager layoutManager, boolean isTop) {
        mLayoutManager = layoutManager;
        mTop = isTop;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int visibleItem;
        // In top mode the first visible position is tracked, for lists that load older items
        // upward. Otherwise the last visible position is tracked.
        int totalItemCount = mLayoutManager.getItemCount();
        if (mTop) {
            visibleItem = mLayoutManager.findFirstVisibleItemPosition();
        } else {
            visibleItem = mLayoutManager.findLastVisibleItemPosition();
        }
        // A shrunken list, such as after a clear, resets the baseline so the next growth is
        // detected.
        if (totalItemCount < previousCount) {
            this.previousCount = 0;
        }
        // Loading clears only when the count grows by more than 5 past the baseline. Example: a
        // baseline of 20 needs 26 or more items. A smaller page leaves mLoading true until
        // setLoading(false) is called.
        if (mLoading && (totalItemCount > previousCount + VISIBLE_THRESHOLD)) {
            mLoading = false;
            previousCount = totalItemCount;
        }

        if (isLoadMore() && !mLoading) {
            if (mTop) {
                if (visibleItem < VISIBLE_THRESHOLD) {
                    mLoading = true;
                    onLoadMore();
                }
            } else {
                // Example: with 20 items, a last visible position of 15 or more triggers.
                if (visibleItem + VISIBLE_THRESHOLD > totalItemCount) {
                    mLoading = true;
                    onLoadMore();
                }
            }

        }
    }

    public void resetState() {
        this.mLoading = true;
        this.previousCount = 0;
    }

    public void setLoading (boolean value) {
        mLoading = value;
    }
}
