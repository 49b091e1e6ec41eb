// Stand-in for ExoPlayer 2's Renderer: one per track type.
package com.google.android.a;

public class p {
    static final int TRACK_TYPE_AUDIO = 1;
    static final int TRACK_TYPE_VIDEO = 2;

    private final int trackType;

    p(int trackType) {
        this.trackType = trackType;
    }

    public int a() {
        return trackType;
    }
}
