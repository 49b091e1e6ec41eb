// Stand-in for the support library's ViewCompat (the one call the code makes).
package android.support.v4.view;

import android.view.View;

public class t {

    /** Invalidates the view on the next animation frame. */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
