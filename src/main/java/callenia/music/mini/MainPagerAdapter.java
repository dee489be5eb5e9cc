package callenia.music.mini;

import android.util.SparseArray;
import android.view.ViewGroup;

import callenia.music.mini.browse.FilesFragment;

/**
 * Fixed three-page adapter; pages created by the base class are cached so callers can reach live
 * fragments.
 */
public class MainPagerAdapter extends android.support.v4.a.s {
    private final SparseArray<android.support.v4.a.j> fragments = new SparseArray<>();
    private final android.support.v4.a.k manager;

    public MainPagerAdapter(android.support.v4.a.k fm) {
        super(fm.e());
        manager = fm;
    }

    @Override
    public int b() {
        return 3;
    }

    @Override
    public android.support.v4.a.j a(int position) {
        android.support.v4.a.j result = null;

        switch (position) {
            case 0:
                // Position 0 files, 1 player, 2 playlist; any other position yields null.
                result = android.support.v4.a.j.a(manager, FilesFragment.class.getName());
                break;
            case 1:
                result = android.support.v4.a.j.a(manager, PlayerFragment.class.getName());
                break;
            case 2:
                result = android.support.v4.a.j.a(manager, PlaylistFragment.class.getName());
                break;
        }

        return result;
    }

    @Override
    public float c(int position) {
        // On landscape tablets each page takes half the width, so two pages show side by side.
        return MediaUtils.isLandscapeTablet(manager) ? 0.5f : super.c(position);
    }

    @Override
    public Object a(ViewGroup container, int position) {
        android.support.v4.a.j result = (android.support.v4.a.j) super.a(container, position);
        fragments.put(position, result);
        return result;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        // Dropped from the cache before the base class destroys it, so getCachedFragment never
        // returns a destroyed page.
        fragments.remove(position);
        super.a(container, position, object);
    }

    public android.support.v4.a.j getCachedFragment(int position) {
        return fragments.get(position);
    }
}
