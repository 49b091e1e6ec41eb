/*
 * A TextView that clips its text to 40dp until expanded, and remembers the tallest height it has
 * measured so it can animate between the clipped and full heights. expand and collapse start an
 * ObjectAnimator on "height" and set expanded to null. The next measure after the animation stops
 * restores wrap_content and reports the result through onExpandChange. In normal measuring,
 * onHeightChange fires whenever the full height exceeds what is shown. Both callbacks are called
 * without a null check, so setListener must come before the first measure.
 */
package huu.phong.karaokeonline.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import huu.phong.karaokeonline.tools.Utils;

public class ExpandableTextView extends AppCompatTextView {

    public interface OnHeightChangeListener {
        void onHeightChange();

        void onExpandChange(boolean isExpand);
    }

    private static final long ANIMATION_DURATION = 300;
    private static final int MIN_HEIGHT = Utils.convertDpToPixel(40);
    /**
     * The largest height measured since the last reset. It is never lowered by a smaller measure.
     */
    private int height;
    /**
     * false means clipped, true means shown in full, and null means an expand or collapse
     * animation is in progress.
     */
    private Boolean expanded = false;
    private ObjectAnimator animation;
    private OnHeightChangeListener mListener;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (animation != null && !animation.isRunning()) {
                // Checks the finished size: an expand that ended at full height gives true, and a
                // collapse that ended at 40dp gives false. The min and max limits and the layout
                // height are then released back to wrap_content.
                expanded = getMeasuredHeight() > MIN_HEIGHT;
                setMaxHeight(Integer.MAX_VALUE);
                setMinHeight(0);
                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                setLayoutParams(params);
                System.out.println();
                mListener.onExpandChange(expanded);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            height = Math.max(getMeasuredHeight(), height);
            // A clipped view taller than 40dp is measured again with an AT_MOST 40dp limit. For
            // example, text needing 100dp is shown at 40dp.
            if (!expanded && height > MIN_HEIGHT) {
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MIN_HEIGHT, MeasureSpec.AT_MOST));
            }
            // A remembered height above the shown height means the text is clipped, and this fires
            // on every such measure.
            if (height > getMeasuredHeight()) {
                mListener.onHeightChange();
            }
        }
    }

    public boolean isExpandable() {
        return height > MIN_HEIGHT;
    }

    public boolean isShouldBeCollapse() {
        return isExpandable() && expanded != null && expanded;
    }

    public boolean isShouldBeExpand() {
        return isExpandable() && expanded != null && !expanded;
    }

    /**
     * Animates from 40dp up to the remembered height over 300 ms. It does nothing for short text
     * or when the view is already at that height.
     */
    public void expand() {
        if (getHeight() != height && isExpandable()) {
            expanded = null;
            animation = ObjectAnimator.ofInt(this, "height", MIN_HEIGHT, height).setDuration(ANIMATION_DURATION);
            animation.start();
        }
    }

    /**
     * Uses a zero duration, so the view jumps straight back to 40dp. It still goes through the
     * null state, so onExpandChange reports false.
     */
    public void collapse() {
        if (getHeight() > MIN_HEIGHT && isExpandable()) {
            expanded = null;
            animation = ObjectAnimator.ofInt(this, "height", height, MIN_HEIGHT).setDuration(0);
            animation.start();
        }
    }

    public void setListener(OnHeightChangeListener listener) {
        this.mListener = listener;
    }

    /**
     * Forgets the remembered height and state and removes any fixed height, so the next measure
     * starts from the new text.
     */
    public void reset() {
        height = 0;
        expanded = false;
        setMaxHeight(Integer.MAX_VALUE);
        setMinHeight(0);
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        setLayoutParams(params);
    }
}
