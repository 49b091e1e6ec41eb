/*
 * Draws one of seven background images, picked at random when the view is built, scaled to the
 * view's measured size, or a black fill instead when set black. The image is decoded once, sampled
 * to the screen size, and rescaled in measuring only when the size changes. In portrait the view's
 * natural height is 16:9 of the screen width; in landscape it is the screen height. The
 * orientation is read at construction and refreshed on configuration changes, and the next measure
 * pass uses it.
 */
package huu.phong.karaokeonline.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.tools.Utils;

import java.util.Random;

public class ImageBackground extends View {
    private static final int[] BACKGROUNDS = new int[]{R.drawable.bg, R.drawable.bg2, R.drawable.bg3, R.drawable.bg4,
            R.drawable.bg5, R.drawable.bg6, R.drawable.bg7};

    /**
     * source is the decoded picture kept for rescaling; image is the copy scaled to the current w
     * by h and drawn as is.
     */
    private Bitmap source, image;
    private Paint paint;
    private boolean mBlack;
    /**
     * w and h hold the size image was last scaled to; the 1280 by 720 start values never block the
     * first scale because image is still null then.
     */
    private int orientation, w = 1280, h = 720;

    public ImageBackground(Context context) {
        this(context, null);
    }

    public ImageBackground(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Resources res = context.getResources();
        int screenHeight = res.getDisplayMetrics().heightPixels;
        int screenWidth = res.getDisplayMetrics().widthPixels;

        // Decodes with sampling toward the screen size so a large drawable does not load at full
        // resolution.
        source = Utils.decodeSampledBitmapFromResource(res, BACKGROUNDS[new Random().nextInt(BACKGROUNDS.length)],
                screenWidth, screenHeight);

        orientation = res.getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait height is width times 9/16, truncated: a 1080 px wide screen gives 607 px.
            initView(screenWidth, (int) (screenWidth * 9d / 16d));
        } else {
            initView(screenWidth, screenHeight);
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Black takes priority over the picture, so setBlack(true) hides the image without freeing
        // it.
        if (mBlack) {
            canvas.drawPaint(paint);
        } else if (image != null) {
            // The bitmap is drawn at its own size, which matches the view because onMeasure
            // rescales it to the measured size.
            canvas.drawBitmap(image, 0, 0, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int screenHeight;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Same 16:9 rule as the constructor, so a 720 px wide portrait screen asks for a
            // height of 405.
            screenHeight = (int) (screenWidth * 9d / 16d);
        } else {
            screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        }

        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        int width, height;

        //Measure Width
        if (widthMode == View.MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == View.MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(screenWidth, widthSize);
        } else {
            //Be whatever you want
            width = screenWidth;
        }

        //Measure Height
        if (heightMode == View.MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == View.MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(screenHeight, heightSize);
        } else {
            //Be whatever you want
            height = screenHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);

        // Rescales the picture to the size just measured, so a new bitmap is made only when width
        // or height differ from the last pass.
        initView(width, height);
    }

    private void initView(int width, int height) {
        // A new scaled bitmap is made only when none exists yet or the size changed; repeated
        // measures at the same size reuse it.
        if (image == null || w != width || h != height) {
            image = Bitmap.createScaledBitmap(source, width, height, true);
        }
        w = width;
        h = height;
    }

    /**
     * Switches between the black fill and the picture and redraws.
     */
    public void setBlack(boolean black) {
        mBlack = black;
        invalidate();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only stored here; the new orientation changes the height on the next onMeasure.
        orientation = newConfig.orientation;

        invalidate();
    }
}
