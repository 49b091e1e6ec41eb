// Stand-in for ExoPlayer 2's CacheDataSourceFactory: reads media through a cache, loading what is
// missing from the upstream HTTP factory.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;

public class CacheDataSourceFactory {
    public final Cache cache;
    public final DefaultHttpDataSourceFactory upstream;
    private final int flags;

    public CacheDataSourceFactory(Cache cache, DefaultHttpDataSourceFactory upstream,
                                  FileDataSourceFactory cacheReadDataSourceFactory,
                                  CacheDataSinkFactory cacheWriteDataSinkFactory, int flags, Object eventListener) {
        this.cache = cache;
        this.upstream = upstream;
        this.flags = flags;
    }

    public CacheDataSourceFactory(Cache cache, DefaultHttpDataSourceFactory upstream, int flags) {
        this(cache, upstream, null, null, flags, null);
    }
}
