// Stand-in for Glide's BitmapPool under the short name the app's transformation receives; hands every call to the real pool.
package com.bumptech.glide.load.engine.bitmap_recycle;

import android.graphics.Bitmap;

public class e implements BitmapPool {
    private final BitmapPool pool;

    public e(BitmapPool pool) {
        this.pool = pool;
    }

    @Override
    public long getMaxSize() {
        return pool.getMaxSize();
    }

    @Override
    public void setSizeMultiplier(float sizeMultiplier) {
        pool.setSizeMultiplier(sizeMultiplier);
    }

    @Override
    public void put(Bitmap bitmap) {
        pool.put(bitmap);
    }

    @Override
    public Bitmap get(int width, int height, Bitmap.Config config) {
        return pool.get(width, height, config);
    }

    @Override
    public Bitmap getDirty(int width, int height, Bitmap.Config config) {
        return pool.getDirty(width, height, config);
    }

    @Override
    public void clearMemory() {
        pool.clearMemory();
    }

    @Override
    public void trimMemory(int level) {
        pool.trimMemory(level);
    }
}
