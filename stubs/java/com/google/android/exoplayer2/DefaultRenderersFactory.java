// Stand-in for ExoPlayer 2's DefaultRenderersFactory: makes the audio and video renderers.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    private final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    Renderer[] createRenderers() {
        return new Renderer[]{new Renderer(Renderer.TRACK_TYPE_AUDIO), new Renderer(Renderer.TRACK_TYPE_VIDEO)};
    }
}
