// Stand-in for Glide's Target under the short name the app's listeners receive; wraps the real target.
package com.bumptech.glide.f.a;

import com.bumptech.glide.request.target.Target;

public final class h<R> {
    private final Target<R> target;

    public h(Target<R> target) {
        this.target = target;
    }
}
