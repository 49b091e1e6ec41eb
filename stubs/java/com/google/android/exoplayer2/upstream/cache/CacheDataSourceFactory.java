// Stand-in for ExoPlayer 2's CacheDataSourceFactory: reads media through a cache, loading what is
// missing from the upstream HTTP factory.
package com.google.android.a.j.a;

import com.google.android.a.j.q;

public class e {
    public final k cache;
    public final com.google.android.a.j.o upstream;
    private final int flags;

    public e(k cache, com.google.android.a.j.o upstream, q cacheReadDataSourceFactory, m cacheWriteDataSinkFactory,
             int flags, Object eventListener) {
        this.cache = cache;
        this.upstream = upstream;
        this.flags = flags;
    }

    public e(k cache, com.google.android.a.j.o upstream, int flags) {
        this(cache, upstream, null, null, flags, null);
    }
}
