/*
 * Pages fragments with tab titles, both added in pairs through addFragment so the two lists stay
 * the same length and a position indexes both.
 */
package app.selection;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private final List titles = new ArrayList();
    private final List fragments = new ArrayList();

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return (CharSequence) (titles.get(position));
    }

    @Override
    public Fragment getItem(int position) {
        return ((Fragment) fragments.get(position));
    }

    /**
     * Call order sets page order: the first fragment added is position 0.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }
}
