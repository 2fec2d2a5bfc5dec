/*
 * Lets the user pick target groups from the ids stored in prefs under the feed's key. The choice
 * is kept as a string set in selectedPrefs, which both binding and clicks read. Selected cards are
 * green and the others get color 0; a click toggles the id in a copy of the set and writes the
 * copy back. Each row also loads the group photo from a prefs url into a cache file named by the
 * group id.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class PostGroupSelectAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private ArrayList   groups;
    private SharedPreferences   prefs;
    private SharedPreferences   selectedPrefs;
    private Context context;

    public PostGroupSelectAdapter(Context context, SharedPreferences prefs, SharedPreferences selectedPrefs, String feedId) {

        this.context = context;
        this.prefs = prefs;
        this.selectedPrefs = selectedPrefs;
        // Copying the stored set into a list fixes an order for row positions; a missing key gives
        // an empty list.
        groups = new ArrayList(prefs.getStringSet(GroupsAdminFragment.groupIdsKeyPrefix + feedId, new HashSet<String>()));
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_group_select_row, parent, false);
        return new PostGroupSelectHolder(this, view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        String groupId = (String) groups.get(position);
        Set selected = selectedPrefs.getStringSet(PostGroupSelect.GROUP_IDS_KEY, new HashSet<String>());
        int color = (selected.contains(groupId)) ? context.getResources().getColor(R.color.colorGreen) : 0;
        ((PostGroupSelectHolder) holder).cardView.setCardBackgroundColor(color);
        ((PostGroupSelectHolder) holder).cardView.setTag(groupId);

        String dir = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.audioCacheDir;
        String photoKey = GroupsAdminFragment.groupPhotoKeyPrefix + groupId;
        String photoUrl = prefs.getString(photoKey, "");
        ImageLoader.load(((PostGroupSelectHolder) holder).imageView, photoUrl, dir + groupId);
    }

    @Override
    public void onClick(View v) {

        String groupId = (String) v.getTag();
        Set selectedSet = selectedPrefs.getStringSet(PostGroupSelect.GROUP_IDS_KEY, new HashSet<String>());
        // A new set is built because the set returned by getStringSet must not be modified, and
        // editing it in place would not be reliably saved.
        Set newSet = new HashSet(selectedSet);

        // There are three cases. An already selected id is removed. A new id is added and its
        // group name toasted when nothing is selected yet or the hasSession check passes.
        // Otherwise a pro dialog is shown and the set is written back unchanged.
        if (selectedSet.contains(groupId)) {
            ((CardView) v).setCardBackgroundColor(Color.TRANSPARENT);
            newSet.remove(groupId);
        } else if (selectedSet.isEmpty() || android.support.a.a.a.hasSession()) {
            ((CardView) v).setCardBackgroundColor(context.getResources().getColor(R.color.colorGreen));
            newSet.add(groupId);
            Toast.makeText(context, prefs.getString(GroupsAdminFragment.groupNameKeyPrefix + groupId, "null"), Toast.LENGTH_SHORT).show();
        } else {
            NeedProDialog.show(context, "needProGroupAdminSelect");
        }

        selectedPrefs.edit().remove(PostGroupSelect.GROUP_IDS_KEY).putStringSet(PostGroupSelect.GROUP_IDS_KEY, newSet).apply();
    }
}
