/*
 * Serves a caller-supplied list of fragments to a view pager, one page per entry, in list order.
 */
package drarano.cylocklite.g;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class TutorialPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> pages;

    public TutorialPagerAdapter(FragmentManager fragmentManager, List<Fragment> pages){
        super(fragmentManager);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        // The position must be within the list, which is held by reference and not copied.
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
