// Stand-in for ExoPlayer 2's ExtractorMediaSource: the media at a URI, read through a data source
// factory.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;

public class ExtractorMediaSource {
    public final Uri uri;
    public final CacheDataSourceFactory dataSourceFactory;

    public ExtractorMediaSource(Uri uri, CacheDataSourceFactory dataSourceFactory,
                                DefaultExtractorsFactory extractorsFactory, Handler eventHandler, Object eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }
}
