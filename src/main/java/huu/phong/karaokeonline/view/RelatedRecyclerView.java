/*
 * A RecyclerView that lets only down, up and cancel events reach itself and never intercepts its
 * children's touches. It also measures with a height cap of fifteen 150 dp rows.
 */
package huu.phong.karaokeonline.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import huu.phong.karaokeonline.tools.Utils;

public class RelatedRecyclerView extends RecyclerView {
  private static final int MAX_ITEMS = 15;
  private static final int MAX_ITEM_HEIGHT = 150;
  /**
   * If 150 dp converts to 300 px, the cap is 300 × 15 = 4500 px.
   */
  private int mHeight = Utils.convertDpToPixel(MAX_ITEM_HEIGHT) * MAX_ITEMS;

  public RelatedRecyclerView(Context context) {
    this(context, null);
  }

  public RelatedRecyclerView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RelatedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Move events are answered with false without reaching RecyclerView, so it never sees a drag
    // and does not scroll, while down and up still reach the children.
    if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_DOWN
        || ev.getAction() == MotionEvent.ACTION_CANCEL) {
      return super.dispatchTouchEvent(ev);
    } else {
      return false;
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent e) {
    return false;
  }

  @Override
  public void onMeasure(int widthSpec, int heightSpec) {
    // The incoming height spec is replaced by AT_MOST mHeight, so the list wraps its content up to
    // the cap whatever the parent asked for.
    super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.AT_MOST));
  }
}
