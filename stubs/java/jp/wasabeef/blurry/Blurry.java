// Stand-in for Blurry (with/radius/sampling/from/into): box-blurs a scaled-down copy of the bitmap into an ImageView.
package jp.wasabeef.blurry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public final class Blurry {
    private final Context context;
    /**
     * Radius starts at 1 here, while Blurry's own default radius is 25.
     */
    private int radius = 1;
    private int sampling = 1;
    private Bitmap source;

    private Blurry(Context context) {
        this.context = context;
    }

    public static Blurry with(Context context) {
        return new Blurry(context);
    }

    public Blurry radius(int radius) {
        this.radius = radius;
        return this;
    }

    public Blurry sampling(int sampling) {
        this.sampling = sampling;
        return this;
    }

    public Blurry from(Bitmap bitmap) {
        this.source = bitmap;
        return this;
    }

    public void into(ImageView target) {
        int width = Math.max(1, source.getWidth() / sampling);
        int height = Math.max(1, source.getHeight() / sampling);
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        // A horizontal then a vertical box pass, each averaging 2 * radius + 1 pixels.
        pixels = boxPass(pixels, width, height, 1, width);
        pixels = boxPass(pixels, height, width, width, 1);
        Bitmap blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        target.setImageDrawable(new BitmapDrawable(context.getResources(), blurred));
    }

    // Blurs each of the lines (lineCount of them, length long) along step; lineStep moves to the next line.
    private int[] boxPass(int[] in, int length, int lineCount, int step, int lineStep) {
        int[] out = new int[in.length];
        for (int line = 0; line < lineCount; line++) {
            int base = line * lineStep;
            for (int x = 0; x < length; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, x - radius); k <= Math.min(length - 1, x + radius); k++) {
                    int c = in[base + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[base + x * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }
}
