/*
 * A TextureView whose preferred size is the screen width by a 16:9 height in portrait, or the full
 * screen in landscape. That size is resolved against the parent's measure specs in the usual way.
 * The orientation is read from resources at construction and replaced on each configuration
 * change.
 */
package huu.phong.karaokeonline.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.TextureView;

public class VideoBackground extends TextureView {
  private int orientation;

  public VideoBackground(Context context) {
    this(context, null);
  }

  public VideoBackground(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public VideoBackground(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    orientation = context.getResources().getConfiguration().orientation;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int desiredWidth = getContext().getResources().getDisplayMetrics().widthPixels;
    int desiredHeight;
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      // With a 1080 px wide screen, 1080 × 9 / 16 = 607.5, truncated to 607 px.
      desiredHeight = (int) (desiredWidth * 9.0 / 16.0);
    } else {
      desiredHeight = getContext().getResources().getDisplayMetrics().heightPixels;
    }

    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);

    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    int width, height;

    // EXACTLY takes the parent's size, AT_MOST the smaller of that and the preferred size, and
    // UNSPECIFIED the preferred size; height follows the same rule below.
    if (widthMode == MeasureSpec.EXACTLY) {
      width = widthSize;
    } else if (widthMode == MeasureSpec.AT_MOST) {
      width = Math.min(desiredWidth, widthSize);
    } else {
      width = desiredWidth;
    }

    if (heightMode == MeasureSpec.EXACTLY) {
      height = heightSize;
    } else if (heightMode == MeasureSpec.AT_MOST) {
      height = Math.min(desiredHeight, heightSize);
    } else {
      height = desiredHeight;
    }

    setMeasuredDimension(width, height);
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Stored so the next measure uses the new orientation's preferred height.
    orientation = newConfig.orientation;
    invalidate();
  }
}
