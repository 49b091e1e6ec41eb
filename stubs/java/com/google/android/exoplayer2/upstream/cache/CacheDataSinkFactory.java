// Stand-in for ExoPlayer 2's CacheDataSinkFactory: only built and passed; the player writes
// fetched media into the cache of the data source factory.
package com.google.android.exoplayer2.upstream.cache;

public class CacheDataSinkFactory {
    private final Cache cache;
    private final long maxCacheFileSize;

    public CacheDataSinkFactory(Cache cache, long maxCacheFileSize) {
        this.cache = cache;
        this.maxCacheFileSize = maxCacheFileSize;
    }
}
