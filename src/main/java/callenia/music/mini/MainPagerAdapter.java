/*
 * Supplies the three main pages, in order files, player and playlist, to a ViewPager through the
 * support FragmentPagerAdapter. It keeps a position-to-fragment map of the pages currently
 * instantiated, filled in instantiateItem and emptied in destroyItem, so other code can reach a
 * live page by index. On a landscape tablet each page takes half the width, so two pages show side
 * by side.
 */
package callenia.music.mini;

import android.util.SparseArray;
import android.view.ViewGroup;

import callenia.music.mini.browse.FilesFragment;

public class MainPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    private final SparseArray<android.support.v4.app.Fragment> fragments = new SparseArray<>();
    private final android.support.v4.app.FragmentActivity activity;

    public MainPagerAdapter(android.support.v4.app.FragmentActivity activity) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        android.support.v4.app.Fragment result = null;

        // Positions outside 0 to 2 fall through and return null; getCount keeps the pager inside
        // that range.
        switch (position) {
            case 0:
                result = android.support.v4.app.Fragment.instantiate(activity, FilesFragment.class.getName());
                break;
            case 1:
                result = android.support.v4.app.Fragment.instantiate(activity, PlayerFragment.class.getName());
                break;
            case 2:
                result = android.support.v4.app.Fragment.instantiate(activity, PlaylistFragment.class.getName());
                break;
        }

        return result;
    }

    @Override
    public float getPageWidth(int position) {
        return MediaUtils.isLandscapeTablet(activity) ? 0.5f : super.getPageWidth(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment the fragment manager already holds instead of
        // calling getItem, so the cache records whichever instance is really in use.
        android.support.v4.app.Fragment result = (android.support.v4.app.Fragment) super.instantiateItem(container, position);
        fragments.put(position, result);
        return result;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns null for a page that is not instantiated or has been destroyed.
     */
    public android.support.v4.app.Fragment getCachedFragment(int position) {
        return fragments.get(position);
    }
}
