// Stand-in for ExoPlayer 2's TrackSelectionArray: the selection of each renderer, null when the
// renderer has no track.
package com.google.android.a.i;

public class g {
    private final Object[] selections;

    public g(Object... selections) {
        this.selections = selections;
    }

    public Object a(int index) {
        return selections[index];
    }
}
