/*
 * Keeps the single ImageView of an attached-photo row, found once by id, for
 * SchedulerTaskPhotoAdapter to resize and fill on each bind.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

final class SchedulerTaskPhotoHolder extends RecyclerView.ViewHolder{
    private SchedulerTaskPhotoAdapter adapter;
    ImageView photo;

    SchedulerTaskPhotoHolder(SchedulerTaskPhotoAdapter photoAdapter, View itemView) {
        super(itemView);

        adapter = photoAdapter;

        photo = (ImageView) itemView.findViewById(R.id.iv_schedulerTaskAttachPhoto);
    }
}
