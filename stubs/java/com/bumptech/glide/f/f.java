// Stand-in for Glide's RequestListener under the short name the app implements; c_2's builder (i) adapts it to the real one.
package com.bumptech.glide.f;

import com.bumptech.glide.f.a.h;
import com.bumptech.glide.load.a_2;
import com.bumptech.glide.load.engine.p;

public interface f<R> {
    boolean onLoadFailed(p e, Object model, h<R> target, boolean isFirstResource);

    boolean onResourceReady(R resource, Object model, h<R> target, a_2 dataSource, boolean isFirstResource);
}
