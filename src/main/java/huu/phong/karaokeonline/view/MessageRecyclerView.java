/*
 * Is a RecyclerView that lets only finger-down, finger-up and cancel events reach its rows, so
 * taps still work but drags never scroll it. It never intercepts touches from its children, and it
 * measures itself to the full height of its content instead of a bounded height.
 */
package huu.phong.karaokeonline.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MessageRecyclerView extends RecyclerView {

    public MessageRecyclerView(Context context) {
        this(context, null);
    }

    public MessageRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Move events are dropped and reported as not handled; the other three pass to the normal
        // dispatch.
        return (ev.getAction() == MotionEvent.ACTION_UP ||
                ev.getAction() == MotionEvent.ACTION_DOWN ||
                ev.getAction() == MotionEvent.ACTION_CANCEL) && super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // An AT_MOST bound of a quarter of Integer.MAX_VALUE lets the list measure to the total
        // height of its items.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private OnSizeChanged mListener;

    public void setOnSizeChanged(OnSizeChanged listener) {
        // Only stored here; nothing in this class calls it.
        mListener = listener;
    }

    public interface OnSizeChanged {
        void onSizeChanged();
    }
}
