/*
 * Shows group search results as a list in which each group can be added to or removed from a
 * selection held by FeedsCreate. Rows come from string maps keyed by GroupListParser constants.
 * Binding compares each row's group id with feedsCreate.selectedGroups to choose the button state,
 * and stores the result under "isFavoritesAdd" in that row's map. FeedsCreateFindHolder sends
 * photo and button taps back to onClick, which finds the row by the group id in the view's tag. It
 * then either opens the group page, or toggles membership through addGroup and removeGroup and
 * sets feedsCreate.changed.
 */
package com.vk.vkgrabber;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public final class FeedsCreateFindAdapter extends RecyclerView.Adapter<FeedsCreateFindHolder> implements View.OnClickListener {


    private FeedsCreate feedsCreate;
    /**
     * Row maps are changed in place: binding and clicks write "isFavoritesAdd" into them, and
     * onClick reads it back to decide between adding and removing.
     */
    private ArrayList<HashMap<String, String>> items;


    public FeedsCreateFindAdapter(final FeedsCreate feedsCreate, final ArrayList<HashMap<String, String>> items) {
        this.feedsCreate = feedsCreate;
        this.items = items;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public FeedsCreateFindHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.feeds_create_find_row, parent, false);
        return new FeedsCreateFindHolder(this, rowView);
    }


    @Override
    public void onBindViewHolder(final FeedsCreateFindHolder holder, final int position) {
        String cacheKey;
        // The group id is the tag that onClick resolves to a row, and it is also the last part of
        // the photo cache path.
        final String groupId = items.get(position).get(GroupListParser.groupIdKey);


        holder.nameView.setText(items.get(position).get(GroupListParser.groupNameKey));


        // The localized label and the raw count are joined with one space, so a count of "1500"
        // shows as the label followed by " 1500".
        String membersString = feedsCreate.getResources().getString(R.string.tv_feedsCreateFindMembers) + " "
                + items.get(position).get(GroupListParser.membersCountKey);
        holder.membersView.setText(membersString);


        // Any verified value other than "0" shows the badge, and the key must be present because
        // equals is called on the stored value.
        if (items.get(position).get(GroupListParser.verifiedKey).equals("0")) {
            holder.verifiedView.setVisibility(View.GONE);
        }
        else {
            holder.verifiedView.setVisibility(View.VISIBLE);
        }

        holder.addButton.setTag(groupId);

        // Scans the current selection and stops at the first entry with the same group id.
        boolean isAdd = false;
        for (int i = 0; i < feedsCreate.selectedGroups.size(); i++) {
            final String groupIdString = feedsCreate.selectedGroups.get(i).get(GroupListParser.groupIdKey);
            if (groupIdString.equals(groupId)) {
                isAdd = true;
                break;
            }
        }

        // Unavailable groups can only be removed from the selection, never added
        if (items.get(position).get(GroupListParser.groupNameKey).equals("DELETED") ||
                !items.get(position).get(GroupListParser.canSeeAllPostsKey).equals("1")) {
            holder.errorView.setVisibility(View.VISIBLE);

            // Setting the flag to "1" here sends a later tap down the removal path in onClick. An
            // unselected unavailable group has no button to tap.
            if (isAdd) {
                holder.addButton.setImageResource(R.drawable.sources_remove);
                items.get(position).put("isFavoritesAdd", "1");
            }
            else {
                holder.addButton.setVisibility(View.GONE);
            }
        }
        else {

            if (isAdd) {
                holder.addButton.setImageResource(R.drawable.sources_remove);
                items.get(position).put("isFavoritesAdd", "1");
            }
            else {
                holder.addButton.setImageResource(R.drawable.sources_add);
                items.get(position).put("isFavoritesAdd", "0");
            }
            // Both visibilities are set on every bind because a recycled holder may still have the
            // error text or a hidden button from an earlier row.
            holder.errorView.setVisibility(View.GONE);
            holder.addButton.setVisibility(View.VISIBLE);
        }


        // The cache path is app dir + cache dir name + sgCacheDir + group id. The photo view keeps
        // the group id as its plain tag, which onClick reads, and the cache key as a tag stored
        // under its own view id.
        cacheKey = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.sgCacheDir + groupId;
        holder.photoView.setTag(groupId);
        holder.photoView.setTag(holder.photoView.getId(), cacheKey);
        String photoString = items.get(position).get(GroupListParser.photo100Key);
        ImageLoader.load(holder.photoView, photoString, cacheKey);
    }


    @Override
    public void onClick(final View v) {
        String groupId = (String) v.getTag();

        // The position stays 0 when no row has the tapped id.
        int pos = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).get(GroupListParser.groupIdKey).equals(groupId)) {
                pos = i;
                break;
            }
        }

        switch (v.getId()) {
            case R.id.iv_feedsCreateFindPhoto:
                // Tapping the photo opens the group's club page through a view intent, built from
                // the group id.
                String url = "http://vk.com/club" + groupId;
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                feedsCreate.startActivity(intent);
                break;
            case R.id.iv_feedsCreateFindAdd:
                // The toggle follows the stored flag, not the icon, so the flag written during
                // binding decides whether this tap removes or adds.
                if (items.get(pos).get("isFavoritesAdd").equals("1")) {
                    feedsCreate.changed = true;
                    ((ImageView) v).setImageResource(R.drawable.sources_add);
                    items.get(pos).put("isFavoritesAdd", "0");
                    feedsCreate.removeGroup(items.get(pos));
                }
                else {
                    // Adding is capped at 20 selected groups: with 19 selected the group is added,
                    // making 20, and with 20 a toast is shown and nothing changes.
                    if (feedsCreate.selectedGroups.size() < 20) {
                        feedsCreate.changed = true;
                        ((ImageView) v).setImageResource(R.drawable.sources_remove);
                        items.get(pos).put("isFavoritesAdd", "1");
                        feedsCreate.addGroup(items.get(pos));
                        // Adding a group whose verified value is "1" also shows the help dialog
                        // under the "verifiedWarning" key.
                        if (items.get(pos).get(GroupListParser.verifiedKey).equals("1")) {
                            HelpDialog.show(feedsCreate, "verifiedWarning", true);
                        }
                    }
                    else {
                        Toast.makeText(feedsCreate, R.string.feedsCreateAddLimit, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
}
