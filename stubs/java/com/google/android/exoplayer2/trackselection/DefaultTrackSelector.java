// Stand-in for ExoPlayer 2's DefaultTrackSelector: only built and passed to the player factory.
package com.google.android.a.i;

public class c {
    private final a_2.a_3 trackSelectionFactory;

    public c(a_2.a_3 trackSelectionFactory) {
        this.trackSelectionFactory = trackSelectionFactory;
    }
}
