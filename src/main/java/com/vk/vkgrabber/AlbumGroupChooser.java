package com.vk.vkgrabber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.vk.api.AccountPrefs;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Asks whose VK albums to take photos from: a list of the account's admin groups by name. Picking
 * one opens that group's albums (AlbumGroupClickListener), and the chosen photos come back to the
 * activity under request code 2.
 */
final class AlbumGroupChooser {
    Activity activity;

    AlbumGroupChooser(Activity activity) {
        this.activity = activity;

        SharedPreferences prefs = activity.getSharedPreferences(AccountPrefs.PREFS_NAME, Activity.MODE_PRIVATE);
        // The admin groups as the groups tab saved them, with the names kept beside them.
        ArrayList<String> groupIds = new ArrayList<>(prefs.getStringSet(
                GroupsAdminFragment.groupIdsKeyPrefix + AccountPrefs.getAccountId(activity), new HashSet<String>()));
        String[] groupNames = new String[groupIds.size()];
        for (int i = 0; i < groupIds.size(); i++) {
            groupNames[i] = prefs.getString(GroupsAdminFragment.groupNameKeyPrefix + groupIds.get(i), groupIds.get(i));
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.albumGroupChooserTitle)
                .setItems(groupNames, new AlbumGroupClickListener(this, groupIds))
                .show();
    }
}
