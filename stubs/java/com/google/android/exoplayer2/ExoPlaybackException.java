// Stand-in for ExoPlayer 2's ExoPlaybackException: the error given to onPlayerError.
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
