// Stand-in for Glide's DiskCacheStrategy constants under the short name the app uses.
package com.bumptech.glide.load.engine;

public final class i {
    public static final DiskCacheStrategy b = DiskCacheStrategy.NONE;
}
