package unnamed;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Base of the fragment pager adapters: pages are kept as fragments of the given manager.
 */
public abstract class FragmentPagerBase extends FragmentPagerAdapter {
    public FragmentPagerBase(FragmentManager fm) {
        super(fm);
    }
}
