// Stand-in for Glide's RequestOptions under the short names the app calls; it is a real RequestOptions.
package com.bumptech.glide.f;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class g extends RequestOptions {

    public static g a(int size) {
        return (g) new g().override(size);
    }

    public static g a(int width, int height) {
        return (g) new g().override(width, height);
    }

    public static g a() {
        return (g) new g().circleCrop();
    }

    public static g a(Transformation<Bitmap> transformation) {
        return (g) new g().transform(transformation);
    }

    public static g a(DiskCacheStrategy strategy) {
        return (g) new g().diskCacheStrategy(strategy);
    }

    public g a(Drawable placeholder) {
        return (g) placeholder(placeholder);
    }

    public g b(boolean skip) {
        return (g) skipMemoryCache(skip);
    }

    public g i() {
        return (g) circleCrop();
    }

    public g g() {
        return (g) dontTransform();
    }
}
