package com.vk.vkgrabber;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Recycler adapter for choosing one group to publish to. publishDialog.selectedGroup holds the
 * choice, and the card tag holds each row's group id.
 */
public final class PostponedGroupAdapter extends android.support.v7.widget.RecyclerView.Adapter implements View.OnClickListener {
    private Context context;
    private PostponedPublishDialog publishDialog;
    private ArrayList groups;

    public PostponedGroupAdapter(Context context, PostponedPublishDialog publishDialog, ArrayList groups) {
        this.context = context;
        this.publishDialog = publishDialog;
        this.groups = groups;
    }

    @Override
    public final int getItemCount() {
        return groups.size();
    }

    @Override
    public final android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.postponed_group_select_row, parent, false);

        return new GroupViewHolder(this, itemView);
    }

    @Override
    public final void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
        GroupViewHolder groupHolder = (GroupViewHolder) holder;

        String groupId = (String) groups.get(position);
	
        // When nothing is selected yet, the first row bound becomes the default selection, and the
        // times are reloaded for it.
        if (publishDialog.selectedGroup.isEmpty()) {
            publishDialog.selectedGroup = groupId;
            groupHolder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.colorGreen));
            publishDialog.refreshTimes();
        } else if (groupId.equals(publishDialog.selectedGroup)) {
            groupHolder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.colorGreen));
        } else {
            groupHolder.cardView.setCardBackgroundColor(Color.WHITE);
        }

        // onClick reads the group id back from this tag.
        groupHolder.cardView.setTag(groupId);

        String cachePath =
                VKGrabber.appDirPath +
                VKGrabber.cacheDirName +
                VKGrabber.agCacheDir +
                groupId;

        // Falls back to an empty avatar URL when the group photo was never stored.
        String repostAvatarUrl =
                publishDialog.defaultPrefs.getString(
                        GroupsAdminFragment.groupPhotoKeyPrefix + groupId,
                        ""
                );

        ImageLoader.load(groupHolder.imageView, repostAvatarUrl, cachePath);
    }

    @Override
    public final void onClick(View v) {
        // Finds the old selection's position. If there is no match, it stays at 0.
        int oldPosition = 0;
        for (int p = 0; p < groups.size(); p++) {
            if (((String) groups.get(p)).equals(publishDialog.selectedGroup)) {
                oldPosition = p;
            }
        }
        
        String newSelGroup = (String) v.getTag();
        publishDialog.selectedGroup = newSelGroup;

        // сбрасываем время
        publishDialog.selectedMode = 0;
        publishDialog.selectedTime = "";

        publishDialog.refreshTimes();
	
        int newPosition = 0;
        for (int p = 0; p < groups.size(); p++) {
            if (((String) groups.get(p)).equals(publishDialog.selectedGroup)) {
                newPosition = p;
            }
        }
        
        // Rebinds both the old and the new row so only the new one is shown green.
        notifyItemChanged(oldPosition);
        notifyItemChanged(newPosition);

        // Shows "null" when the group name was never stored.
        String groupName = publishDialog.defaultPrefs.getString(GroupsAdminFragment.groupNameKeyPrefix + newSelGroup, "null");
        Toast.makeText(context, groupName, Toast.LENGTH_SHORT).show();
    }
}
