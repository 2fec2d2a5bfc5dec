/*
 * Holds the views of one search-result row and sends taps on the photo and the add button to the
 * adapter, whose onClick tells them apart by view id. Both views get their group-id tags in
 * onBindViewHolder, and the adapter's click handling depends on those tags.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class FeedsCreateFindHolder extends RecyclerView.ViewHolder {


    /**
     * These fields are package-private so the adapter can fill them directly during binding.
     */
    ImageView photoView;
    ImageView verifiedView;
    TextView nameView;
    TextView membersView;
    TextView errorView;
    ImageView addButton;

    private FeedsCreateFindAdapter adapter;


    FeedsCreateFindHolder(final FeedsCreateFindAdapter adapter, View rowView) {
        super(rowView);
        this.adapter = adapter;

        photoView = (ImageView) rowView.findViewById(R.id.iv_feedsCreateFindPhoto);
        verifiedView = (ImageView) rowView.findViewById(R.id.iv_feedsCreateFindVerified);
        nameView = (TextView) rowView.findViewById(R.id.tv_feedsCreateFindName);
        membersView = (TextView) rowView.findViewById(R.id.tv_feedsCreateFindCountMembers);
        errorView = (TextView) rowView.findViewById(R.id.tv_feedsCreateFindError);
        addButton = (ImageView) rowView.findViewById(R.id.iv_feedsCreateFindAdd);

        photoView.setOnClickListener(adapter);
        addButton.setOnClickListener(adapter);
    }
}
