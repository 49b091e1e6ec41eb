/*
 * Abstract scroll listener that calls onLoadMore when a downward scroll brings the viewport within
 * 200 dp of the content's end, if isLoadMore allows it.
 */
package huu.phong.karaokeonline.listener;

import android.support.v7.widget.RecyclerView;

import huu.phong.karaokeonline.tools.Utils;

public abstract class MessageScrollListener extends RecyclerView.OnScrollListener{
    private final static int PIXEL_THRESHOLD = Utils.convertDpToPixel(200);

    public abstract void onLoadMore();

    public abstract boolean isLoadMore();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy > 0 && isLoadMore()) {
            // If 200 dp converts to 600 px, an offset of 1000 with an extent of 800 and a range of
            // 2300 triggers, because 2400 ≥ 2300. It fires again on every further qualifying
            // scroll event.
            if (recyclerView.computeVerticalScrollOffset() + PIXEL_THRESHOLD +
                    recyclerView.computeVerticalScrollExtent() >=
                    recyclerView.computeVerticalScrollRange()) {
                onLoadMore();
            }
        }
    }

}
