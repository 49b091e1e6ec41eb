// Stand-in for ExoPlayer 2's SimpleCache: the same folder cache as Cache.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public class SimpleCache extends Cache {
    public SimpleCache(File dir, LeastRecentlyUsedCacheEvictor evictor) {
        super(dir, evictor);
    }
}
