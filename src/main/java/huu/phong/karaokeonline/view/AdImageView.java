/*
 * Image view whose height always follows its measured width at a 16:9 ratio.
 */
package huu.phong.karaokeonline.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class AdImageView extends AppCompatImageView {
    public AdImageView(Context context) {
        this(context, null);
    }

    public AdImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // The parent's height spec is overridden: 320 px wide gives round(180.0) = 180 px, and 100
        // px gives round(56.25) = 56 px.
        int height = Math.round((9*width)/16f);
        setMeasuredDimension(width, height);
    }
}
