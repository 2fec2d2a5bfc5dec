/*
 * Supplies a fixed list of fragments to a ViewPager, one page per list element in list order.
 */
package com.vk.vkgrabber;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public final class VKGrabberPagerAdapter extends FragmentPagerAdapter {
    /**
     * A raw list; getItem casts each element to Fragment.
     */
    private ArrayList fragments;
    private VKGrabber activity;

    public VKGrabberPagerAdapter(VKGrabber activity, FragmentManager fm, ArrayList fragments) {
        super(fm);
        this.activity = activity;
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) fragments.get(position);
    }
}
