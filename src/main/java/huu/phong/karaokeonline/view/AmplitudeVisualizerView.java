/*
 * Vertical level meter clipped to a circle: setAmplitude stores a 16-bit amplitude and requests a
 * redraw, and draw stacks up to 40 pre-coloured blocks from the bottom, green through yellow to
 * red. The block bitmaps, paint and circular clip path are built once, on the first draw after an
 * amplitude is set, from the view's size at that moment. oldAmplitude carries the last drawn level
 * between frames, so the bar falls gradually.
 */
package huu.phong.karaokeonline.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

import huu.phong.karaokeonline.tools.Utils;

public class AmplitudeVisualizerView extends View {
    private Bitmap[] blocks;
    private int blockWidth;
    private int blockHeight;
    private static final int NUMBER_OF_BLOCK = 40;
    private static final float GAP_Y = 0f;
    /**
     * -1 means no amplitude has been set yet, and draw paints nothing until setAmplitude is
     * called.
     */
    private int mAmplitude = -1;
    private Paint mPaint;
    private Path mPath;
    private int oldAmplitude;

    public AmplitudeVisualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AmplitudeVisualizerView(Context context) {
        this(context, null);
    }

    public AmplitudeVisualizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mAmplitude != -1) {
            if (blocks == null) {
                blocks = new Bitmap[NUMBER_OF_BLOCK];
                blockWidth = getWidth();
                blockHeight = (int) ((getHeight() - GAP_Y) / NUMBER_OF_BLOCK);
                // Each half of the gradient uses i/19 from 0 to 1, so blocks 19 and 20 are both
                // pure yellow.
                for (int i = 0; i < 20; i++) {
                    Bitmap bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
                    new Canvas(bitmap).drawColor(Utils.getColorIn(i / 19f, 0xFF00FF00, 0xFFFFFF00));
                    blocks[i] = bitmap;
                }
                for (int i = 20; i < NUMBER_OF_BLOCK; i++) {
                    Bitmap bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
                    new Canvas(bitmap).drawColor(Utils.getColorIn((i - 20) / 19f, 0xFFFFFF00, 0xFFFF0000));
                    blocks[i] = bitmap;
                }
                mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                mPath = new Path();
                int r = getWidth() / 2;
                mPath.addCircle(r, r, r, Path.Direction.CW);
            }
            // Maps 0..Short.MAX_VALUE to 0..40 blocks with integer division: 16384 gives 655360 /
            // 32767 = 20.
            int amp = (mAmplitude * NUMBER_OF_BLOCK) / Short.MAX_VALUE;
            // let the level fall by one block per frame instead of dropping at once
            if (amp <= oldAmplitude) {
                amp = oldAmplitude - 1;
                oldAmplitude = amp;
            }
            if (amp < 0) {
                amp = 0;
            }
            oldAmplitude = amp;
            canvas.clipPath(mPath);
            if (amp > 0) {
                for (int i = 1; i <= amp; i++) {
                    // Block i-1 sits i block heights above the bottom edge, so the stack grows
                    // upward.
                    canvas.drawBitmap(blocks[i - 1], 0, getHeight() - (i * (blockHeight + GAP_Y) + 0f), mPaint);
                }
            }
            else {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.OVERLAY);
            }
            super.draw(canvas);
        }
    }

    public void setAmplitude(int amplitude) {
        if(amplitude==-1) {
            // Passing -1 resets the decay, so the next frame drops straight to empty: amp 0 is not
            // above 0, becomes -1 and is clamped to 0.
            this.oldAmplitude=0;
            amplitude=0;
        }
        this.mAmplitude = amplitude;
        postInvalidate();
    }

}
