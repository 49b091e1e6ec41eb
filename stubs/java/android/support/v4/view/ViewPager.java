// Stand-in for the support library's ViewPager: a ViewGroup that shows the adapter's current page
// (each page fragment in a container with a generated id) and reports page changes.
package android.support.v4.view;

import android.content.Context;
import android.support.v4.a.i;
import android.support.v4.a.r;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {

    private static final int SCROLL_STATE_IDLE = 0;

    private r mAdapter;
    private int mCurrentItem;
    private int mOffscreenPageLimit = 1;
    private final List<FrameLayout> mPages = new ArrayList<>();
    private final List<i> mFragments = new ArrayList<>();
    private final List<OnPageChangeListener> mListeners = new ArrayList<>();

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(r adapter) {
        if (mAdapter != null) {
            for (i fragment : mFragments) {
                if (fragment != null) {
                    mAdapter.destroyItem(fragment);
                }
            }
        }
        removeAllViews();
        mPages.clear();
        mFragments.clear();
        mAdapter = adapter;
        mCurrentItem = 0;
        if (adapter == null) {
            return;
        }
        for (int k = 0; k < adapter.getCount(); k++) {
            FrameLayout page = new FrameLayout(getContext());
            page.setId(View.generateViewId());
            mPages.add(page);
            mFragments.add(null);
            addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        showPages();
    }

    public r getAdapter() {
        return mAdapter;
    }

    public void setOffscreenPageLimit(int limit) {
        mOffscreenPageLimit = Math.max(1, limit);
        showPages();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int item) {
        if (mAdapter == null || item < 0 || item >= mPages.size() || item == mCurrentItem) {
            return;
        }
        mCurrentItem = item;
        showPages();
        for (OnPageChangeListener listener : new ArrayList<>(mListeners)) {
            listener.onPageSelected(item);
        }
        for (OnPageChangeListener listener : new ArrayList<>(mListeners)) {
            listener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
        }
    }

    /** Adds a page-change listener. */
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    /** Makes the current page visible, adding it and its neighbours within the limit. */
    private void showPages() {
        if (mAdapter == null) {
            return;
        }
        for (int k = 0; k < mPages.size(); k++) {
            if (Math.abs(k - mCurrentItem) <= mOffscreenPageLimit && mFragments.get(k) == null) {
                mFragments.set(k, mAdapter.instantiateItem(mPages.get(k), k));
            }
            mPages.get(k).setVisibility(k == mCurrentItem ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int k = 0; k < getChildCount(); k++) {
            View child = getChildAt(k);
            if (child.getVisibility() != View.GONE) {
                child.measure(childWidth, childHeight);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int k = 0; k < getChildCount(); k++) {
            View child = getChildAt(k);
            if (child.getVisibility() != View.GONE) {
                child.layout(getPaddingLeft(), getPaddingTop(),
                        getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            }
        }
    }

    /** Page-change listener. */
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }
}
