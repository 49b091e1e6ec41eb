// Stand-in for ExoPlayer 2's CacheDataSinkFactory: only built and passed; the player writes
// fetched media into the cache of the data source factory.
package com.google.android.a.j.a;

public class m {
    private final k cache;
    private final long maxCacheFileSize;

    public m(k cache, long maxCacheFileSize) {
        this.cache = cache;
        this.maxCacheFileSize = maxCacheFileSize;
    }
}
