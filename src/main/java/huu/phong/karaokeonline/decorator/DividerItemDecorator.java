/*
 * Draws a horizontal divider under each visible child of a RecyclerView, spanning the list's
 * padded width. The divider's top sits at the child's bottom plus its bottom margin, and its
 * height is the drawable's intrinsic height.
 */
package huu.phong.karaokeonline.decorator;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import huu.phong.karaokeonline.R;

public class DividerItemDecorator extends RecyclerView.ItemDecoration {

    private Drawable mDivider;

    public DividerItemDecorator(Drawable divider) {
        mDivider = divider;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int id = parent.getId();
        int count = parent.getChildCount();
        // Stops at count - 1, so no divider is drawn under the last visible child; with zero or
        // one child nothing is drawn.
        for (int i = 0; i < count - 1; i++) {
            final View child = parent.getChildAt(i);
            // no divider below the header of the comment list
            if (i == 0 && id == R.id.listComment &&
                    child.findViewById(R.id.numberOfDislike) != null) {
                continue;
            }

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
