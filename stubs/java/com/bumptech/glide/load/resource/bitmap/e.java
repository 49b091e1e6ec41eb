// Stand-in for Glide's BitmapTransformation under the short name the app extends; it is a real BitmapTransformation.
package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import java.nio.charset.Charset;

public abstract class e extends BitmapTransformation {
    protected static final Charset a = Key.CHARSET;

    @Override
    protected final Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return transform(new com.bumptech.glide.load.engine.bitmap_recycle.e(pool), toTransform, outWidth, outHeight);
    }

    protected abstract Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.e pool, Bitmap toTransform,
                                        int outWidth, int outHeight);
}
