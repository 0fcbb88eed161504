/*
 * Feeds a ViewPager its pages from a list of fragments that callers swap in whole through
 * setFragments. Page positions and the page count come straight from that list, so position n
 * shows the list's nth fragment.
 */
package com.weltelix.myapplication;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class HelpPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments = new ArrayList<>();

    public HelpPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * The list is kept by reference, not copied, so later changes to the caller's list reach the
     * pager.
     */
    public void setFragments(ArrayList<Fragment> fragments) {
        this.fragments = fragments;
        // Makes the pager re-read getCount; without it the pager keeps the old page count.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
