/*
 * Turns taps on RecyclerView comment rows into CommentViewHolder.Listener callbacks. A
 * GestureDetector fed from onInterceptTouchEvent finds the row under a single tap. It then
 * searches that row's view tree for a shown view containing the tap's screen point and dispatches
 * on that view's id, passing the row's adapter position. A long press opens the popup for a row
 * whose commentMore view is visible. Touches are never consumed, so the list still scrolls and row
 * views still get their own events.
 */
package huu.phong.karaokeonline.listener;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.view.CommentViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ItemClickListener implements RecyclerView.OnItemTouchListener {

    private final GestureDetector detector;

    public ItemClickListener(final RecyclerView listComment, final CommentViewHolder.Listener listener) {
        detector = new GestureDetector(listComment.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Row lookup uses coordinates relative to the RecyclerView, and the cast requires
                // every row's root view to be a ViewGroup.
                ViewGroup childView = (ViewGroup) listComment.findChildViewUnder(e.getX(), e.getY());

                if (childView != null) {
                    List<View> viewList = new ArrayList<>();
                    // The descendant search takes raw screen coordinates because it compares them
                    // with getLocationOnScreen results.
                    getViewHierarchyUnderChild(childView, e.getRawX(), e.getRawY(), viewList);
                    // Falls back to the row itself when no descendant contains the tap, so an
                    // empty list dispatches on the row's own id.
                    View checkView = childView;
                    if (viewList.size() > 0) {
                        // Index 0 holds the last match found in traversal order. A row holding a
                        // container that holds the avatar yields [avatar, container], so the
                        // avatar wins.
                        checkView = viewList.get(0);
                    }
                    int position = listComment.getChildAdapterPosition(childView);

                    // Ids not listed reach default and do nothing. The like, dislike, copy, share
                    // and delete record callbacks take no position.
                    switch (checkView.getId()) {
                        case R.id.avatar:
                        case R.id.accountName:
                            listener.onAccountClick(position);
                            break;
                        case R.id.replyComment:
                            listener.onReplyClick(position);
                            break;
                        case R.id.viewReplyComment:
                            listener.onViewReplyClick(position);
                            break;
                        case R.id.likeComment:
                            listener.onLikeClick(position);
                            break;
                        case R.id.dislikeComment:
                            listener.onDislikeClick(position);
                            break;
                        case R.id.numberOfLike:
                            listener.onLikeRecordClick();
                            break;
                        case R.id.numberOfDislike:
                            listener.onDislikeRecordClick();
                            break;
                        case R.id.copyLink:
                            listener.onCopyRecordLinkClick();
                            break;
                        case R.id.shareAudio:
                            listener.onShareRecordClick();
                            break;
                        case R.id.deleteAudio:
                            listener.onDeleteRecordClick();
                            break;
                        case R.id.commentMore:
                            // Anchors the popup on the tapped more view, while a long press
                            // anchors it on the whole row.
                            listener.showPopup(checkView, position);
                            break;
                        default:
                            break;
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

                // A long press anywhere in the row counts; it only needs the row to contain a
                // visible commentMore view.
                View childView = listComment.findChildViewUnder(e.getX(), e.getY());
                if (childView != null) {
                    View more = childView.findViewById(R.id.commentMore);
                    if (more != null && more.getVisibility() == View.VISIBLE) {
                        int position = listComment.getChildAdapterPosition(childView);
                        listener.showPopup(childView, position);
                    }
                }
            }
        });
    }

    /**
     * Recursively collects every shown descendant whose on-screen bounds contain the point (rx,
     * ry), inserting each at the front so later and deeper matches come first. Bounds are
     * inclusive on all four edges.
     */
    private void getViewHierarchyUnderChild(ViewGroup parent, float rx, float ry, List<View> viewList) {
        int[] coordinatesOfView = new int[2];
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            child.getLocationOnScreen(coordinatesOfView);
            int x = coordinatesOfView[0];
            int y = coordinatesOfView[1];
            int w = child.getWidth();
            int h = child.getHeight();
            // isShown also requires every ancestor to be visible, so views inside a hidden group
            // never match.
            if (child.isShown() && rx >= x && rx <= (x + w) && ry >= y && ry <= (y + h)) {
                viewList.add(0, child);
            }
            // Recursion runs even when the group itself misses the point, so a child drawn outside
            // its parent's bounds can still match.
            if (child instanceof ViewGroup) {
                getViewHierarchyUnderChild((ViewGroup) child, rx, ry, viewList);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Every event goes to the detector so it can track down, up and long-press timing.
        // Returning false leaves the event to RecyclerView and its children, so onTouchEvent below
        // is not called for this listener.
        detector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
