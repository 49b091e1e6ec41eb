// Stand-in for Glide's RequestManager (the type c_2 hands out); wraps a real RequestManager.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public final class j {
    private final RequestManager manager;

    j(RequestManager manager) {
        this.manager = manager;
    }

    public i<Drawable> a(String model) {
        return new i<>(manager.load(model));
    }

    public i<Drawable> a(Object model) {
        return new i<>(manager.load(model));
    }

    public i<Drawable> a(Integer resourceId) {
        return new i<>(manager.load(resourceId));
    }

    public i<Drawable> a(Bitmap bitmap) {
        return new i<>(manager.load(bitmap));
    }

    public i<Bitmap> f() {
        return new i<>(manager.asBitmap());
    }
}
