// Stand-in for the design library's TabLayout: a row of tabs built from a ViewPager's pages.
// A tap on a tab selects its page; the selected tab is marked by a bar under it.
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the tabs out in a LinearLayout row built from the ViewPager adapter's page titles. A tap or
 * select() sets the pager's page, and mark() shows the accent bar of one tab only. Unlike the
 * design library's TabLayout, which extends HorizontalScrollView, this row never scrolls.
 */
public class TabLayout extends LinearLayout {

    private final List<Tab> mTabs = new ArrayList<>();
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mPageListener;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setupWithViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        removeAllViews();
        mTabs.clear();
        if (viewPager == null) {
            return;
        }
        if (mPageListener == null) {
            mPageListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    mark(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };
            viewPager.addOnPageChangeListener(mPageListener);
        }
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter != null) {
            for (int k = 0; k < adapter.getCount(); k++) {
                Tab tab = new Tab(this, k);
                tab.setText(adapter.getPageTitle(k));
                mTabs.add(tab);
                addView(tab.mView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
        }
        mark(viewPager.getCurrentItem());
    }

    public int getTabCount() {
        return mTabs.size();
    }

    /** The tab at the index, or null. */
    public Tab getTabAt(int index) {
        return index >= 0 && index < mTabs.size() ? mTabs.get(index) : null;
    }

    private void select(int position) {
        if (mViewPager != null && mViewPager.getAdapter() != null) {
            mViewPager.setCurrentItem(position);
        }
        mark(position);
    }

    private void mark(int position) {
        for (int k = 0; k < mTabs.size(); k++) {
            mTabs.get(k).mView.setSelected(k == position);
            mTabs.get(k).mIndicator.setVisibility(k == position ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private int accentColor() {
        TypedArray a = getContext().obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        int color = a.getColor(0, 0xFF000000);
        a.recycle();
        return color;
    }

    /** One tab: by default an icon over a title; a custom view may replace that. */
    public static class Tab {

        private final TabLayout mParent;
        private final int mPosition;
        final FrameLayout mView;
        final View mIndicator;
        private View mContent;
        private CharSequence mText;
        private Drawable mIcon;

        Tab(TabLayout parent, int position) {
            mParent = parent;
            mPosition = position;
            Context context = parent.getContext();
            mView = new FrameLayout(context);
            mView.setClickable(true);
            mView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mParent.select(mPosition);
                }
            });
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(VERTICAL);
            content.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(context);
            icon.setId(android.R.id.icon);
            content.addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            TextView text = new TextView(context);
            text.setId(android.R.id.text1);
            text.setGravity(Gravity.CENTER);
            content.addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            setContent(content);
            mIndicator = new View(context);
            mIndicator.setBackgroundColor(parent.accentColor());
            mIndicator.setVisibility(View.INVISIBLE);
            int height = (int) (2 * context.getResources().getDisplayMetrics().density);
            mView.addView(mIndicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
        }

        private void setContent(View content) {
            if (mContent != null) {
                mView.removeView(mContent);
            }
            mContent = content;
            mView.addView(content, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            update();
        }

        private void update() {
            View icon = mContent.findViewById(android.R.id.icon);
            if (icon instanceof ImageView) {
                ((ImageView) icon).setImageDrawable(mIcon);
                icon.setVisibility(mIcon != null ? View.VISIBLE : View.GONE);
            }
            View text = mContent.findViewById(android.R.id.text1);
            if (text instanceof TextView) {
                ((TextView) text).setText(mText);
                text.setVisibility(mText != null && mText.length() > 0 ? View.VISIBLE : View.GONE);
            }
        }

        void setText(CharSequence text) {
            mText = text;
            update();
        }

        /** Uses the layout as the tab's view (its android.R.id.icon / text1 show icon and title). */
        public Tab setCustomView(int layoutId) {
            setContent(LayoutInflater.from(mView.getContext()).inflate(layoutId, mView, false));
            return this;
        }

        /** Sets the icon. */
        public Tab setIcon(Drawable icon) {
            mIcon = icon;
            update();
            return this;
        }

        /** Sets the icon from a drawable id. */
        public Tab setIcon(int iconId) {
            return setIcon(mView.getContext().getDrawable(iconId));
        }

        /** Selects this tab (and its page). */
        public void select() {
            mParent.select(mPosition);
        }
    }
}
