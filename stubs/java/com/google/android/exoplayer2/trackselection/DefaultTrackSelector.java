// Stand-in for ExoPlayer 2's DefaultTrackSelector: only built and passed to the player factory.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
    private final AdaptiveTrackSelection.Factory trackSelectionFactory;

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
        this.trackSelectionFactory = trackSelectionFactory;
    }
}
