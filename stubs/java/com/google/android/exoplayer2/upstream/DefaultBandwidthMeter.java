// Stand-in for ExoPlayer 2's DefaultBandwidthMeter: only built and passed to the track selection.
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter {
}
