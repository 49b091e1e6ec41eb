/*
 * Glide bitmap transformation that crops an image to a circle and returns a new, larger square
 * bitmap with a white anti-aliased ring around it. transform runs Glide's circleCrop first, then
 * passes the result to addBorderAndShadow, which recycles that intermediate bitmap. Every instance
 * counts as equal and shares one cache key, so Glide treats them all as the same transformation in
 * its caches. getCircular is a separate path that masks a bitmap to a centred circle with the
 * shared paint.
 */
package huu.phong.karaokeonline.transformation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import huu.phong.karaokeonline.tools.Utils;

import java.security.MessageDigest;

public class BorderCircleTransformation extends BitmapTransformation {
    private static final int BORDER_SIZE = Utils.getPixel(4);
    private static final int SHADOW_SIZE = 0;
    /**
     * Created on the first getInstance call and reused afterwards, though the public constructor
     * still allows separate instances.
     */
    private static BorderCircleTransformation instance;
    private static final int VERSION = 1;
    /**
     * Changing VERSION changes ID, and with it the hash and disk cache key, so Glide stops reusing
     * bitmaps cached under the old key.
     */
    private static final String ID=BorderCircleTransformation.class.getCanonicalName() + "." + VERSION;
    // CHARSET is the charset constant inherited from Glide's Key interface
    private static final byte[] ID_BYTES = ID.getBytes(CHARSET);
    private Paint paint;
    private Paint borderPaint = new Paint();
    private Paint shadowPaint;
    public static BorderCircleTransformation getInstance() {
        if (instance == null) instance = new BorderCircleTransformation();
        return instance;
    }
    public BorderCircleTransformation() {
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(BORDER_SIZE);
        borderPaint.setAntiAlias(true);

        shadowPaint = new Paint();
        shadowPaint.setColor(Color.LTGRAY);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeWidth(SHADOW_SIZE);
        shadowPaint.setAntiAlias(true);

        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap bitmap, int outWidth, int outHeight) {
        return addBorderAndShadow(TransformationUtils.circleCrop(pool, bitmap, outWidth, outHeight));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BorderCircleTransformation;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }
    public Bitmap addBorderAndShadow(Bitmap input){
        // The input's width sets both sides, so the input is taken as square, and the border is
        // added on each side; a 100 px input with a BORDER_SIZE of 8 gives 116 px.
        int size = input.getWidth() + BORDER_SIZE*2 + SHADOW_SIZE*2;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(input, BORDER_SIZE, BORDER_SIZE, null);
        // The stroke is centred on the radius, so subtracting half the border keeps the ring
        // inside the canvas: at 116 px the centre is 58 and the radius 54, so the ring spans 50 to
        // 58.
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getWidth() / 2 , canvas.getWidth() / 2 - BORDER_SIZE/2, borderPaint);
        // The input is recycled here, so callers must not use the bitmap they passed in
        // afterwards.
        input.recycle();
        return output;
    }
    public Bitmap getCircular(Bitmap bitmap) {
        final int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        canvas.drawOval(new RectF(0, 0, size, size), paint);
        // SRC_IN is set after the oval is drawn, so the bitmap shows only where the oval is
        // opaque. The mode is cleared afterwards, so the next oval on this shared paint is drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));


        // Offsets are negative along the longer side, which crops its centre; a 200x100 bitmap is
        // drawn at x = -50.
        canvas.drawBitmap(bitmap, (size-bitmap.getWidth())/2, (size-bitmap.getHeight())/2, paint);
        paint.setXfermode(null);

        bitmap.recycle();
        return output;
    }
}
