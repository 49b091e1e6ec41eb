// Stand-in for ExoPlayer 2's CacheSpan: a run of one cached key, held in one file.
package com.google.android.a.j.a;

import java.io.File;

public class g implements Comparable<g> {
    public final long b;
    public final long c;
    public final boolean d;
    public final File e;

    g(long position, long length, boolean isCached, File file) {
        b = position;
        c = length;
        d = isCached;
        e = file;
    }

    @Override
    public int compareTo(g other) {
        return Long.compare(b, other.b);
    }
}
