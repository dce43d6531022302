/*
 * Pages three fragments supplied by the caller, returning the same instances at positions 0, 1 and
 * 2.
 */
package app.selection;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.beacon.ui2.BeaconFilterFragment2;
import app.beacon.ui2.MacRangeFragment;
import app.beacon.ui2.MapFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
    private final Fragment first;
    private final Fragment second;
    private final Fragment third;

    public MainPagerAdapter(FragmentManager fm, MapFragment fragment1, BeaconFilterFragment2 fragment2, MacRangeFragment fragment3) {
        // With this behavior only the fragment on screen is moved to the resumed state; the others
        // stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.first = fragment1;
        this.second = fragment2;
        this.third = fragment3;
    }

    @Override
    public int getCount() {
        return 3; // Only 3 fragments
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return first;
        }
        else if (position == 1) {
            return second;
        }
        else if (position == 2) {
            return third;
        }
        // Positions past 2 return null; getCount keeps the pager from asking for them.
        return null;
    }
}
