/*
 * Shows a task's attached photos as square thumbnails whose side equals the photo strip's current
 * height. Each photo is loaded through ImageLoader from its photo130Key URL, with a cache file
 * named by the photo id.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

public final class SchedulerTaskPhotoAdapter extends RecyclerView.Adapter {
    private SchedulerTask activity;
    private ArrayList photos;

    public SchedulerTaskPhotoAdapter(SchedulerTask taskActivity, ArrayList photoItems) {
        activity = taskActivity;
        photos = photoItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.scheduller_task_attach_photo_row, parent, false);
        return new SchedulerTaskPhotoHolder(this, rowView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SchedulerTaskPhotoHolder photoHolder = (SchedulerTaskPhotoHolder) holder;

        // Read on every bind, so the square follows the recycler's laid-out height. View.getHeight
        // returns 0 before the first layout pass.
        int recyclerHeight = activity.photosRecycler.getHeight();
        FrameLayout.LayoutParams photoLayoutParams = new FrameLayout.LayoutParams(recyclerHeight, recyclerHeight);
        photoHolder.photo.setLayoutParams(photoLayoutParams);

        String photoId = (String) (((HashMap) photos.get(position)).get(VKGalleryPhoto.photoIdKey));
        // The cache file name is the photo id under the photo cache directory, so the same photo
        // maps to the same file in every row.
        String photoPath = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.photoCacheDir + photoId;
        String photoUrl = (String) (((HashMap) photos.get(position)).get(VKGalleryPhoto.photo130Key));
        ImageLoader.load(photoHolder.photo, photoUrl, photoPath);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }
}
