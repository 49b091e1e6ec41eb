// Stand-in for ExoPlayer 2's LeastRecentlyUsedCacheEvictor: keeps a cache folder under its size by
// deleting the files used longest ago.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Scans the folder and sorts files by modification time, where ExoPlayer's evictor tracks spans
 * through cache callbacks.
 */
public class LeastRecentlyUsedCacheEvictor {
    private final long maxBytes;

    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    void evict(File dir, File keep) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            if (total <= maxBytes) {
                break;
            }
            if (!file.equals(keep)) {
                long length = file.length();
                if (file.delete()) {
                    total -= length;
                }
            }
        }
    }
}
