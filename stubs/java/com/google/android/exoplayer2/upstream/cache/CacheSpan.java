// Stand-in for ExoPlayer 2's CacheSpan: a run of one cached key, held in one file.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public class CacheSpan implements Comparable<CacheSpan> {
    public final long position;
    public final long length;
    public final boolean isCached;
    public final File file;

    CacheSpan(long position, long length, boolean isCached, File file) {
        this.position = position;
        this.length = length;
        this.isCached = isCached;
        this.file = file;
    }

    @Override
    public int compareTo(CacheSpan other) {
        return Long.compare(position, other.position);
    }
}
