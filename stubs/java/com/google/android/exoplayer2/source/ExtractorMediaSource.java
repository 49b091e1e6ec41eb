// Stand-in for ExoPlayer 2's ExtractorMediaSource: the media at a URI, read through a data source
// factory.
package com.google.android.a.g;

import android.net.Uri;
import android.os.Handler;

import com.google.android.a.d.c_2;
import com.google.android.a.j.a.e;

public class b_2 {
    public final Uri uri;
    public final e dataSourceFactory;

    public b_2(Uri uri, e dataSourceFactory, c_2 extractorsFactory, Handler eventHandler, Object eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }
}
