/*
 * Feeds a fixed list of fragments to a ViewPager and picks each tab title from the fragment's
 * type.
 */
package com.vk.vkgrabber;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

public final class RepostFriendsPagerAdapter extends FragmentPagerAdapter {

    /**
     * A raw list of Fragment objects; getItem casts each element, so any other type throws
     * ClassCastException.
     */
    private ArrayList fragments;
    private RepostFriends activity;

    public RepostFriendsPagerAdapter(RepostFriends activity, FragmentManager fm, ArrayList fragments) {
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

    @Override
    public CharSequence getPageTitle(int position) {
        // If the fragment is neither known type, the title stays the literal text "null".
        CharSequence title = "null";
        if (fragments.get(position) instanceof RepostFriendsListFragment) title = activity.getResources().getString(R.string.repostFriendsAdapterFriends);
        // The checks run in order, so a fragment matching both would get the dialog title.
        if (fragments.get(position) instanceof RepostFriendsDialogFragment) title = activity.getResources().getString(R.string.repostFriendsAdapterDialog);
        return title;
    }
}
