// Stand-in for ExoPlayer 2's ExoPlayerFactory: builds the player t.
package com.google.android.a;

public final class g_2 {
    private g_2() {
    }

    public static t a(d_2 renderersFactory, com.google.android.a.i.c trackSelector, m loadControl) {
        return new t(renderersFactory, trackSelector, loadControl);
    }
}
