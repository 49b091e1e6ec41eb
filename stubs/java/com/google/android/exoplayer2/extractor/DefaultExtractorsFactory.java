// Stand-in for ExoPlayer 2's DefaultExtractorsFactory: only built and passed; the platform player
// reads the container itself.
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory {
}
