package com.vk.vkgrabber;

import android.support.v4.app.Fragment;
import android.support.v4.app.ap;
import android.support.v4.app.y;

import java.util.ArrayList;

/**
 * Pager over the given fragment list for the repost screen.
 */
public final class RepostFriendsPagerAdapter extends ap {

    private ArrayList fragments;
    private RepostFriends activity;

    public RepostFriendsPagerAdapter(RepostFriends activity, y fm, ArrayList fragments) {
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

    @Override
    public CharSequence b(int position) {
        // A fragment of any other type gets the literal title "null".
        CharSequence title = "null";
        if (fragments.get(position) instanceof RepostFriendsListFragment) title = activity.getResources().getString(R.string.repostFriendsAdapterFriends);
        if (fragments.get(position) instanceof RepostFriendsDialogFragment) title = activity.getResources().getString(R.string.repostFriendsAdapterDialog);
        return title;
    }
}
