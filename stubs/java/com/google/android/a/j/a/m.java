// Stand-in for ExoPlayer 2's CacheDataSinkFactory: names the cache that loaded media is written to.
package com.google.android.a.j.a;

public class m {
    final k cache;
    private final long maxCacheFileSize;

    public m(k cache, long maxCacheFileSize) {
        this.cache = cache;
        this.maxCacheFileSize = maxCacheFileSize;
    }
}
