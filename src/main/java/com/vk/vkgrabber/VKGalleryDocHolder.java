/*
 * Holds one document row's views and makes the adapter the check box's listener. Each toggle is
 * written back to the row's map through the position tag set during binding.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public final class VKGalleryDocHolder extends RecyclerView.ViewHolder {


    TextView titleView;
    TextView sizeView;
    TextView extView;
    CheckBox checkBox;

    private VKGalleryDocAdapter adapter;


    VKGalleryDocHolder(final VKGalleryDocAdapter adapter, final View rowView) {
        super(rowView);
        this.adapter = adapter;

        titleView = (TextView) rowView.findViewById(R.id.tv_vkGalleryDocTitle);
        sizeView = (TextView) rowView.findViewById(R.id.tv_vkGalleryDocSize);
        extView = (TextView) rowView.findViewById(R.id.tv_vkGalleryDocExt);
        checkBox = (CheckBox) rowView.findViewById(R.id.cb_vkGalleryDoc);

        checkBox.setOnCheckedChangeListener(adapter);
    }
}
