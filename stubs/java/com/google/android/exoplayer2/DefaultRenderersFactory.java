// Stand-in for ExoPlayer 2's DefaultRenderersFactory: makes the audio and video renderers.
package com.google.android.a;

import android.content.Context;

public class d_2 {
    private final Context context;

    public d_2(Context context) {
        this.context = context;
    }

    p[] createRenderers() {
        return new p[]{new p(p.TRACK_TYPE_AUDIO), new p(p.TRACK_TYPE_VIDEO)};
    }
}
