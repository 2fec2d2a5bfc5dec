package com.vk.vkgrabber;

import android.support.v4.app.Fragment;
import android.support.v4.app.ap;
import android.support.v4.app.y;

import java.util.ArrayList;

/**
 * Pager over the given fragment list for the main screen; it has no page titles.
 */
public final class VKGrabberPagerAdapter extends ap {
    private ArrayList fragments;
    private VKGrabber activity;

    public VKGrabberPagerAdapter(VKGrabber activity, y fm, ArrayList fragments) {
        super(fm);
        this.activity = activity;
        this.fragments = fragments;
    }

    @Override
    public int a() {
        return fragments.size();
    }

    @Override
    public Fragment a(int position) {
        return (Fragment) fragments.get(position);
    }
}
