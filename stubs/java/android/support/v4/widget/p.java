// Stand-in for the support library's ViewDragHelper under its short name: hands each call on to
// the real android.support.v4.widget.ViewDragHelper.
package android.support.v4.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class p {

    private final ViewDragHelper mHelper;

    private p(ViewDragHelper helper) {
        mHelper = helper;
    }

    /** Creates a helper for the parent view with the given sensitivity. */
    public static p a(ViewGroup forParent, float sensitivity, a_2 callback) {
        return new p(ViewDragHelper.create(forParent, sensitivity, callback));
    }

    /** Animates the child to the position. */
    public boolean a(View child, int finalLeft, int finalTop) {
        return mHelper.smoothSlideViewTo(child, finalLeft, finalTop);
    }

    /** Moves a settling view one step on; true while it still moves. */
    public boolean a(boolean deferCallbacks) {
        return mHelper.continueSettling(deferCallbacks);
    }

    /** Settles the captured view at the position. */
    public boolean a(int finalLeft, int finalTop) {
        return mHelper.settleCapturedViewAt(finalLeft, finalTop);
    }

    /** The touch slop in pixels. */
    public int a() {
        return mHelper.getTouchSlop();
    }

    /** Cancels the current drag. */
    public void b() {
        mHelper.cancel();
    }

    /** Handles a touch event. */
    public void b(MotionEvent ev) {
        mHelper.processTouchEvent(ev);
    }

    /** Whether the point is inside the view. */
    public boolean b(View view, int x, int y) {
        return mHelper.isViewUnder(view, x, y);
    }

    /** The callback, with the real Callback's methods. */
    public abstract static class a_2 extends ViewDragHelper.Callback {
    }
}
