// Stand-in for ExoPlayer 2's FileDataSourceFactory: only built and passed; cached files are read
// by path.
package com.google.android.exoplayer2.upstream;

public class FileDataSourceFactory {
}
