// Stand-in for ExoPlayer 2's TrackSelectionArray: the selection of each renderer, null when the
// renderer has no track.
package com.google.android.exoplayer2.trackselection;

public class TrackSelectionArray {
    private final Object[] selections;

    public TrackSelectionArray(Object... selections) {
        this.selections = selections;
    }

    public Object get(int index) {
        return selections[index];
    }
}
