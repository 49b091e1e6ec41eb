package huu.phong.karaokeonline.adapter;

import android.support.v4.a.i;
import android.support.v4.a.n;
import android.support.v4.a.r;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages are kept in two parallel lists. A page's title and fragment share the same index.
 */
public class PagerAdapter extends r {

    private List<i> mFragments = new ArrayList<>();
    private List<String> mTitles = new ArrayList<>();

    public PagerAdapter(n fm) {
        super(fm);
    }

    /**
     * Both are added in one call so the two lists stay the same length; getCount and getPageTitle
     * rely on that.
     */
    public void addFragment(String title, i fragment) {
        mTitles.add(title);
        mFragments.add(fragment);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }

    @Override
    public i getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
