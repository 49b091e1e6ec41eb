// Stand-in for ExoPlayer 2's Renderer: one per track type.
package com.google.android.exoplayer2;

public class Renderer {
    static final int TRACK_TYPE_AUDIO = 1;
    static final int TRACK_TYPE_VIDEO = 2;

    private final int trackType;

    Renderer(int trackType) {
        this.trackType = trackType;
    }

    public int getTrackType() {
        return trackType;
    }
}
