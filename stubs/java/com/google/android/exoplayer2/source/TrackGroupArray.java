// Stand-in for ExoPlayer 2's TrackGroupArray: passed to the load control and the listener.
package com.google.android.exoplayer2.source;

public class TrackGroupArray {
}
