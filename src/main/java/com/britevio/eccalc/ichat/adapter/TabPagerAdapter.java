/*
 * Serves a list of fragments to a ViewPager by index, keeping the list passed to the constructor
 * rather than a copy. The page count is the list's size, and getItem returns the fragment at that
 * position.
 */
package com.britevio.eccalc.ichat.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    private Context context;
    private List<Fragment> fragments = new ArrayList<>();
    public TabPagerAdapter(Context context, androidx.fragment.app.FragmentManager fm , List<Fragment> fragments) {
        super(fm);
        this.context = context;
        this.fragments = fragments;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
