/*
 * Supplies ViewPager2 pages from a list of fragments and a parallel list of titles, both indexed
 * by tab position. Item ids are fragment hash codes, so replaceFragment produces a new id and the
 * pager swaps the page; containsItem checks an id against the current fragments.
 */
package app.selection;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabFragmentAdapter extends FragmentStateAdapter {
    private final List titles = new ArrayList<>();
    private final List fragments = new ArrayList<>();

    public TabFragmentAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    /**
     * The fragment and its title are appended together to keep their indexes aligned; no change
     * notification is sent.
     */
    public void addFragment(Fragment fragment, String title) {
        this.fragments.add(fragment);
        this.titles.add(title);
    }

    @Override
    public Fragment createFragment(int position) {
        return (Fragment) this.fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return this.fragments.size();
    }

    @Override
    public long getItemId(int position) {
        return ((Fragment) this.fragments.get(position)).hashCode();
    }

    @Override
    public boolean containsItem(long itemId) {
        // A linear scan; ViewPager2 calls this with ids from getItemId to decide whether a kept
        // fragment state is still in use.
        for (Fragment f : (List<Fragment>) this.fragments) {
            if ((long) f.hashCode() == itemId) {
                return true;
            }
        }
        return false;
    }

    public String getTitle(int position) {
        return (String) this.titles.get(position);
    }

    public void replaceFragment(int i, Fragment fragment) {
        this.fragments.set(i, fragment);
        // The new fragment's hash code gives position i a new id, so the pager drops the old page
        // and creates the new one.
        notifyItemChanged(i);
    }
}
