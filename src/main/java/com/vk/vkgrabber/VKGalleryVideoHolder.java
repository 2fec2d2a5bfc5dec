/*
 * Holds one video row's views and registers the adapter as the row layout's click listener and the
 * check box's change listener. The adapter tells the two apart by view id and finds the row
 * through the position tag set during binding.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class VKGalleryVideoHolder extends RecyclerView.ViewHolder {


    /**
     * This is the whole-row container: tapping it opens the video, so it is the view that gets the
     * position tag in binding.
     */
    LinearLayout layoutView;
    ImageView thumbView;
    TextView titleView;
    TextView timeView;
    TextView viewsView;
    CheckBox checkBox;

    private VKGalleryVideoAdapter adapter;


    VKGalleryVideoHolder(final VKGalleryVideoAdapter adapter, final View rowView) {
        super(rowView);
        this.adapter = adapter;

        layoutView = (LinearLayout) rowView.findViewById(R.id.ll_vkGalleryVideo);
        thumbView = (ImageView) rowView.findViewById(R.id.iv_vkGalleryVideoPhoto);
        titleView = (TextView) rowView.findViewById(R.id.tv_vkGalleryVideoTitle);
        timeView = (TextView) rowView.findViewById(R.id.tv_vkGalleryVideoTime);
        viewsView = (TextView) rowView.findViewById(R.id.tv_vkGalleryVideoViews);
        checkBox = (CheckBox) rowView.findViewById(R.id.cb_vkGalleryVideo);


        layoutView.setOnClickListener(adapter);
        checkBox.setOnCheckedChangeListener(adapter);
    }
}
