/*
 * An ImageView that clips its image to a rectangle with 5 dp rounded corners and shows nine-patch
 * drawables as a stretched background instead of as the image. The clip path is built on the first
 * draw and rebuilt only when the view's size has changed.
 */
package huu.phong.karaokeonline.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import huu.phong.karaokeonline.tools.Utils;

public class RoundImageView extends AppCompatImageView {
  private Path mPath;
  private RectF mRectF;

  public RoundImageView(Context context) {
    super(context);
  }

  public RoundImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The path is built lazily because the size is known only after layout. A later resize is
    // detected by comparing against the stored rectangle's right and bottom edges.
    if (mPath == null) {
      mPath = new Path();
      mRectF = new RectF(0, 0, getWidth(), getHeight());
      mPath.addRoundRect(mRectF, Utils.convertDpToPixel(5.0F), Utils.convertDpToPixel(5.0F),
          Path.Direction.CW);
    } else if (mRectF.right != getWidth() || mRectF.bottom != getHeight()) {
      mRectF.set(0, 0, getWidth(), getHeight());
      mPath.reset();
      mPath.addRoundRect(mRectF, Utils.convertDpToPixel(5.0F), Utils.convertDpToPixel(5.0F),
          Path.Direction.CW);
    }
    // Only onDraw output is clipped; the background, drawn by the framework before onDraw, keeps
    // square corners.
    canvas.clipPath(mPath);
    super.onDraw(canvas);
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    // A nine-patch stretches to fill the view as a background, so it is moved there and the image
    // is cleared. Any other drawable clears the background so an earlier nine-patch does not stay
    // behind it.
    if (drawable instanceof NinePatchDrawable) {
      setBackground(drawable);
      super.setImageDrawable(null);
    } else {
      setBackground(null);
      super.setImageDrawable(drawable);
    }
  }
}
