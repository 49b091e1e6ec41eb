// Stand-in for Glide's GlideException under the short name the app's listeners receive; wraps the real one.
package com.bumptech.glide.load.engine;

public class p extends Exception {
    public p(GlideException cause) {
        super(cause.getMessage(), cause);
    }
}
