// Stand-in for ExoPlayer 2's LoadControl: decides when the player loads and when it starts.
package com.google.android.a;

import com.google.android.a.j.b_2;

public interface m {
    void onPrepared();

    void onTracksSelected(p[] renderers, com.google.android.a.g.i trackGroups, com.google.android.a.i.g trackSelections);

    void onStopped();

    void onReleased();

    b_2 getAllocator();

    boolean shouldStartPlayback(long bufferedDurationUs, boolean rebuffering);

    boolean shouldContinueLoading(long bufferedDurationUs);
}
