// Stand-in for ExoPlayer 2's ExoPlaybackException: the error given to onPlayerError.
package com.google.android.a;

public class e_2 extends Exception {
    public e_2(Throwable cause) {
        super(cause);
    }
}
