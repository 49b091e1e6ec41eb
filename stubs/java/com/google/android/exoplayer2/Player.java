// Stand-in for the ExoPlayer 2 player interface; it holds the player's event listener.
package com.google.android.a;

public interface f_2 {

    interface a_2 {
        void onTimelineChanged(u timeline, Object manifest);

        void onTracksChanged(com.google.android.a.g.i trackGroups, com.google.android.a.i.g trackSelections);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(e_2 error);

        void onPositionDiscontinuity();

        void onPlaybackParametersChanged(o playbackParameters);
    }
}
